/*
 * Backs the backend fulltext search UI with highlighted grid results for a search term and a
 * single best suggestion string.
 */
package ch.tocco.nice2.enterprisesearch.impl.ui;

import ch.tocco.nice2.enterprisesearch.FulltextSearchResponse;
import ch.tocco.nice2.netui.dwr.extstore.JsonReaderResponse;
import ch.tocco.nice2.persist.PersistException;

public interface BackendFulltextSearchService {

	public JsonReaderResponse<FulltextSearchResponse.Document> getGridData(String searchTerm) throws PersistException;

	public String fetchBestSuggestion(String searchTerm);

}
