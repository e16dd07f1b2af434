/*
 * Extends the string adapter by removing HTML markup from the string content before indexing,
 * keeping the parent's field naming, suffix choice, length cap and empty-to-null rule.
 */
package ch.tocco.nice2.enterprisesearch.impl.indexing.typeadapter;

import ch.tocco.nice2.types.TypedValue;

import com.google.common.base.Throwables;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.StringReader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.lucene.analysis.charfilter.HTMLStripCharFilter;
import org.slf4j.Logger;

public class HtmlFulltextExtractorTypeAdapter extends StringFulltextExtractorTypeAdapter {

	public HtmlFulltextExtractorTypeAdapter(Logger log) {
		super(log);
	}

	@Nullable
	@Override
	public Object extractContent(@Nonnull TypedValue<?> value) {
		// The parent applies its length cap before stripping, so the cap counts markup characters
		// too, and a null result from an empty value is passed straight through.
		final String extractedValue = (String) super.extractContent(value);
		if (extractedValue == null) {
			return null;
		}
		final String result = stripHtml(extractedValue);
		// Trimming drops leading and trailing whitespace left behind once tags are removed.
		return result.trim();
	}

	private static String stripHtml(String extractedValue) {
		try (final HTMLStripCharFilter htmlStripCharFilter = new HTMLStripCharFilter(new StringReader(extractedValue))) {
			return CharStreams.toString(htmlStripCharFilter);
		} catch (IOException e) {
			// Reading from a StringReader seldom fails; an IOException that does occur is rethrown
			// wrapped in an unchecked exception.
			throw Throwables.propagate(e);
		}
	}

}
