/*
 * Stand-in for the platform's metadata store kd.bos.metadata.dao.MetadataDao, which DataCacheReader
 * reaches by name: it gives the application number its caller registered for an entity.
 */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataDao {

    private static final Map<String, String> APP_NUMBERS = new ConcurrentHashMap<>();

    private MetadataDao() {
    }

    public static void putAppNumber(String entityNumber, String appNumber) {
        APP_NUMBERS.put(entityNumber, appNumber);
    }

    public static void clear() {
        APP_NUMBERS.clear();
    }

    /**
     * The application number registered for that entity, or null.
     */
    public static String getAppNumberByEntityNumber(String entityNumber) {
        return APP_NUMBERS.get(entityNumber);
    }
}
