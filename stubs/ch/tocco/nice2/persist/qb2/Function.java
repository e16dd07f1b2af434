// Stand-in for the host application: a call of a query function, such as fulltext('term').
package ch.tocco.nice2.persist.qb2;

import ch.tocco.nice2.conditionals.tree.FuncallNode;
import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.types.TypeManager;

import java.util.List;

public class Function implements Condition {
    private final String name;
    private List<Literal> arguments = List.of();

    Function(String name) {
        this.name = name;
    }

    public Function arguments(Literal... arguments) {
        this.arguments = List.of(arguments);
        return this;
    }

    @Override
    public Node create(TypeManager typeManager, EntityModel model) {
        FuncallNode funcall = Node.funcall(name);
        arguments.forEach(argument -> funcall.add(argument.create(typeManager)));
        return funcall;
    }
}
