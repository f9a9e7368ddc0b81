/*
 * Stand-in for the platform's kd.bos.context.CustomRouteMap: database route keys registered per
 * entity name.
 */
package kd.bos.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CustomRouteMap {

    private static final Map<String, String> ROUTES = new ConcurrentHashMap<>();

    private CustomRouteMap() {
    }

    public static void put(String entityName, String routeKey) {
        ROUTES.put(entityName, routeKey);
    }

    public static String getDBRouteKey(String entityName) {
        return entityName == null ? null : ROUTES.get(entityName);
    }
}
