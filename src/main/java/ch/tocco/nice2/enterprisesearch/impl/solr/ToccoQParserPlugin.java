/*
 * Hands Solr a new ToccoQueryParser for every parse request, passing the query string, local
 * parameters, request parameters and request through unchanged; the plugin keeps no state of its
 * own.
 */
package ch.tocco.nice2.enterprisesearch.impl.solr;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * Creates the ToccoQueryParser; registered in solrconfig.xml under the name "tedismax".
 */
public class ToccoQParserPlugin extends QParserPlugin {

	@Override
	public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
		return new ToccoQueryParser(qstr, localParams, params, req);
	}
}
