// Stand-in of the hosting platform: raw SQL on the in-memory H2 database created with the app's DDL
// (kd.bos.host.Store.sql()).
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;

public class DB {
    /**
     * Unlike the platform, which runs the SQL on the database the route names, this stub ignores
     * the route and always uses the one H2 store.
     */
    public static void execute(DBRoute route, String sql) {
        try (Statement st = Store.sql().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Statement st = Store.sql().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new DataSet(rows);
    }
}
