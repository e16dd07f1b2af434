// Stand-in for the host application: conditions on the content tree.
package ch.tocco.nice2.dms.tree;

import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.qb2.Condition;
import ch.tocco.nice2.persist.qb2.Conditions;

public class ChildOfConditionService {

    /** The entities of the model below the node. */
    public Condition buildChildOfCondition(ContentTreeNode node, EntityModel model) {
        return Conditions.field(ContentTreeService.PATH_FIELD).startsWith(node.getPath() + "/");
    }
}
