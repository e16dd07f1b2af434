/*
 * Renders a date-time field's value as an ISO timestamp to whole seconds with a literal Z
 * appended, and names its index field with "_dt", the same suffix the date adapter uses.
 */
package ch.tocco.nice2.enterprisesearch.impl.indexing.typeadapter;

import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.TypedValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeFulltextExtractorTypeAdapter implements FulltextExtractorTypeAdapter {

	@Nullable
	@Override
	public Object extractContent(@Nonnull TypedValue<?> value) {
		DateTime dateValue = (DateTime) value.getValue();
		// This pattern prints yyyy-MM-dd'T'HH:mm:ss, so milliseconds are dropped.
		DateTimeFormatter fmt = ISODateTimeFormat.dateHourMinuteSecond();

		// The Z is added as text and the value is not converted to UTC first, so the printed
		// fields are those of the DateTime's own zone.
		return fmt.print(dateValue) + "Z";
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
