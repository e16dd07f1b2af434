// Stand-in for the host application: builds a query of one entity model from AND-ed conditions.
package ch.tocco.nice2.persist.qb2;

import ch.tocco.nice2.conditionals.tree.LogicalNode;
import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.query.QueryCompiler;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder {
    private final String entityName;
    private final QueryCompiler compiler;
    private final List<Condition> conditions = new ArrayList<>();

    QueryBuilder(String entityName, QueryCompiler compiler) {
        this.entityName = entityName;
        this.compiler = compiler;
    }

    public QueryBuilder where(Condition condition) {
        conditions.add(condition);
        return this;
    }

    public Query build(Context context) throws PersistException {
        EntityModel model = context.getEntityManager(entityName).getModel();
        LogicalNode and = Node.and();
        conditions.forEach(condition -> and.add(condition.create(compiler.getTypeManager(), model)));
        return new Query(context, model, compiler.compile(and, model));
    }
}
