package ch.tocco.nice2.enterprisesearch.indexing;

import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.TypedValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Type adapter that turns a field value into index content and names the index field.
 */
public interface FulltextExtractorTypeAdapter {

	/**
	 * @return the content to index, or null to index nothing
	 */
	@Nullable
	Object extractContent(@Nonnull TypedValue<?> value);

	/**
	 * Names the index field that receives the content of this field.
	 */
	@Nonnull
	String makeFieldName(@Nonnull FieldModel fieldModel);

	/**
	 * The suffix of the index field names that this adapter makes.
	 */
	@Nonnull
	String getSuffix(@Nullable FieldModel fieldModel);
}
