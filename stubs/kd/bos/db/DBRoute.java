// Stand-in of the hosting platform: names the database a SQL statement runs on; here there is one (H2).
package kd.bos.db;

public class DBRoute {
    public DBRoute(String name) {
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
