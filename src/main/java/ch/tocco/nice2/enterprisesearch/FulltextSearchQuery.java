/*
 * Collects the settings of one fulltext index query through chaining methods that each return the
 * same object, and getters that the index service reads. Besides the text, it holds the minimal
 * index priority, security flag, limit, highlighting and an optional entity type. It also holds
 * sort entries in the order added, extra named parameters and at most one filter condition per
 * entity type. getSorting and getAdditionalParams return the internal collections themselves, so
 * changes made through them alter the query.
 */
package ch.tocco.nice2.enterprisesearch;

import ch.tocco.nice2.persist.qb2.Condition;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A query to the fulltext index. By default it is secure, unlimited (limit 0), without
 * highlighting and restricted to types with an index priority of at least 1.
 */
public class FulltextSearchQuery {

	private String queryString;
	private int minimalIndexPriority = 1;
	private boolean secure = true;
	private int limit;
	private boolean includeHighlighting;
	@Nullable
	private String entityType;
	private final List<Sort> sorting = Lists.newArrayList();
	/**
	 * Keeps insertion order; adding a name again replaces its value.
	 */
	private final Map<String, String> additionalParams = Maps.newLinkedHashMap();
	/**
	 * Keyed by entity type name; a type without an entry has no extra filter.
	 */
	private final Map<String, Condition> conditionsPerEntityType = Maps.newHashMap();

	public FulltextSearchQuery(@Nonnull String queryString) {
		this.queryString = queryString;
	}

	public FulltextSearchQuery withMinimalIndexPriority(int minimalIndexPriority) {
		this.minimalIndexPriority = minimalIndexPriority;
		return this;
	}

	public FulltextSearchQuery secure(boolean secure) {
		this.secure = secure;
		return this;
	}

	public FulltextSearchQuery addAdditionalParam(@Nonnull String name, @Nonnull String value) {
		additionalParams.put(name, value);
		return this;
	}

	public FulltextSearchQuery withEntityType(@Nonnull String entityType) {
		this.entityType = entityType;
		return this;
	}

	public FulltextSearchQuery addSorting(@Nonnull Sort sort) {
		sorting.add(sort);
		return this;
	}

	public FulltextSearchQuery withLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public FulltextSearchQuery includeHighlighting(boolean includeHighlighting) {
		this.includeHighlighting = includeHighlighting;
		return this;
	}

	/**
	 * Hits of the given type are kept only when their entity also meets the condition.
	 */
	public FulltextSearchQuery withConditionForEntityType(@Nonnull String entityType, @Nonnull Condition condition) {
		// One condition per type; a second call for the same type replaces the first.
		conditionsPerEntityType.put(entityType, condition);
		return this;
	}

	@Nonnull
	public String getQueryString() {
		return queryString;
	}

	/**
	 * Lets the text be replaced after construction while the other settings stay as they are.
	 */
	public void setQueryString(@Nonnull String queryString) {
		this.queryString = queryString;
	}

	@Nullable
	public String getEntityType() {
		return entityType;
	}

	public int getMinimalIndexPriority() {
		return minimalIndexPriority;
	}

	public boolean isSecure() {
		return secure;
	}

	@Nonnull
	public Optional<Condition> getConditionForEntityType(@Nonnull String entityType) {
		// Gives an absent Optional when no condition was set for the type.
		return Optional.fromNullable(conditionsPerEntityType.get(entityType));
	}

	public int getLimit() {
		return limit;
	}

	public boolean getIncludeHighlighting() {
		return includeHighlighting;
	}

	@Nonnull
	public List<Sort> getSorting() {
		return sorting;
	}

	@Nonnull
	public Map<String, String> getAdditionalParams() {
		return additionalParams;
	}

	public static class Sort {

		public enum ORDER {ASC, DESC}

		private final String item;
		private final ORDER order;

		public Sort(@Nonnull String item, @Nonnull ORDER order) {
			this.item = item;
			this.order = order;
		}

		@Nonnull
		public String getItem() {
			return item;
		}

		@Nonnull
		public ORDER getOrder() {
			return order;
		}
	}
}
