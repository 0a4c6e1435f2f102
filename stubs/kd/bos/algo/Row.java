// Stand-in of the hosting platform: a row of a DataSet (a query's selected columns, or a SQL result row;
// column names match ignoring case).
package kd.bos.algo;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.host.Values;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String name) {
        Long v = getLong(name);
        return v == null ? null : v.intValue();
    }

    public Boolean getBoolean(String name) {
        return Values.toBoolean(values.get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(values.get(name));
    }
}
