// Stand-in for the host application: a grid row with named cells.
package ch.tocco.nice2.netui.bind.grid;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final String id;
    private final Map<String, Cell> cells = new LinkedHashMap<>();

    public Row(String id, String display) {
        this.id = id;
    }

    public void addCell(String name, Cell cell) {
        cells.put(name, cell);
    }

    public String getId() {
        return id;
    }

    public Map<String, Cell> getCells() {
        return cells;
    }
}
