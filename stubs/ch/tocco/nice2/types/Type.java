// Stand-in for the host application: a value type with the adapters registered on it.
package ch.tocco.nice2.types;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class Type<T> {
    private final String name;
    private final Class<T> javaClass;
    private final Map<Class<?>, Object> adapters = new LinkedHashMap<>();

    public Type(String name, Class<T> javaClass) {
        this.name = name;
        this.javaClass = javaClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getJavaClass() {
        return javaClass;
    }

    /** The value that the text stands for, such as a key or a field value typed by a user. */
    public T fromString(String text) {
        Object value;
        if (javaClass == String.class) {
            value = text;
        } else if (javaClass == Long.class) {
            value = Long.valueOf(text);
        } else if (javaClass == Integer.class) {
            value = Integer.valueOf(text);
        } else if (javaClass == Boolean.class) {
            value = Boolean.valueOf(text);
        } else if (javaClass == BigDecimal.class) {
            value = new BigDecimal(text);
        } else if (javaClass == Double.class) {
            value = Double.valueOf(text);
        } else if (javaClass == LocalDate.class) {
            value = LocalDate.parse(text);
        } else if (javaClass == DateTime.class) {
            value = DateTime.parse(text).withZone(DateTimeZone.UTC);
        } else {
            throw new IllegalArgumentException("No text form of type " + name);
        }
        return javaClass.cast(value);
    }

    public <A> void registerAdapter(Class<A> adapterClass, A adapter) {
        adapters.put(adapterClass, adapter);
    }

    public <A> A findAdapter(Class<A> adapterClass) {
        return adapterClass.cast(adapters.get(adapterClass));
    }

    @Override
    public String toString() {
        return name;
    }
}
