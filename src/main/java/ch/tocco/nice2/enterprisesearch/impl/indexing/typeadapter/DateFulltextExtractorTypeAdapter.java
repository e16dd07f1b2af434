/*
 * Renders a date field's value as an ISO calendar date with a fixed midnight UTC time appended,
 * and names its index field with the "_dt" suffix.
 */
package ch.tocco.nice2.enterprisesearch.impl.indexing.typeadapter;

import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.TypedValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateFulltextExtractorTypeAdapter implements FulltextExtractorTypeAdapter {

	@Nullable
	@Override
	public Object extractContent(@Nonnull TypedValue<?> value) {
		// The cast assumes the typed value holds a Joda LocalDate; any other value type fails here
		// with a ClassCastException.
		LocalDate dateValue = (LocalDate) value.getValue();
		DateTimeFormatter fmt = ISODateTimeFormat.date();

		// The result has the form yyyy-MM-ddT00:00:00Z, the same shape the date-time adapter
		// produces, so both kinds can share the "_dt" field form.
		return fmt.print(dateValue) + "T00:00:00Z";
	}

	@Nonnull
	@Override
	public String makeFieldName(@Nonnull FieldModel fieldModel) {
		return fieldModel.getName() + getSuffix(fieldModel);
	}

	@Nonnull
	@Override
	public String getSuffix(@Nullable FieldModel fieldModel) {
		return "_dt";
	}
}
