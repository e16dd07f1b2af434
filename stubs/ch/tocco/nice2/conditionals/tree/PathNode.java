// Stand-in for the host application: a path of relation and field names; its children are
// identifiers.
package ch.tocco.nice2.conditionals.tree;

import java.util.stream.Collectors;

public class PathNode extends Node {
    PathNode() {
    }

    public static PathNode of(String dottedPath) {
        PathNode path = new PathNode();
        for (String step : dottedPath.split("\\.")) {
            path.add(new IdentifierNode(step));
        }
        return path;
    }

    public PathNode copy() {
        PathNode copy = new PathNode();
        children.forEach(copy::add);
        copyAnnotations(copy);
        return copy;
    }

    @Override
    public String toString() {
        return children.stream().map(Node::toString).collect(Collectors.joining("."));
    }
}
