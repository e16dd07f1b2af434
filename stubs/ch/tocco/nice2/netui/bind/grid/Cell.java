// Stand-in for the host application: a grid cell holding its values.
package ch.tocco.nice2.netui.bind.grid;

import java.util.ArrayList;
import java.util.List;

public class Cell {
    private final List<CellValue> values = new ArrayList<>();

    public void addValue(CellValue value) {
        values.add(value);
    }

    public List<CellValue> getValues() {
        return values;
    }
}
