// Stand-in for the host application: a value together with its type.
package ch.tocco.nice2.types;

public class TypedValue<T> {
    private final Type<T> type;
    private final T value;

    public TypedValue(Type<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public Type<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }
}
