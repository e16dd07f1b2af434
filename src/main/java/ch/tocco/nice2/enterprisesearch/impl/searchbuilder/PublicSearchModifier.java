package ch.tocco.nice2.enterprisesearch.impl.searchbuilder;

import ch.tocco.nice2.netui.client.ClientType;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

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

			// Only a term that starts with a quote is kept; the words after it inside a quoted
			// phrase are still expanded.
			for (String term : Splitter.on(' ').omitEmptyStrings().split(searchInput)) {
				if (term.startsWith("\"")) { // quoted strings are kept unchanged
					terms.add(term);
				} else {
					SearchTerm searchTerm = SearchTerm.getInstance(term)
							// a search for "test" will also find "testabc" (test*)
							.withMatchBeginningCondition()
							// a search for "test" will also find "abctest" (*test)
							.withMatchEndingCondition();
					terms.add(searchTerm.asString());
				}
			}

			searchInput = Joiner.on(" ").skipNulls().join(terms);
		}

		return searchInput;
	}
}
