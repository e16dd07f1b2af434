// Stand-in for the host application: the per-thread context holding objects by class.
package ch.tocco.nice2.boot.executioncontext;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContext {
    private final Map<Class<?>, Object> contexts = new HashMap<>();

    public <T> T getContext(Class<T> type) {
        return type.cast(contexts.get(type));
    }

    public <T> void setContext(Class<T> type, T context) {
        contexts.put(type, type.cast(context));
    }

    public void removeContext(Class<?> type) {
        contexts.remove(type);
    }

    public static final class Current {
        private static final ThreadLocal<ExecutionContext> CURRENT = ThreadLocal.withInitial(ExecutionContext::new);

        private Current() {
        }

        public static ExecutionContext get() {
            return CURRENT.get();
        }
    }
}
