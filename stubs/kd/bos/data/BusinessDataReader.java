/*
 * Stand-in for the platform's business-data cache reader kd.bos.data.BusinessDataReader, which
 * DataCacheReader reaches by name: it reads back the entities its caller put in, by type and
 * primary key.
 */
package kd.bos.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

    /**
     * The cached entities, per entity type name and then per primary key value.
     */
    private static final Map<String, Map<Object, DynamicObject>> CACHE = new ConcurrentHashMap<>();

    private BusinessDataReader() {
    }

    public static void put(DynamicObject entity) {
        DynamicObjectType type = entity.getDynamicObjectType();
        Object pk = type.getPrimaryKey().getValue(entity);
        CACHE.computeIfAbsent(type.getName(), name -> new ConcurrentHashMap<>()).put(pk, entity);
    }

    public static void clear() {
        CACHE.clear();
    }

    /**
     * The cached entities of the type (by its name) whose primary key is one of the keys, by key;
     * keys with no cached entity are left out. Nothing stands behind this cache, so cacheFlag
     * changes nothing.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] keys, DynamicObjectType type, boolean cacheFlag) {
        Map<Object, DynamicObject> result = new HashMap<>();
        Map<Object, DynamicObject> entities = CACHE.get(type.getName());
        if (entities == null) {
            return result;
        }
        for (Object key : keys) {
            DynamicObject entity = entities.get(key);
            if (entity != null) {
                result.put(key, entity);
            }
        }
        return result;
    }
}
