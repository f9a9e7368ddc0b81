/*
 * Stand-in for the platform's kd.bos.db.DB: runs SQL through JDBC, the values bound as
 * parameters. The JDBC URL is the system property kd.bos.db.url; by default an embedded in-memory
 * H2 database, created with the schema in db/schema.sql on the classpath. Every route goes to
 * that one database.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

public final class DB {

    public static final String URL_PROPERTY = "kd.bos.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/schema.sql'";

    private static final AtomicLong LAST_ID = new AtomicLong();

    private DB() {
    }

    private static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL));
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException("query failed: " + sql, e);
        }
    }

    /**
     * Runs an insert, update or delete and gives the rows it changed.
     */
    public static int update(DBRoute route, String sql, Object... params) {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("update failed: " + sql, e);
        }
    }

    /**
     * A unique id, larger than every one given before: the current time in milliseconds shifted
     * left by 12 bits, or the last id plus one.
     */
    public static long genGlobalLongId() {
        return LAST_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() << 12));
    }
}
