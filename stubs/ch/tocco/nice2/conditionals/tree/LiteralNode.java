// Stand-in for the host application: a typed constant.
package ch.tocco.nice2.conditionals.tree;

import ch.tocco.nice2.types.Type;

public class LiteralNode extends Node {
    private final Type<?> type;
    private final Object value;

    LiteralNode(Type<?> type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Type<?> getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "'" + value + "'";
    }
}
