/*
 * Turns the last word of a search into an exact-or-prefix match, so "foo bar" becomes "foo (bar OR
 * bar*)". Inputs ending in a quote, wildcard, "?", space, ")", "]" or "}", or in a number after a
 * space, are returned unchanged.
 */
package ch.tocco.nice2.enterprisesearch.impl.searchbuilder;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class LiveSearchModifier implements FulltextSearchBuilderModifier {

	/**
	 * Matches the whole input only when some space is followed by a final token made only of
	 * digits, dots and commas, as in "price 3,50". A lone "350" has no space and does not match.
	 */
	private static final Pattern PATTERN_NUMBER_AT_END = Pattern.compile("^.* [0-9\\.,]+");

	@Override
	@Nonnull
	public String handle(@Nonnull String searchInput) {
		boolean endsWithSpace = searchInput.endsWith(" ");
		boolean endsWithQuote = searchInput.endsWith("\"");
		boolean endsWithWildcard = searchInput.endsWith("*");
		boolean endsWithQuestionMark = searchInput.endsWith("?");
		boolean endsWithBrace = searchInput.endsWith(")");
		boolean endsWithRangeOperator = searchInput.endsWith("]") || searchInput.endsWith("}");

		// Single characters are left alone, so "a" is never expanded to "a*".
		boolean moreThanOneChar = searchInput.length() > 1;
		boolean isNumberAtEnd = PATTERN_NUMBER_AT_END.matcher(searchInput).matches();

		String searchOutput = searchInput;

		// lastIndexof - the position of the last space plus 1 to avoid having the space printed
		// in front of the wildcard search
		if (!endsWithQuote && !endsWithWildcard && !endsWithQuestionMark && !endsWithSpace
				&& !endsWithBrace && !isNumberAtEnd && !endsWithRangeOperator && moreThanOneChar) {

			// Without a space lastIndexOf gives -1, so the term starts at 0 and "ab" becomes "(ab
			// OR ab*)".
			int beginOfLastTerm = searchInput.lastIndexOf(' ') + 1;
			searchOutput = searchInput.substring(0, beginOfLastTerm);

			String lastTerm = searchInput.substring(beginOfLastTerm, searchInput.length());
			searchOutput += '(' + lastTerm + " OR " + lastTerm + "*)";
		}

		return searchOutput;
	}
}
