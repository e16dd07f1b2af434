/*
 * Extends the string adapter by deleting the spaces from a phone value, so differently spaced
 * numbers index the same, and always uses the "_t" suffix.
 */
package ch.tocco.nice2.enterprisesearch.impl.indexing.typeadapter;

import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.TypedValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

public class PhoneFulltextExtractorTypeAdapter extends StringFulltextExtractorTypeAdapter {

	public PhoneFulltextExtractorTypeAdapter(Logger log) {
		super(log);
	}

	@Nullable
	@Override
	public Object extractContent(@Nonnull TypedValue<?> value) {
		String superValue = (String) super.extractContent(value);
		if (superValue != null) {
			// Only plain spaces are removed; tabs and dashes stay, so "044 123 45" becomes
			// "04412345".
			superValue = superValue.replace(" ", "");
		}
		return superValue;
	}

	@Nonnull
	@Override
	public String makeFieldName(@Nonnull FieldModel fieldModel) {
		return fieldModel.getName() + getSuffix(fieldModel);
	}

	@Nonnull
	@Override
	public String getSuffix(@Nullable FieldModel fieldModel) {
		// Unlike the parent, this ignores localization and returns "_t" for every field.
		return "_t";
	}
}
