package ch.tocco.nice2.enterprisesearch.impl.action;

import javax.annotation.Nonnull;

public interface FulltextIndexActionService {

	/**
	 * Re-indexes the entire fulltext index.
	 */
	void runCompleteIndexing();

	/**
	 * Re-indexes only the records of the given entity type. entityName must not be null.
	 */
	void runIndexingForEntity(@Nonnull String entityName);

	/**
	 * Checks the entire fulltext index against the stored records.
	 */
	void runCompleteIndexCheck();

	/**
	 * Same as runCompleteIndexCheck though only for certain entity type.
	 *
	 * @param entityName Must not be null.
	 */
	void checkIndexForEntity(@Nonnull String entityName);

	void truncateIndex();

	void fixIndex();

}
