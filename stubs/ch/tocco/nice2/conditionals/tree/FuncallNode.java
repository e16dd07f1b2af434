// Stand-in for the host application: a function call; its children are the arguments.
package ch.tocco.nice2.conditionals.tree;

import java.util.Iterator;

public class FuncallNode extends Node implements Iterable<Node> {
    private final IdentifierNode name;

    FuncallNode(Object keyword) {
        name = new IdentifierNode(keyword);
    }

    public IdentifierNode getPath() {
        return name;
    }

    public Node get(int index) {
        return children.get(index);
    }

    @Override
    public Iterator<Node> iterator() {
        return children.iterator();
    }

    @Override
    public String toString() {
        return name + children.toString().replace('[', '(').replace(']', ')');
    }
}
