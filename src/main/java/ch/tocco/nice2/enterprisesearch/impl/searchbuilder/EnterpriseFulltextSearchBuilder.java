/*
 * Builds fulltext search conditions, choosing per call between an index-based condition and a
 * fallback builder. Every public build overload checks supportsIndex on its model, and if that
 * fails it hands the same arguments to the fallback. Otherwise the input may be wrapped in field
 * names and is passed through the shared, ordered modifier list. The result is turned into a
 * "fulltext" function condition, which is wrapped in a nested exists when the field prefix goes
 * through a relation.
 */
package ch.tocco.nice2.enterprisesearch.impl.searchbuilder;

import ch.tocco.nice2.model.EntityModelUtils;
import ch.tocco.nice2.model.NiceEntityModel;
import ch.tocco.nice2.model.search.FulltextSearchBuilder;
import ch.tocco.nice2.persist.entity.Path;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.persist.qb2.Condition;
import ch.tocco.nice2.persist.qb2.Conditions;
import ch.tocco.nice2.persist.qb2.Function;
import ch.tocco.nice2.persist.qb2.Literal;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class EnterpriseFulltextSearchBuilder implements FulltextSearchBuilder {

	/**
	 * The same list object the factory holds, not a copy, so entries added there later show in
	 * this builder.
	 */
	private final List<EnterpriseFulltextSearchBuilderFactory.Contribution> modifiers;
	private final Logger logger;
	private final FulltextSearchBuilder fallbackSearch;

	public EnterpriseFulltextSearchBuilder(List<EnterpriseFulltextSearchBuilderFactory.Contribution> modifiers, Logger logger,
			FulltextSearchBuilder sqlsearch) {
		this.modifiers = modifiers;
		this.logger = logger;
		this.fallbackSearch = sqlsearch;
	}

	@Override
	public Optional<Condition> build(EntityModel rootModel, @NotNull String searchInput,
			@NotNull EntityModel targetModel, @NotNull SearchScope searchScope) {

		// Passes rootModel on with an empty prefix; only targetModel decides between index and
		// fallback.
		if (supportsIndex(targetModel)) {
			return build(rootModel, searchInput, targetModel, searchScope, "");
		}
		return fallbackSearch.build(rootModel, searchInput, targetModel, searchScope);
	}

	@Override
	public Optional<Condition> build(EntityModel rootModel, String searchInput,
			@NotNull EntityModel targetModel, @NotNull SearchScope searchScope,
			@NotNull String fieldPrefix) {
		// rootModel, not targetModel, is what pathContainsRelation checks the prefix against.
		if (supportsIndex(targetModel)) {
			return internalBuild(searchInput, fieldPrefix, rootModel);
		}
		return fallbackSearch.build(rootModel, searchInput, targetModel, searchScope, fieldPrefix);
	}

	@Override
	public Optional<Condition> build(@NotNull EntityModel queryEntityModel, @NotNull String searchInput,
			@NotNull Map<String, FieldModel> queryFields) {
		if (supportsIndex(queryEntityModel)) {
			return build(queryEntityModel, searchInput, queryFields, null);
		}
		return fallbackSearch.build(queryEntityModel, searchInput, queryFields);
	}

	@Override
	public Optional<Condition> build(@NotNull EntityModel queryEntityModel,
			@NotNull String searchInput, @NotNull Map<String, FieldModel> queryFields,
			@Nullable EntityModel entityModel) {
		if (supportsIndex(queryEntityModel)) {
			List<String> fieldSearches = Lists.newArrayList();

			// Each field wraps the whole input: fields firstname and lastname with input "anna"
			// give "firstname:(anna) OR lastname:(anna)". An empty map gives an empty string. Map
			// iteration order sets the term order.
			for (FieldModel fieldModel : queryFields.values()) {
				fieldSearches.add(prependFieldName(fieldModel.getName(), searchInput));
			}
			searchInput = Joiner.on(" OR ").join(fieldSearches);
			return internalBuild(searchInput, "", queryEntityModel);
		}
		return fallbackSearch.build(queryEntityModel, searchInput, queryFields, entityModel);
	}

	@Override
	public Optional<Condition> build(@NotNull EntityModel queryEntityModel,
			@NotNull String searchInput, @NotNull String fieldPath,
			@NotNull FieldModel fieldModel) {
		if (supportsIndex(queryEntityModel)) {
			// Passes a null scope; the called overload uses the scope only on its fallback path.
			return build(queryEntityModel, null, searchInput, fieldPath, fieldModel, null);
		}
		return fallbackSearch.build(queryEntityModel, searchInput, fieldPath, fieldModel);
	}

	@Override
	public Optional<Condition> build(@NotNull EntityModel queryEntityModel, @Nullable SearchScope searchScope,
			@NotNull String searchInput, @NotNull String fieldPath,
			@NotNull FieldModel fieldModel, @Nullable EntityModel entityModel) {
		if (supportsIndex(queryEntityModel)) {
			// A null or empty path skips field wrapping and yields a plain fulltext condition.
			if (!Strings.isNullOrEmpty(fieldPath)) {
				fieldPath = dropSuffix(fieldPath, ".");
				EntityModelUtils.DryResolveResult dryResolveResult = EntityModelUtils.dryResolveRelationOrFieldPath(queryEntityModel, fieldPath);
				FieldModel resolvedFieldModel = dryResolveResult.getFieldModel();
				// With "address.city" and input "x", the input becomes "city:(x)" and fieldPath
				// becomes "address", so internalBuild nests the condition under "address". A path
				// that does not resolve to a field leaves input and path as given.
				if (resolvedFieldModel != null) {
					searchInput = prependFieldName(resolvedFieldModel.getName(), searchInput);

					if (fieldPath.contains(".")) {
						fieldPath = fieldPath.substring(0, fieldPath.lastIndexOf('.'));
					}
				}
			}
			return internalBuild(searchInput, fieldPath, queryEntityModel);
		}
		return fallbackSearch.build(queryEntityModel, searchScope, searchInput, fieldPath, fieldModel, entityModel);
	}

	private Optional<Condition> internalBuild(@NotNull String searchInput, String fieldPrefix,
			EntityModel rootModel) {
		// Modifiers run in list order, each receiving the previous output, so their order changes
		// the result.
		for (EnterpriseFulltextSearchBuilderFactory.Contribution modifier : modifiers) {
			searchInput = modifier.getModifier().handle(searchInput);
		}
		logger.trace("Modified search input to: '{}'", searchInput);

		Function fulltext = Conditions.function("fulltext").arguments(
				Literal.from(searchInput, false)
		);

		// Without a relation in the prefix, the bare fulltext function is the whole condition.
		if (pathContainsRelation(fieldPrefix, rootModel)) {
			String relationPath = dropSuffix(fieldPrefix, ".");

			return Optional.of(Conditions.existsNested(relationPath).where(fulltext));
		}

		return Optional.of(fulltext);
	}

	/**
	 * Removes the suffix once only: "a.b.." becomes "a.b.".
	 */
	private static String dropSuffix(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string.substring(0, string.length() - suffix.length());
		}
		return string;
	}

	/**
	 * True for multi-segment paths like "address.city" and for a single segment that names a
	 * relation of rootModel; a null or empty path is false.
	 */
	private boolean pathContainsRelation(String path, EntityModel rootModel) {
		if (!Strings.isNullOrEmpty(path)) {
			path = dropSuffix(path, ".");

			Path parsed = Path.parse(path, Path.Feature.values());
			return parsed.length() > 1
					|| rootModel.hasRelation(parsed.getHead().getIdentifier());
		}
		return false;
	}

	/**
	 * The model must be a NiceEntityModel or the cast throws ClassCastException. A null index
	 * priority counts as -1, so only priorities of 0 or more enable the index.
	 */
	private boolean supportsIndex(EntityModel model) {
		NiceEntityModel nem = (NiceEntityModel) model;
		return Optional.fromNullable(nem.getIndexPriority()).or(-1) > -1;
	}

	/**
	 * "city" and "x y" give "city:(x y)"; the parentheses keep the whole input under the one
	 * field.
	 */
	private String prependFieldName(String fieldName, String searchInput) {
		return fieldName + ":(" + searchInput + ')';
	}
}
