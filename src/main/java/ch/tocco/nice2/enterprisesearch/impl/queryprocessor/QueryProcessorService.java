/*
 * Single entry point that applies query processing to a FulltextSearchQuery in place, returning
 * nothing.
 */
package ch.tocco.nice2.enterprisesearch.impl.queryprocessor;

import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;

import javax.annotation.Nonnull;

public interface QueryProcessorService {

	void process(@Nonnull FulltextSearchQuery fulltextSearchQuery);

}
