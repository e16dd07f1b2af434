// Stand-in for the host application: a query over the entities of one model; it loads the rows
// and keeps those where the compiled condition holds.
package ch.tocco.nice2.persist.qb2;

import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityList;
import ch.tocco.nice2.persist.entity.EntityManager;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.query.QueryCompiler;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final Context context;
    private final EntityModel model;
    private final Node condition;

    /** A null condition keeps every row. */
    public Query(Context context, EntityModel model, Node condition) {
        this.context = context;
        this.model = model;
        this.condition = condition;
    }

    public EntityList execute() throws PersistException {
        List<Entity> kept = new ArrayList<>();
        for (Entity entity : new EntityManager(context, model).select(null, null)) {
            if (condition == null || QueryCompiler.holds(condition, entity)) {
                kept.add(entity);
            }
        }
        return new EntityList(model, kept);
    }
}
