// Stand-in for the host application: an AND or OR of its children.
package ch.tocco.nice2.conditionals.tree;

public class LogicalNode extends Node {
    private final boolean and;

    LogicalNode(boolean and) {
        this.and = and;
    }

    public boolean isAnd() {
        return and;
    }

    @Override
    public String toString() {
        return (and ? "and" : "or") + children.toString().replace('[', '(').replace(']', ')');
    }
}
