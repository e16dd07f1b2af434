package ch.tocco.nice2.enterprisesearch.queryprocessor;

import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;

import javax.annotation.Nonnull;

/**
 * Changes a fulltext query in place before it is run.
 */
public interface QueryProcessor {

	/**
	 * Works only by changing the given query; nothing is returned.
	 */
	void process(@Nonnull FulltextSearchQuery fulltextSearchQuery);
}
