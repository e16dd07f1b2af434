// Stand-in for the host application: the registry of value types by name.
package ch.tocco.nice2.types;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class TypeManager {
    private final Map<String, Type<?>> types = new LinkedHashMap<>();

    public <T> Type<T> register(String name, Class<T> javaClass) {
        Type<T> type = new Type<>(name, javaClass);
        types.put(name, type);
        return type;
    }

    public Type<?> getType(String name) {
        Type<?> type = types.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown type: " + name);
        }
        return type;
    }

    public Collection<Type<?>> getTypes() {
        return types.values();
    }

    @SuppressWarnings("unchecked")
    public Type<Boolean> getBooleanType() {
        return (Type<Boolean>) getType("boolean");
    }
}
