/*
 * Stand-in for the platform's kd.bos.db.DBRoute: the name of a database route.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
