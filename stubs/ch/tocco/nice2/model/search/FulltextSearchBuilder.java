// Stand-in for the host application: builds the condition of a search input over an entity model.
package ch.tocco.nice2.model.search;

import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.persist.qb2.Condition;

import com.google.common.base.Optional;

import java.util.Map;

public interface FulltextSearchBuilder {
    enum SearchScope {
        DEFAULT
    }

    Optional<Condition> build(EntityModel rootModel, String searchInput, EntityModel targetModel, SearchScope searchScope);

    Optional<Condition> build(EntityModel rootModel, String searchInput, EntityModel targetModel, SearchScope searchScope, String fieldPrefix);

    Optional<Condition> build(EntityModel queryEntityModel, String searchInput, Map<String, FieldModel> queryFields);

    Optional<Condition> build(EntityModel queryEntityModel, String searchInput, Map<String, FieldModel> queryFields, EntityModel entityModel);

    Optional<Condition> build(EntityModel queryEntityModel, String searchInput, String fieldPath, FieldModel fieldModel);

    Optional<Condition> build(EntityModel queryEntityModel, SearchScope searchScope, String searchInput, String fieldPath, FieldModel fieldModel, EntityModel entityModel);
}
