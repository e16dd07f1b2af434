/*
 * Answers backend search UI requests through FulltextIndexService. getGridData runs one
 * highlighted query capped at twenty hits and sorted by index priority, then entity type, then
 * timestamp. It then rewrites each hit's highlighting so the map keys become field labels resolved
 * through the DataModel. fetchBestSuggestion returns the first suggestion, or an empty string when
 * there is none.
 */
package ch.tocco.nice2.enterprisesearch.impl.ui;

import ch.tocco.nice2.enterprisesearch.FulltextIndexService;
import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.FulltextSearchResponse;
import ch.tocco.nice2.model.EntityModelUtils;
import ch.tocco.nice2.model.NiceFieldModel;
import ch.tocco.nice2.netui.dwr.extstore.JsonReaderResponse;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.model.DataModel;
import ch.tocco.nice2.persist.model.EntityModel;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BackendFulltextSearchServiceImpl implements BackendFulltextSearchService {
	private final FulltextIndexService fulltextIndexService;
	private final DataModel dataModel;

	public BackendFulltextSearchServiceImpl(FulltextIndexService fulltextIndexService, DataModel dataModel) {
		this.fulltextIndexService = fulltextIndexService;
		this.dataModel = dataModel;
	}

	@Override
	public JsonReaderResponse<FulltextSearchResponse.Document> getGridData(String searchTerm) throws PersistException {
		FulltextSearchResponse response = fulltextIndexService.query(
				new FulltextSearchQuery(searchTerm).includeHighlighting(true)
						.addSorting(new FulltextSearchQuery.Sort("index_priority", FulltextSearchQuery.Sort.ORDER.DESC))
						.addSorting(new FulltextSearchQuery.Sort("entity_type", FulltextSearchQuery.Sort.ORDER.ASC))
						.addSorting(new FulltextSearchQuery.Sort("timestamp", FulltextSearchQuery.Sort.ORDER.DESC))
						.withLimit(20));

		// Lists.newArrayList copies only the list, not the Document objects, so setHighlighting
		// below changes the response's documents in place.
		ArrayList<FulltextSearchResponse.Document> documents = Lists.newArrayList(response.getResults());

		for (FulltextSearchResponse.Document document : documents) {
			Map<String, List<String>> highlighting = document.getHighlighting();
			Map<String, List<String>> localizedHighlighting = Maps.newHashMap();

			// The entity model is looked up for each document, because each hit can belong to a
			// different entity type.
			EntityModel entityModel = dataModel.requireEntityModel(document.getEntityType());

			for (Map.Entry<String, List<String>> stringListEntry : highlighting.entrySet()) {
				String key = stringListEntry.getKey();
				EntityModelUtils.DryResolveResult dryResolveResult = EntityModelUtils.dryResolveRelationOrFieldPath(entityModel, key);

				// A key for which dryResolveRelationOrFieldPath yields no field model keeps the
				// empty label. Because labels become map keys, such keys, and fields that share a
				// label, collapse into one entry, and the last one put wins.
				String label = "";
				if (dryResolveResult.getFieldModel() != null) {
					NiceFieldModel fieldModel = (NiceFieldModel) dryResolveResult.getFieldModel();
					label = fieldModel.getLabel().evaluate();
				}

				localizedHighlighting.put(label, stringListEntry.getValue());
			}

			document.setHighlighting(localizedHighlighting);
		}

		return new JsonReaderResponse<>(documents);
	}

	@Override
	public String fetchBestSuggestion(String searchTerm) {
		List<String> list = fulltextIndexService.fetchSuggestions(searchTerm);
		// For an empty suggestion list this returns "" instead of null.
		return Iterables.getFirst(list, "");
	}
}
