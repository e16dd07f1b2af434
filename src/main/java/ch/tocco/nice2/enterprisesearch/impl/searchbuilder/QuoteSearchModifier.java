/*
 * Closes an unbalanced phrase by appending one double quote when the input holds an odd number of
 * them, so say "foo becomes say "foo". Even counts, including zero, pass unchanged.
 */
package ch.tocco.nice2.enterprisesearch.impl.searchbuilder;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class QuoteSearchModifier implements FulltextSearchBuilderModifier {

	@Override
	@Nonnull
	public String handle(@Nonnull String searchInput) {
		int count = StringUtils.countMatches(searchInput, "\"");
		if (count  % 2 != 0) {
			searchInput = searchInput + "\"";
		}

		return searchInput;
	}
}
