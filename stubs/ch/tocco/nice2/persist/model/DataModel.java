// Stand-in for the host application: all entity models by name.
package ch.tocco.nice2.persist.model;

import ch.tocco.nice2.persist.PersistException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataModel {
    private final Map<String, EntityModel> models = new LinkedHashMap<>();

    public <M extends EntityModel> M add(M model) {
        models.put(model.getName(), model);
        return model;
    }

    public Collection<EntityModel> getEntityModels() {
        return models.values();
    }

    public EntityModel getEntityModel(String name) {
        return models.get(name);
    }

    public EntityModel requireEntityModel(String name) throws PersistException {
        EntityModel model = models.get(name);
        if (model == null) {
            throw new PersistException("No entity model: " + name);
        }
        return model;
    }
}
