package ch.tocco.nice2.enterprisesearch;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The hits of a fulltext query.
 */
public interface FulltextSearchResponse {

	@Nonnull
	Iterable<Document> getResults();

	/**
	 * The number of hits in the index, which may be more than the results returned.
	 */
	long getNumFound();

	class Document {

		private final String id;
		private final String pk;
		private final String entityType;
		private final String defaultDisplay;
		/**
		 * Null when the hit carries no version.
		 */
		private final Long version;
		/**
		 * Starts as an empty map, so hits without highlighting need no null check.
		 */
		private Map<String, List<String>> highlighting = Collections.emptyMap();

		public Document(String id, String pk, String entityType, @Nullable String defaultDisplay, @Nullable Long version) {
			this.id = id;
			this.pk = pk;
			this.entityType = entityType;
			this.defaultDisplay = defaultDisplay;
			this.version = version;
		}

		public String getId() {
			return id;
		}

		public String getPk() {
			return pk;
		}

		public String getEntityType() {
			return entityType;
		}

		@Nullable
		public String getDefaultDisplay() {
			return defaultDisplay;
		}

		@Nullable
		public Long getVersion() {
			return version;
		}

		/**
		 * The highlighted snippets by field; empty until set.
		 */
		@Nonnull
		public Map<String, List<String>> getHighlighting() {
			return highlighting;
		}

		/**
		 * Replaces the whole map; nothing is merged.
		 */
		public void setHighlighting(Map<String, List<String>> highlighting) {
			this.highlighting = highlighting;
		}
	}
}
