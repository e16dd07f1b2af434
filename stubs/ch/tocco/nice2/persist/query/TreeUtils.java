// Stand-in for the host application: helpers that build condition trees.
package ch.tocco.nice2.persist.query;

import ch.tocco.nice2.conditionals.tree.FuncallNode;
import ch.tocco.nice2.conditionals.tree.LogicalNode;
import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.conditionals.tree.PathNode;
import ch.tocco.nice2.persist.entity.PrimaryKey;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;

import java.util.List;

public final class TreeUtils {
    private TreeUtils() {
    }

    /** Adds "every key field below the path equals its key value" to the logical node. */
    public static void addPrimaryKeyEquation(LogicalNode logical, PathNode pathNode, EntityModel model, PrimaryKey key) {
        LogicalNode and = Node.and();
        List<? extends FieldModel> keys = model.getKeys();
        for (int i = 0; i < keys.size(); i++) {
            PathNode path = pathNode.copy();
            path.add(Node.identifier(keys.get(i).getName()));
            FuncallNode equation = Node.funcall("eq");
            equation.add(path);
            equation.add(Node.literal(keys.get(i).getType(), key.getValue(i)));
            and.add(equation);
        }
        logical.add(and);
    }
}
