// Stand-in of the hosting platform: flat rows of selected paths from the store (kd.bos.host.Query):
// as DynamicObjects keyed by column (a ref column holds the id) or as a DataSet.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/**
 * Wraps the column maps from Query.rows, either as rows of a type built from the select fields or
 * as a DataSet; exists and queryOne apply the same filters through Query.
 */
public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = Query.rowType(entity, selectFields);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : Query.rows(entity, selectFields, filters, orderBy, -1)) {
            DynamicObject row = new DynamicObject(rowType);
            row.getValues().putAll(values);
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new DataSet(Query.rows(entity, selectFields, filters, orderBy, top));
    }
}
