// Stand-in for the host application: an entity loaded from its table row, values by column.
package ch.tocco.nice2.persist.entity;

import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.persist.model.RelationModel;
import ch.tocco.nice2.types.Type;
import ch.tocco.nice2.types.TypedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityImpl implements Entity {
    private final EntityManager manager;
    private final Map<String, Object> values;

    EntityImpl(EntityManager manager, Map<String, Object> values) {
        this.manager = manager;
        this.values = values;
    }

    @Override
    public EntityModel getModel() {
        return manager.getModel();
    }

    @Override
    public PrimaryKey requireKey() {
        List<Object> key = new ArrayList<>();
        for (FieldModel field : getModel().getKeys()) {
            key.add(values.get(field.getTarget()));
        }
        return new PrimaryKey(key);
    }

    @Override
    public TypedValue<?> getValue(FieldModel field) {
        return typed(field.getType(), values.get(field.getTarget()));
    }

    private static <T> TypedValue<T> typed(Type<T> type, Object value) {
        return new TypedValue<>(type, type.getJavaClass().cast(value));
    }

    @Override
    public TypedValue<?> getValue(String fieldName) throws PersistException {
        FieldModel field = getModel().getFieldByName(fieldName);
        if (field == null) {
            throw new PersistException("No field " + getModel().getName() + "." + fieldName);
        }
        return getValue(field);
    }

    @Override
    public String getString(String fieldName) throws PersistException {
        return (String) getValue(fieldName).getValue();
    }

    @Override
    public Entity getRelatedEntityOrNull(String relationName) throws PersistException {
        EntityList related = getRelatedEntities(relationName);
        return related.isEmpty() ? null : related.get(0);
    }

    @Override
    public EntityList getRelatedEntities(String relationName) throws PersistException {
        RelationModel relation = getModel().getRelation(relationName);
        if (relation == null) {
            throw new PersistException("No relation " + getModel().getName() + "." + relationName);
        }
        EntityManager target = manager.getContext().getEntityManager(relation.getTargetEntity().getName());
        Object value = relation.isToMany() ? requireKey().getValue(0) : values.get(relation.getColumn());
        String column = relation.isToMany() ? relation.getColumn() : relation.getTargetEntity().getKeys().get(0).getTarget();
        return new EntityList(target.getModel(), value == null ? List.of() : target.select(column, value));
    }

    @Override
    public String toString() {
        return getModel().getName() + values;
    }
}
