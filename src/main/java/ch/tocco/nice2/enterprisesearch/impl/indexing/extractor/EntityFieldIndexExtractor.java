/*
 * Turns an entity's field values into index attributes: each field that is neither virtual nor an
 * auto field and whose type offers a fulltext extractor adapter contributes one entry, keyed by
 * the adapter's field name. Fields whose value or extracted content is null are left out.
 * Subclasses narrow the field selection by overriding isContentIncluded.
 */
package ch.tocco.nice2.enterprisesearch.impl.indexing.extractor;

import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.enterprisesearch.indexing.IndexExtractor;
import ch.tocco.nice2.i18n.L10N;
import ch.tocco.nice2.model.NiceEntityModel;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.model.EntityAutoField;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.TypedValue;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntityFieldIndexExtractor implements IndexExtractor {

	protected final L10N l10N;

	public EntityFieldIndexExtractor(L10N l10N) {
		this.l10N = l10N;
	}

	@Nullable
	@Override
	public Map<String, Object> extract(@Nonnull Entity entity) {
		NiceEntityModel entityModel = (NiceEntityModel) entity.getModel();

		// linked map keeps the index attributes in insertion order
		final Map<String, Object> values = Maps.newLinkedHashMap();

		try {
			for (FieldModel fieldModel : entityModel.getFields()) {
				if (isContentIncluded(entityModel, fieldModel)) {

					// Field types without a fulltext adapter are not indexed.
					FulltextExtractorTypeAdapter adapter = fieldModel.getType().findAdapter(FulltextExtractorTypeAdapter.class);
					if (adapter != null) {
						TypedValue<?> value = entity.getValue(fieldModel);

						// Optimization: it doesn't make sense to create Elastic Search fields
						// with the field that have no value, since a missing field == field is null
						if (value.getValue() == null) {
							continue;
						}

						Object extractedValue = adapter.extractContent(value);
						if (extractedValue != null) {
							// The adapter decides the attribute name, so two fields mapped to the
							// same name leave only the later value.
							values.put(adapter.makeFieldName(fieldModel), extractedValue);
						}
					}
				}
			}
		} catch (PersistException e) {
			// Read failures are rethrown unchecked, so one unreadable field aborts the whole
			// extraction instead of being skipped.
			throw Throwables.propagate(e);
		}

		return values;
	}

	protected boolean isContentIncluded(@Nonnull EntityModel entityModel, @Nonnull FieldModel fieldModel) {
		if (fieldModel.isVirtual()) {
			return false;
		}

		if (isEntityAutoField(fieldModel.getName())) {
			return false;
		}

		return true;
	}

	/**
	 * Matches by exact, case-sensitive comparison with the name of each EntityAutoField constant,
	 * scanning all constants on every call.
	 */
	private boolean isEntityAutoField(@Nonnull String fieldName) {
		for (EntityAutoField entityAutoField : EntityAutoField.values()) {
			if (entityAutoField.name().equals(fieldName)) {
				return true;
			}
		}

		return false;
	}
}
