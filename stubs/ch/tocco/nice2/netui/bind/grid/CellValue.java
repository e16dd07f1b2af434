// Stand-in for the host application: one value of a grid cell with its client type (e.g. "string", "html").
package ch.tocco.nice2.netui.bind.grid;

public class CellValue {
    private final Object value;
    private final String type;

    public CellValue(Object value, String type) {
        this.value = value;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
