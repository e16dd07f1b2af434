// Stand-in for the host application: helpers that resolve field and relation paths.
package ch.tocco.nice2.model;

import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entities;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityList;
import ch.tocco.nice2.persist.entity.Path;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.persist.model.RelationModel;

public final class EntityModelUtils {
    private EntityModelUtils() {
    }

    public static Long getVersion(Entity entity) throws PersistException {
        return entity.getModel().hasField("version") ? (Long) entity.getValue("version").getValue() : null;
    }

    /** Follows the relations of "rel.rel.field" in the model alone; the field is null when the path ends elsewhere. */
    public static DryResolveResult dryResolveRelationOrFieldPath(EntityModel model, String path) {
        Path parsed = Path.parse(path);
        EntityModel current = model;
        for (Path.Step step : parsed.stepUp().getSteps()) {
            RelationModel relation = current.getRelation(step.getIdentifier());
            if (relation == null) {
                return new DryResolveResult(null);
            }
            current = relation.getTargetEntity();
        }
        return new DryResolveResult(current.getFieldByName(parsed.getTail().getIdentifier()));
    }

    public static EntityList resolvePathToEntityList(Entity entity, String relationPath) throws PersistException {
        return Entities.resolvePath(entity, Path.parse(relationPath));
    }

    public static class DryResolveResult {
        private final FieldModel fieldModel;

        DryResolveResult(FieldModel fieldModel) {
            this.fieldModel = fieldModel;
        }

        public FieldModel getFieldModel() {
            return fieldModel;
        }
    }
}
