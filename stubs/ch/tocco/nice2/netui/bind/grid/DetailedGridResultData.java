// Stand-in for the host application: a page of grid rows sent to the client.
package ch.tocco.nice2.netui.bind.grid;

import java.util.ArrayList;
import java.util.List;

public class DetailedGridResultData {
    private final List<Row> rows = new ArrayList<>();
    private int totalRows;

    public DetailedGridResultData(int totalRows) {
        this.totalRows = totalRows;
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public int getSendingRows() {
        return rows.size();
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public List<Row> getRows() {
        return rows;
    }
}
