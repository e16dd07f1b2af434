/*
 * Produces an index attribute map only for entity types whose fulltext search configuration
 * defines excluded fields or field overrides; for other types, or a type without a search fields
 * model, it returns null. Excluded fields are hidden twice: the entity is wrapped so their values
 * read as null, and isContentIncluded drops them from the per-field pass. The parent extractor
 * builds the base map from the wrapped entity, then each override path is resolved from the
 * original entity and its values are added under keys built from the path and the adapter's
 * suffix.
 */
package ch.tocco.nice2.enterprisesearch.impl.indexing.extractor;

import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.i18n.L10N;
import ch.tocco.nice2.model.NiceEntityModel;
import ch.tocco.nice2.model.NiceFieldModel;
import ch.tocco.nice2.model.entity.defaultdisplay.DefaultDisplayService;
import ch.tocco.nice2.model.search.CommonSearchModel;
import ch.tocco.nice2.model.search.EntitySearchModel;
import ch.tocco.nice2.model.search.FulltextSearchModel;
import ch.tocco.nice2.model.search.SearchFieldsModel;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entities;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityList;
import ch.tocco.nice2.persist.entity.Path;
import ch.tocco.nice2.persist.entity.entitywrappers.AbstractEntityWrapper;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.persist.qb2.QueryBuilderFactory;
import ch.tocco.nice2.types.TypedValue;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class SearchConfigEntityIndexExtractor extends DefaultEntityIndexExtractor {

    private final QueryBuilderFactory queryBuilderFactory;

	public SearchConfigEntityIndexExtractor(
			DefaultDisplayService defaultDisplayService,
			QueryBuilderFactory queryBuilderFactory,
			L10N l10N,
			Logger log
	) {
		super(defaultDisplayService, l10N, log);
		this.queryBuilderFactory = queryBuilderFactory;
	}

	@Nullable
    @Override
    public Map<String, Object> extract(@Nonnull Entity entity) {
        SearchFieldsModel searchFieldsModel = getSearchFieldsModel(entity.getModel());

        // A null search fields model means this extractor adds nothing for the type.
        if (searchFieldsModel == null) {
            return null;
        }

        // Either excludes or overrides is enough to build a map; with neither, the method falls
        // through to returning null.
        boolean shouldHandle = false;
        if (searchFieldsModel.hasExcludes()) {
            shouldHandle = true;
        }

        if (searchFieldsModel.hasOverrides()) {
            shouldHandle = true;
        }

        if (shouldHandle) {
            final Set<String> excludes = searchFieldsModel.getExcludes();
            AbstractEntityWrapper excludedSearchFieldWrappedEntity = new AbstractEntityWrapper(entity) {
                @NotNull
                @Override
                public TypedValue<?> getValue(@NotNull FieldModel field) throws PersistException {
                    NiceEntityModel model = (NiceEntityModel) this.entity.getModel();
                    // Only the first part returned by the localized field mapper is compared with
                    // the excludes; a field for which the mapper returns null passes through, and
                    // isContentIncluded then decides alone.
                    String[] fieldnameParts = model.getLocalizedFieldMapper().getFieldnameParts(field.getName());
                    if (excludes != null && fieldnameParts != null && excludes.contains(fieldnameParts[0])) {
                        // A null value of the field's own type makes the parent extractor skip the
                        // field through its null check.
                        return new TypedValue<>(field.getType(), null);
                    }

                    return super.getValue(field);
                }
            };

            Map<String, Object> superResult = super.extract(excludedSearchFieldWrappedEntity);
            // The parent implementation returns its map on every path, including after a caught
            // exception, which this assert relies on.
            assert superResult != null;

			Map<String, CommonSearchModel.SearchField> overrides = searchFieldsModel.getOverrides();
            if (overrides != null) {
                for (Map.Entry<String, CommonSearchModel.SearchField> entry : overrides.entrySet()) {
                    final String path = entry.getKey();
                    // An override key is a path such as relAddress.city; it is resolved from the
                    // original entity, not the wrapper, and its tail identifier, city, is read as
                    // a field on each entity found.
                    final Path parsedPath = Path.parse(path);

                    try {
                        EntityList entityList = Entities.resolvePathToEntityListWithoutLastStep(entity, parsedPath, queryBuilderFactory);
                        // Several resolved entities write to the same key, so non-empty string
                        // values are joined by addContent rather than replaced.
                        for (EntityList.EntityHolder entityHolder : entityList) {
                            String fieldName = parsedPath.getTail().getIdentifier();
                            final Entity resolvedEntity = entityHolder.get();
                            TypedValue<?> typedValue = resolvedEntity.getValue(fieldName);

                            final FulltextExtractorTypeAdapter adapter = typedValue.getType().findAdapter(FulltextExtractorTypeAdapter.class);
                            // The adapter comes from the value's type, not the field model; the
                            // assert is checked only when assertions are enabled.
                            assert adapter != null : String.format("Adapter should be available, but none found for: '%s'.", typedValue.getType());

                            // This value only gates the branch below; for localized fields the
                            // values written come from the per-locale fields instead.
                            final Object value = adapter.extractContent(typedValue);
                            if (value != null) {
                                final NiceEntityModel entityModel = (NiceEntityModel) resolvedEntity.getModel();
                                final NiceFieldModel fieldModel = entityModel.getFieldByName(fieldName);
                                assert fieldModel != null;

                                // A localized field is written once per application locale, with
                                // that locale's value, under path + "_" + language, e.g.
                                // "relAddress.city_de", before the adapter suffix is added.
                                if (fieldModel.isLocalized()) {
                                    Set<Locale> locales = l10N.availableLocales("application");
                                    for (final Locale locale : locales) {
                                        l10N.using(locale, "application").invokeRTE(
                                                new Callable<Object>() {
                                                    @Override
                                                    public Object call() throws Exception {
                                                        // Runs inside the locale's scope so the localized
                                                        // field and its value match that locale; a locale
                                                        // whose value extracts to null adds no key.
                                                        NiceFieldModel localizedField = entityModel.getLocalizedField(fieldName, locale);
                                                        Object localizedValue = adapter.extractContent(resolvedEntity.getValue(localizedField));
                                                        if (localizedValue != null) {
                                                            addContent(adapter, path + "_" + locale.getLanguage(), localizedField, superResult, localizedValue);
                                                        }
                                                        return null;
                                                    }
                                                });
                                    }
                                } else {
                                    addContent(adapter, path, fieldModel, superResult, value);
                                }
                            }
                        }
                    } catch (PersistException e) {
                        // A failed path resolution or read aborts the whole extraction and the map
                        // built so far is not returned.
                        throw new RuntimeException(e);
                    }
                }
            }

            return superResult;
        }

        // neither excludes nor overrides are configured for this entity
        return null;
    }

    /**
     * The key is the path plus the adapter's suffix for the field. An existing non-empty string is
     * extended with a space and the new value, e.g. "Bern" then "Zurich" gives "Bern Zurich"; any
     * other existing value, including a non-string, is replaced.
     */
    private void addContent(FulltextExtractorTypeAdapter adapter, String path, NiceFieldModel fieldModel, Map<String, Object> superResult, Object value) {
        String key = path + adapter.getSuffix(fieldModel);

        Object existingValue = superResult.get(key);
        if (existingValue instanceof String && !((String) existingValue).isEmpty()) {
            existingValue = existingValue + " " + value;
        } else {
            existingValue = value;
        }

        superResult.put(key, existingValue);
    }

    @Override
    protected boolean isContentIncluded(@Nonnull EntityModel entityModel, @Nonnull FieldModel fieldModel) {
        // Called from the parent extraction, which extract starts only after finding a non-null
        // search fields model, so the lookup result is used without a null check.
        boolean contentIncluded = super.isContentIncluded(entityModel, fieldModel);

        if (contentIncluded) {
            SearchFieldsModel searchFieldsModel = getSearchFieldsModel(entityModel);
            contentIncluded = !searchFieldsModel.isFieldExcluded(fieldModel.getName());
        }

        return contentIncluded;
    }

    /**
     * Walks from the entity's search model to its fulltext model to its search fields model; only
     * the final result is null-checked, by extract.
     */
    private SearchFieldsModel getSearchFieldsModel(@Nonnull EntityModel model) {
        NiceEntityModel niceModel = (NiceEntityModel) model;
        EntitySearchModel search = niceModel.getSearch();
        FulltextSearchModel fulltextSearchModel = search.getFulltextSearchModel();
        return fulltextSearchModel.getSearchFieldsModel();
    }
}
