// Stand-in for the host application: the records answered to a client-side data store.
package ch.tocco.nice2.netui.dwr.extstore;

import java.util.List;

public class JsonReaderResponse<T> {
    private final List<T> records;

    public JsonReaderResponse(List<T> records) {
        this.records = records;
    }

    public List<T> getRecords() {
        return records;
    }
}
