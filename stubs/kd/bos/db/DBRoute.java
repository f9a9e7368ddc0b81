/*
 * Stand-in for the platform's kd.bos.db.DBRoute: a database route; this stand-in has one database, so one route.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute();

    private DBRoute() {
    }
}
