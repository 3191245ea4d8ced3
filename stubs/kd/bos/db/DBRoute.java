// Stand-in for the host platform's database route: names one in-memory H2 database.
package kd.bos.db;

public class DBRoute {

    final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
