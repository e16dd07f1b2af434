package ch.tocco.nice2.enterprisesearch.impl.searchbuilder;

import ch.tocco.nice2.netui.client.ClientType;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * Only for the "frontend" client type, every unquoted word also matches as prefix and suffix.
 */
public class PublicSearchModifier implements FulltextSearchBuilderModifier {

	@Nonnull
	private final ClientType clientType;

	public PublicSearchModifier(@Nonnull ClientType clientType) {
		this.clientType = clientType;
	}

	@Override
	@Nonnull
	public String handle(@Nonnull String searchInput) {
		if (clientType.getType().equals("frontend")) {
			List<String> terms = Lists.newArrayList();

			// A term that starts with a quote, and every word after it up to the closing quote of
			// the phrase, is kept.
			boolean inQuote = false;
			for (String term : Splitter.on(' ').omitEmptyStrings().split(searchInput)) {
				if (inQuote || term.startsWith("\"")) { // quoted strings are kept unchanged
					terms.add(term);
				} else {
					SearchTerm searchTerm = SearchTerm.getInstance(term)
							// a search for "test" will also find "testabc" (test*)
							.withMatchBeginningCondition()
							// a search for "test" will also find "abctest" (*test)
							.withMatchEndingCondition();
					terms.add(searchTerm.asString());
				}
				// an odd number of quotes opens or closes a phrase
				if (StringUtils.countMatches(term, "\"") % 2 != 0) {
					inQuote = !inQuote;
				}
			}

			searchInput = Joiner.on(" ").skipNulls().join(terms);
		}

		return searchInput;
	}
}
