package ch.tocco.nice2.enterprisesearch.impl.searchbuilder;

import javax.annotation.Nonnull;

/**
 * Rewrites a raw search string before it goes into a fulltext condition.
 */
public interface FulltextSearchBuilderModifier {

	/**
	 * Method which modifies a given search string and returns it.
	 * @param searchInput Search string that goes in.
	 * @return Modified search string that comes out.
	 */
	@Nonnull
	String handle(@Nonnull String searchInput);
}
