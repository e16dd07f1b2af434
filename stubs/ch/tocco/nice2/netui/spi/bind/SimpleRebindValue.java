// Stand-in for the host application: a rebind value carrying one typed value.
package ch.tocco.nice2.netui.spi.bind;

import ch.tocco.nice2.netui.bind.entity.RebindValue;
import ch.tocco.nice2.types.TypedValue;

public class SimpleRebindValue implements RebindValue {
    private final String componentId;
    private final TypedValue<?> value;

    public SimpleRebindValue(String componentId, TypedValue<?> value) {
        this.componentId = componentId;
        this.value = value;
    }

    @Override
    public String getComponentId() {
        return componentId;
    }

    @SuppressWarnings("rawtypes")
    public TypedValue getValue() {
        return value;
    }
}
