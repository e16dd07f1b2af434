// Stand-in for the host application: helpers that follow relation paths from an entity.
package ch.tocco.nice2.persist.entity;

import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.model.RelationModel;
import ch.tocco.nice2.persist.qb2.QueryBuilderFactory;

import java.util.ArrayList;
import java.util.List;

public final class Entities {
    private Entities() {
    }

    public static EntityList resolvePathToEntityListWithoutLastStep(Entity entity, Path path, QueryBuilderFactory queryBuilderFactory) throws PersistException {
        return resolvePath(entity, path.stepUp());
    }

    /** The entities reached by following every step of the path as a relation. */
    public static EntityList resolvePath(Entity entity, Path relationPath) throws PersistException {
        EntityList current = new EntityList(entity.getModel(), List.of(entity));
        for (Path.Step step : relationPath.getSteps()) {
            List<Entity> next = new ArrayList<>();
            for (EntityList.EntityHolder holder : current) {
                holder.get().getRelatedEntities(step.getIdentifier()).forEach(h -> next.add(h.get()));
            }
            RelationModel relation = current.getModel().getRelation(step.getIdentifier());
            if (relation == null) {
                throw new PersistException("No relation " + current.getModel().getName() + "." + step.getIdentifier());
            }
            current = new EntityList(relation.getTargetEntity(), next);
        }
        return current;
    }
}
