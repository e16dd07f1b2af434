// Stand-in for the host application: the search configuration of an entity model.
package ch.tocco.nice2.model.search;

public class EntitySearchModel {
    private final FulltextSearchModel fulltextSearchModel;

    public EntitySearchModel(FulltextSearchModel fulltextSearchModel) {
        this.fulltextSearchModel = fulltextSearchModel;
    }

    public FulltextSearchModel getFulltextSearchModel() {
        return fulltextSearchModel;
    }
}
