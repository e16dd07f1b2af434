// Stand-in for the host application: an entity that delegates to another one.
package ch.tocco.nice2.persist.entity.entitywrappers;

import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityList;
import ch.tocco.nice2.persist.entity.PrimaryKey;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.TypedValue;

public abstract class AbstractEntityWrapper implements Entity {
    protected final Entity entity;

    protected AbstractEntityWrapper(Entity entity) {
        this.entity = entity;
    }

    @Override
    public EntityModel getModel() {
        return entity.getModel();
    }

    @Override
    public PrimaryKey requireKey() {
        return entity.requireKey();
    }

    @Override
    public TypedValue<?> getValue(FieldModel field) throws PersistException {
        return entity.getValue(field);
    }

    @Override
    public TypedValue<?> getValue(String fieldName) throws PersistException {
        return entity.getValue(fieldName);
    }

    @Override
    public String getString(String fieldName) throws PersistException {
        return entity.getString(fieldName);
    }

    @Override
    public Entity getRelatedEntityOrNull(String relationName) throws PersistException {
        return entity.getRelatedEntityOrNull(relationName);
    }

    @Override
    public EntityList getRelatedEntities(String relationName) throws PersistException {
        return entity.getRelatedEntities(relationName);
    }
}
