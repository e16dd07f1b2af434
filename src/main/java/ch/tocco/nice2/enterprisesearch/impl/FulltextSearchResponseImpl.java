/*
 * Mutable holder for a fulltext search result, the matched documents and the total hit count,
 * filled through its setters and read back through the FulltextSearchResponse getters.
 */
package ch.tocco.nice2.enterprisesearch.impl;

import ch.tocco.nice2.enterprisesearch.FulltextSearchResponse;

import javax.annotation.Nonnull;

public class FulltextSearchResponseImpl implements FulltextSearchResponse {

	private Iterable<Document> results;
	private long numFound;

	public void setResults(@Nonnull Iterable<Document> results) {
		this.results = results;
	}

	@Nonnull
	@Override
	public Iterable<Document> getResults() {
		return this.results;
	}

	public void setNumFound(long numFound) {
		this.numFound = numFound;
	}

	@Override
	public long getNumFound() {
		return this.numFound;
	}
}
