// Stand-in for the host application: the fulltext part of an entity's search configuration.
package ch.tocco.nice2.model.search;

public class FulltextSearchModel {
    private final SearchFieldsModel searchFieldsModel;

    public FulltextSearchModel(SearchFieldsModel searchFieldsModel) {
        this.searchFieldsModel = searchFieldsModel;
    }

    /** Null when the entity configures no search fields. */
    public SearchFieldsModel getSearchFieldsModel() {
        return searchFieldsModel;
    }
}
