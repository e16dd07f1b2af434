// Stand-in for the host application: a position in a condition tree, with its parents.
package ch.tocco.nice2.conditionals.tree.processing;

import ch.tocco.nice2.conditionals.tree.Node;

public class Cursor {
    private final Node node;
    private final Cursor parent;

    public Cursor(Node node, Cursor parent) {
        this.node = node;
        this.parent = parent;
    }

    public Node node() {
        return node;
    }

    /** Null at the root. */
    public Cursor parent() {
        return parent;
    }
}
