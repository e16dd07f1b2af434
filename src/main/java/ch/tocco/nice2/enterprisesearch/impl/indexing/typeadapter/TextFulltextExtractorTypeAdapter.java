/*
 * Indexes text fields exactly as the string adapter does, with the same length cap, empty-to-null
 * rule and suffix choice.
 */
package ch.tocco.nice2.enterprisesearch.impl.indexing.typeadapter;

import ch.tocco.nice2.types.TypedValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TextFulltextExtractorTypeAdapter extends StringFulltextExtractorTypeAdapter {

	public TextFulltextExtractorTypeAdapter(Logger log) {
		super(log);
	}

	@Nullable
	@Override
	public Object extractContent(@Nonnull TypedValue<?> value) {
		// The parent's max length must be set before this is called.
		return super.extractContent(value);
	}

}
