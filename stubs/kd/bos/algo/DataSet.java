// Stand-in of the hosting platform: the rows of a query or SQL select, read once they are all fetched.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            this.rows.add(new Row(row));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
