/*
 * Checks that DataCacheReader reads entities from BusinessDataReader by primary key, types and
 * cut-down types from EntityMetadataCache, and app numbers from MetadataDao. material() fills
 * these static caches, and clear() empties them after each test so no test sees another's data.
 */
package kd.bos.dataentity.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;

class DataCacheReaderTest {

    /**
     * JUnit makes a new instance per test, so each test starts with a type that has no properties.
     */
    private final DynamicObjectType type = new DynamicObjectType("bd_material");

    private DynamicObject material(long id, String number) {
        // Properties are registered, and the type put in the metadata cache, only on the first
        // call.
        if (type.getProperties().isEmpty()) {
            DynamicSimpleProperty pk = new DynamicSimpleProperty("id", Long.class, 0L);
            // A primary key is needed because BusinessDataReader.put files the entity under its
            // key value.
            pk.setPrimaryKey(true);
            type.registerSimpleProperty(pk);
            type.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
            type.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
            EntityMetadataCache.put("bd_material", type);
        }
        DynamicObject o = new DynamicObject(type);
        o.set("id", id);
        o.set("number", number);
        BusinessDataReader.put(o);
        return o;
    }

    @AfterEach
    void clear() {
        BusinessDataReader.clear();
        EntityMetadataCache.clear();
        MetadataDao.clear();
    }

    @Test
    void readsCacheMetadataAndAppNumber() {
        DynamicObject m1 = material(1L, "M-1");
        material(2L, "M-2");
        MetadataDao.putAppNumber("bd_material", "bd");
        DataCacheReader reader = DataCacheReader.get();

        Map<Object, DynamicObject> found = reader.loadFromCache(new Object[] {1L, 2L}, type, true);
        assertEquals(2, found.size());
        // The cache is expected to return the very instance that was put, not a copy.
        assertSame(m1, found.get(1L));
        assertEquals("M-2", found.get(2L).get("number"));
        assertSame(type, reader.getDataEntityType("bd_material"));
        assertEquals("bd", reader.getAppid("bd_material"));
        assertNotNull(reader.getSubDataEntityType("bd_material", Arrays.asList("id")));
    }

    @Test
    void subTypeAndMissingKeys() {
        material(1L, "M-1");
        DataCacheReader reader = DataCacheReader.get();

        // Key 9 has no cached entity and is left out of the result instead of mapping to null.
        assertEquals(Arrays.asList(1L), new ArrayList<>(
                reader.loadFromCache(new Object[] {1L, 9L}, type, false).keySet()));

        DynamicObjectType sub = reader.getSubDataEntityType("bd_material", Arrays.asList("id", "name"));
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : sub.getProperties()) {
            names.add(p.getName());
        }
        assertEquals(Arrays.asList("id", "name"), names);
        // Extracting the sub type leaves the registered type with all three of its properties.
        assertEquals(3, type.getProperties().size());
        // The sub type can build rows of its own that hold the extracted properties.
        DynamicObject row = new DynamicObject(sub);
        row.set("name", "bolt");
        assertEquals("bolt", row.get("name"));
    }
}
