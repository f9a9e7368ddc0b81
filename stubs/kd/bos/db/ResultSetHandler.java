/*
 * Stand-in for the platform's kd.bos.db result-set handler: turns a query's rows into a value.
 */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
