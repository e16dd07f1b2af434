// Stand-in for the host application: a query condition, turned into a condition tree for a model.
package ch.tocco.nice2.persist.qb2;

import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.types.TypeManager;

public interface Condition {
    Node create(TypeManager typeManager, EntityModel model);
}
