/*
 * Builds the attribute map stored in the fulltext index for one entity: identification attributes
 * first, then the business unit, then the per-field values from the parent extractor, then one
 * default display text per application locale. Any exception along the way is caught and logged,
 * and the partly filled map is still returned with a flag recording the failure.
 */
package ch.tocco.nice2.enterprisesearch.impl.indexing.extractor;

import ch.tocco.nice2.businessunit.BusinessUnit;
import ch.tocco.nice2.i18n.L10N;
import ch.tocco.nice2.model.EntityModelUtils;
import ch.tocco.nice2.model.NiceEntityModel;
import ch.tocco.nice2.model.entity.defaultdisplay.DefaultDisplayService;
import ch.tocco.nice2.persist.entity.Entity;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

public class DefaultEntityIndexExtractor extends EntityFieldIndexExtractor {

    private final DefaultDisplayService defaultDisplayService;
	protected final Logger log;


	public DefaultEntityIndexExtractor(
            DefaultDisplayService defaultDisplayService,
            L10N l10N,
			Logger log
    ) {
        super(l10N);
        this.defaultDisplayService = defaultDisplayService;
		this.log = log;
	}

    @Nullable
    @Override
    public Map<String, Object> extract(@Nonnull Entity entity) {

        NiceEntityModel entityModel = (NiceEntityModel) entity.getModel();

        String entityModelName = entityModel.getName();

        // linked map keeps the index attributes in insertion order
        final Map<String, Object> values = Maps.newLinkedHashMap();

		try {
			// The id joins model name and stringified key, e.g. model Address with key 42 gives
			// "Address:42", keeping ids of different types apart while pk holds the bare key.
			values.put("id", entityModelName + ":" + entity.requireKey().stringify());
			values.put("pk", entity.requireKey().stringify());
			values.put("entity_type", entityModelName);
			values.put("entity_version", EntityModelUtils.getVersion(entity));

			values.put("index_priority", entityModel.getIndexPriority());

			Entity businessUnitEntity = null;
			// Only single or optional business unit types look up a related unit; other types and
			// entities without a linked unit fall back to the null business unit's id.
			if (entityModel.getBusinessUnitType().isSingleOrOptional()) {
				businessUnitEntity = entity.getRelatedEntityOrNull("relBusiness_unit");
				if (businessUnitEntity != null) {
					values.put("business_unit", businessUnitEntity.getString("unique_id"));
				}
			}
			if (businessUnitEntity == null) {
				values.put("business_unit", BusinessUnit.NULL_BUSINESS_UNIT.getId());
			}

			Map<String, Object> fieldResult = super.extract(entity);
			if (fieldResult != null) {
				// putAll runs after the fixed attributes, so a field whose index name equals one
				// of those keys would overwrite it.
				values.putAll(fieldResult);
			}

			Set<Locale> locales = l10N.availableLocales("application");
			// Each default display is evaluated inside its locale's scope and stored under the
			// language, e.g. default_display_de; two locales sharing a language write the same key
			// and the later one wins.
			for (final Locale locale : locales) {
				l10N.using(locale, "application").invokeRTE(
						new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								String defaultDisplay = defaultDisplayService.evaluateDefaultDisplay(entity, new String[]{"search"});
								values.put("default_display_" + locale.getLanguage(), defaultDisplay);
								return null;
							}
						});
			}

			values.put("successfully_indexed", true);
		} catch (Exception e) {
			// Keys written before the failure remain in the map, which is returned marked with
			// successfully_indexed false.
			values.put("successfully_indexed", false);

			log.error("Error indexing entity '{}' with key '{}'.", entityModelName, entity.requireKey(), e);
		}

        return values;
    }
}
