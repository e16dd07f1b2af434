// Stand-in for the host application: the key values of an entity.
package ch.tocco.nice2.persist.entity;

import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;

import java.util.List;
import java.util.stream.Collectors;

public class PrimaryKey {
    private final List<Object> values;

    PrimaryKey(List<Object> values) {
        this.values = values;
    }

    /** The key of a single-key model, the value converted from its text to the key field's type. */
    public static PrimaryKey createPrimary(EntityModel model, Object value) {
        FieldModel key = model.getKeys().get(0);
        return new PrimaryKey(List.of(key.getType().fromString(String.valueOf(value))));
    }

    public Object getValue(int index) {
        return values.get(index);
    }

    public String stringify() {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrimaryKey && values.equals(((PrimaryKey) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return stringify();
    }
}
