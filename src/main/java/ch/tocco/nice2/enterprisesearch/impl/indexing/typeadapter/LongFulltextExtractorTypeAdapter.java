/*
 * Passes a long field's value to the index unchanged and names its index field by appending the
 * fixed suffix "_l" to the model field's name.
 */
package ch.tocco.nice2.enterprisesearch.impl.indexing.typeadapter;

import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.TypedValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LongFulltextExtractorTypeAdapter implements FulltextExtractorTypeAdapter {

	@Nullable
	@Override
	public Object extractContent(@Nonnull TypedValue<?> value) {
		return value.getValue();
	}

	@Nonnull
	@Override
	public String makeFieldName(@Nonnull FieldModel fieldModel) {
		// getSuffix never looks at the model, so a field named size always maps to size_l.
		return fieldModel.getName() + getSuffix(fieldModel);
	}

	@Nonnull
	@Override
	public String getSuffix(@Nullable FieldModel fieldModel) {
		return "_l";
	}
}
