/*
 * Servlet filter that can also start a Solr core container and hand it out.
 */
package ch.tocco.nice2.enterprisesearch.impl.solr;

import javax.servlet.Filter;

import org.apache.solr.core.CoreContainer;

public interface SolrCoreInitializer extends Filter
{
	void init();
	
	CoreContainer getCores();
}
