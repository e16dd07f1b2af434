// Stand-in for the host application: a constant argument of a query function.
package ch.tocco.nice2.persist.qb2;

import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.types.Type;
import ch.tocco.nice2.types.TypeManager;

public final class Literal {
    private final Object value;

    private Literal(Object value) {
        this.value = value;
    }

    /** The flag of the host (whether the value may be a parameter) does not matter here. */
    public static Literal from(Object value, boolean parameter) {
        return new Literal(value);
    }

    Node create(TypeManager typeManager) {
        for (Type<?> type : typeManager.getTypes()) {
            if (type.getJavaClass().isInstance(value)) {
                return Node.literal(type, value);
            }
        }
        throw new IllegalArgumentException("No type for " + value);
    }
}
