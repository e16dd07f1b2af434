/*
 * Rewrites one search token into an OR of exact, prefix and suffix forms, keeping an optional
 * "field:" prefix. The constructor splits the token, the two with-methods switch the wildcard
 * forms on, and asString assembles the result. The instance is mutable, and the with-methods
 * return it for chaining.
 */
package ch.tocco.nice2.enterprisesearch.impl.searchbuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This helper class makes sure any search for a word like foobar
 * will also find data marked with foobar123 or abc_foobar.
 */
public class SearchTerm {
	/**
	 * Captures the text inside the first parenthesised group, which unwraps "field:(value)".
	 */
	private static final Pattern SEARCH_STRING_EXTRACTOR_PATTERN = Pattern.compile("\\(([^)]+)\\)");
	private static final String SEPARATOR = ":";
	private static final String WILDCARD = "*";

	private final String searchString;

	private String fieldName = null;
	private Boolean hasFieldName = false;
	private Boolean wildcardStart = false;
	private Boolean wildcardEnd = false;

	public static SearchTerm getInstance(String searchInput) {
		return new SearchTerm(searchInput);
	}

	private SearchTerm(String searchInput) {
		if (searchInput.contains(SEPARATOR)) {
			// The limit of 2 splits only at the first colon, so "a:b:c" gives field "a" and value
			// "b:c".
			String[] split = searchInput.split("\\:", 2);

			Matcher matcher = SEARCH_STRING_EXTRACTOR_PATTERN.matcher(split[1]);
			// "name:(foo)" gives "foo"; "name:foo" has no group and keeps "foo".
			searchString = matcher.find() ? matcher.group(1) : split[1];

			fieldName = split[0];
			hasFieldName = true;
		} else {
			searchString = searchInput;
		}
	}

	/**
	 * Sets wildcardStart, which adds the leading-wildcard form "*term".
	 */
	public SearchTerm withMatchEndingCondition() {
		wildcardStart = true;

		return this;
	}

	/**
	 * Sets wildcardEnd, which adds the trailing-wildcard form "term*".
	 */
	public SearchTerm withMatchBeginningCondition() {
		wildcardEnd = true;

		return this;
	}

	/**
	 * With both flags on, "test" gives "(test) OR (test*) OR (*test)", wrapped again to "((test)
	 * OR (test*) OR (*test))". With field "name" this becomes "name:((...))". No flags and no
	 * field return the value unchanged; a field alone gives "name:(foo)".
	 */
	public String asString() {
		StringBuilder term = new StringBuilder();

		if (wildcardStart || wildcardEnd) {
			term.append(encapsulate(searchString));
		} else {
			term.append(searchString);
		}

		if (wildcardEnd) {
			term.append(" OR ");
			term.append(addWildcard(searchString, WILDCARD));
		}

		if (wildcardStart) {
			term.append(" OR ");
			term.append(addWildcard(WILDCARD, searchString));
		}

		String stringified = term.toString();
		if (hasFieldName || wildcardStart || wildcardEnd) {
			stringified = encapsulate(stringified);
		}

		return hasFieldName ? fieldName + SEPARATOR + stringified : stringified;
	}

	private String addWildcard(String stringA, String stringB) {
		// avoid a doubled wildcard: foo* + * or * + *foo keep the term as it is
		if (stringA.endsWith(WILDCARD) && stringB.equals(WILDCARD)) {
			return stringA;
		} else if (stringB.startsWith(WILDCARD) && stringA.equals(WILDCARD)) {
			return stringB;
		} else {
			// "foo" and "*" give "(foo*)"; "*" and "foo" give "(*foo)".
			return encapsulate(stringA + stringB);
		}
	}

	private String encapsulate(String string) {
		return "(" + string + ")";
	}

}
