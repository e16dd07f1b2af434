// Stand-in for the host application: a stored entity.
package ch.tocco.nice2.persist.entity;

import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.TypedValue;

public interface Entity {
    EntityModel getModel();

    PrimaryKey requireKey();

    TypedValue<?> getValue(FieldModel field) throws PersistException;

    TypedValue<?> getValue(String fieldName) throws PersistException;

    String getString(String fieldName) throws PersistException;

    /** The target of a to-one relation, null when the relation is empty. */
    Entity getRelatedEntityOrNull(String relationName) throws PersistException;

    /** The targets of a to-one or to-many relation. */
    EntityList getRelatedEntities(String relationName) throws PersistException;
}
