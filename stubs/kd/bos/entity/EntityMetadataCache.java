/*
 * Stand-in for the platform's metadata cache kd.bos.entity.EntityMetadataCache, which
 * DataCacheReader reaches by name: it gives the entity types its caller registered by number, whole
 * or cut down to chosen properties.
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.ExtractOption;

public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static void put(String number, DynamicObjectType type) {
        TYPES.put(number, type);
    }

    public static void clear() {
        TYPES.clear();
    }

    /**
     * The type registered under that number, or null.
     */
    public static DynamicObjectType getDataEntityType(String number) {
        return TYPES.get(number);
    }

    /**
     * The registered type extracted to the given properties, or null when none is registered.
     */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> properties) {
        DynamicObjectType type = TYPES.get(number);
        if (type == null) {
            return null;
        }
        ExtractOption option = new ExtractOption();
        option.setExtractedProperties(type.getName(), new HashSet<>(properties));
        return type.Extract(option);
    }
}
