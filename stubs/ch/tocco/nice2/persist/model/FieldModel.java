// Stand-in for the host application: a field of an entity model, stored in a column.
package ch.tocco.nice2.persist.model;

import ch.tocco.nice2.types.Type;

public interface FieldModel {
    String getName();

    /** The column. */
    String getTarget();

    Type<?> getType();

    boolean isVirtual();
}
