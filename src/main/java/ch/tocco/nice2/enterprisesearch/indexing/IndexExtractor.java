package ch.tocco.nice2.enterprisesearch.indexing;

import ch.tocco.nice2.persist.entity.Entity;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the index document of an entity.
 */
public interface IndexExtractor {

	/**
	 * @return the index attributes, or null when this extractor does not handle the entity and the
	 * next one is asked
	 */
	@Nullable
	Map<String, Object> extract(@Nonnull Entity entity);
}
