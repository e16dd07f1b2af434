package ch.tocco.nice2.enterprisesearch;

import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityId;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The fulltext index of the application's entities: indexing, checking and querying it.
 */
public interface FulltextIndexService {

	void runCompleteIndexing();

	void runIndexingForEntity(@Nonnull String entityModelName);

	/**
	 * Checks every type; unlike checkIndexForEntity it gives back no result.
	 */
	void runCompleteIndexCheck();

	/**
	 * @return whether the index holds exactly the stored records of the type, in their versions
	 */
	boolean checkIndexForEntity(@Nonnull String entityModelName);

	void fixIndex();

	@Nonnull
	FulltextSearchResponse query(@Nonnull FulltextSearchQuery fulltextSearchQuery);

	void truncateIndex();

	@Nonnull
	List<String> fetchSuggestions(@Nonnull String queryString);

	void addEntity(@Nonnull Entity entity);

	void updateEntity(@Nonnull Entity entity);

	/**
	 * Takes the id alone, while add and update take the whole entity.
	 */
	void deleteEntity(@Nonnull EntityId entityId);
}
