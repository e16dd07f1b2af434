// Stand-in for the host application: the entities a query or relation returned.
package ch.tocco.nice2.persist.entity;

import ch.tocco.nice2.persist.model.EntityModel;

import java.util.Iterator;
import java.util.List;

public class EntityList implements Iterable<EntityList.EntityHolder> {
    private final EntityModel model;
    private final List<Entity> entities;

    public EntityList(EntityModel model, List<Entity> entities) {
        this.model = model;
        this.entities = entities;
    }

    public EntityModel getModel() {
        return model;
    }

    public boolean isEmpty() {
        return entities.isEmpty();
    }

    public int size() {
        return entities.size();
    }

    public Entity get(int index) {
        return entities.get(index);
    }

    @Override
    public Iterator<EntityHolder> iterator() {
        return entities.stream().map(entity -> (EntityHolder) () -> entity).iterator();
    }

    public interface EntityHolder {
        Entity get();
    }
}
