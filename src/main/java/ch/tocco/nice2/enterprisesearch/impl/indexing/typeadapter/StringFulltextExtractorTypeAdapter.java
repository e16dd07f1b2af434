package ch.tocco.nice2.enterprisesearch.impl.indexing.typeadapter;

import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.model.NiceFieldModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.TypedValue;

import com.google.common.base.Strings;

import java.math.BigDecimal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Base for text-like adapters; subclasses depend on its null-for-empty result and on the length
 * limit being configured before first use.
 */
public class StringFulltextExtractorTypeAdapter implements FulltextExtractorTypeAdapter {
	private static final String TOCCOTRUNCATED = "TOCCOTRUNCATED";

	private final Logger log;

	private Integer maxAllowedLength;

	public StringFulltextExtractorTypeAdapter(Logger log) {
		this.log = log;
	}

	@Nullable
	@Override
	public Object extractContent(@Nonnull TypedValue<?> value) {
		// The limit is only set through the setter; extracting before it is called fails instead
		// of indexing unbounded text.
		if (maxAllowedLength == null) {
			throw new IllegalStateException(
				"Value 'maxLengthOfFileComparedToMaxMemory' is not initialized. This error probably occurs because a TypeAdapter extends this class without having the property set in hivemodule.xml");
		}

		String stringValue = (String) value.getValue();
		// Empty strings are treated like null so no empty term is indexed.
		if (Strings.isNullOrEmpty(stringValue)) {
			return null;
		}

		return cutStringIfItExceedsMaxLength(stringValue);
	}

	@Nonnull
	@Override
	public String makeFieldName(@Nonnull FieldModel fieldModel) {
		return fieldModel.getName() + getSuffix(fieldModel);
	}

	@Nonnull
	@Override
	public String getSuffix(@Nullable FieldModel fieldModel) {
		// Localized fields keep their bare name; the cast requires every non-null model to be a
		// NiceFieldModel.
		if (fieldModel != null && ((NiceFieldModel) fieldModel).isLocalized()) {
			return "";
		} else {
			return "_t";
		}
	}

	private String cutStringIfItExceedsMaxLength(String stringValue) {
		if (stringValue.length() > maxAllowedLength) {
			// The result is maxAllowedLength plus the 14 characters of the marker, so it can
			// exceed the limit slightly.
			stringValue = stringValue.substring(0, maxAllowedLength) + TOCCOTRUNCATED;
			log.warn("Value was cut off for solr index because it exceeded the max allowed length");
		}
		return stringValue;
	}

	/**
	 * Percentage of max heap as a character count, e.g. 1,000,000,000 bytes at 5 gives 50,000,000;
	 * results above Integer.MAX_VALUE are kept at Integer.MAX_VALUE.
	 */
	private int getMaxAllowedLength(int maxLengthOfFileComparedToMaxMemory) {
		return BigDecimal.valueOf(Runtime.getRuntime().maxMemory())
				.divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_HALF_UP)
				.multiply(BigDecimal.valueOf(maxLengthOfFileComparedToMaxMemory))
				.min(BigDecimal.valueOf(Integer.MAX_VALUE))
				.intValue();
	}

	/**
	 * Set the max allowed length of a String for the index by configuring the percentage of how much of the actual Heap Memory
	 * will be allocated by text indexing
	 *
	 * @param maxLengthOfFileComparedToMaxMemory defines how much of the Heap Size will be allocated for text indexing
	 */
	public synchronized void setMaxLengthOfFileComparedToMaxMemory(int maxLengthOfFileComparedToMaxMemory) {
		this.maxAllowedLength = getMaxAllowedLength(maxLengthOfFileComparedToMaxMemory);
	}
}
