// Stand-in for the host application: an entity type, stored in one table.
package ch.tocco.nice2.persist.model;

import java.util.Collection;
import java.util.List;

public interface EntityModel {
    String getName();

    /** The table. */
    String getTarget();

    List<? extends FieldModel> getKeys();

    Collection<? extends FieldModel> getFields();

    boolean hasField(String name);

    FieldModel getFieldByName(String name);

    boolean hasRelation(String name);

    RelationModel getRelation(String name);

    Collection<RelationModel> getRelations();
}
