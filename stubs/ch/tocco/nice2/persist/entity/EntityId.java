// Stand-in for the host application: the model and key of an entity, also of a deleted one.
package ch.tocco.nice2.persist.entity;

import ch.tocco.nice2.persist.model.EntityModel;

public class EntityId {
    private final EntityModel model;
    private final PrimaryKey key;

    public EntityId(EntityModel model, PrimaryKey key) {
        this.model = model;
        this.key = key;
    }

    public EntityModel getModel() {
        return model;
    }

    public PrimaryKey getKey() {
        return key;
    }
}
