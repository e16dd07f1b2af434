package ch.tocco.nice2.enterprisesearch.impl.solr;

import java.io.IOException;
import java.nio.file.Paths;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.solr.core.CoreContainer;

/**
 * Loads the cores of the Solr home named by the system property "solr.solr.home". The data dir
 * from "solr.data.dir" lies outside that home, so it is allowed through "solr.allowPaths" unless
 * that is set already. Closing an EmbeddedSolrServer does not shut down a container it was given:
 * destroy does, and so commits what is left.
 */
public class SolrCoreInitializerImpl implements SolrCoreInitializer
{
	private CoreContainer cores;

	@Override
	public void init() {
		String dataDir = System.getProperty("solr.data.dir");
		// Set only when a data dir is given and allowPaths is unset, so an explicit allowPaths
		// wins.
		if (dataDir != null && System.getProperty("solr.allowPaths") == null) {
			System.setProperty("solr.allowPaths", dataDir);
		}

		// solr.solr.home must be set, since Paths.get rejects null.
		cores = CoreContainer.createAndLoad(Paths.get(System.getProperty("solr.solr.home")));
	}

	@Override
	public CoreContainer getCores() {
		return cores;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Passes every request on unchanged.
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
		// Does nothing when init never ran.
		if (cores != null) {
			cores.shutdown();
		}
	}
}
