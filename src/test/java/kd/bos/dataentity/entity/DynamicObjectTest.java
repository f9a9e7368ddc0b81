/*
 * Checks a dynamic object's reads and writes with their type conversions, property paths, storage
 * of default values, independence of cloned storages, change tracking, refusal of abstract types,
 * and the equivalence of its two storages. The type adds simple properties, with and without
 * defaults, and one read-only property to the order type built by DynamicObjectTypeTest. The
 * system property named by PACKED makes new objects use the packed LongDataStorage, and readBack
 * sets and restores it around each run.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.exception.*;
import kd.bos.dataentity.metadata.*;
import kd.bos.dataentity.metadata.dynamicobject.*;

class DynamicObjectTest {

    private static final String PACKED = "dynamicobject.longdatastorage";

    private static DynamicObjectType type() {
        DynamicObjectType t = DynamicObjectTypeTest.order(new DynamicObjectType("order"));
        t.registerSimpleProperty(new DynamicSimpleProperty("qty", Integer.class, 1));
        t.registerSimpleProperty(new DynamicSimpleProperty("cnt", Integer.class, null));
        t.registerSimpleProperty(new DynamicSimpleProperty("on", Boolean.class, null));
        t.registerSimpleProperty(new DynamicSimpleProperty("at", Date.class, null));
        t.registerSimpleProperty(new DynamicSimpleProperty("amt", BigDecimal.class, null));
        // A read-only property with default "r"; writes to it are refused.
        t.registerProperty("ro", String.class, "r", true);
        return t;
    }

    @Test
    void readsAndWritesValues() {
        DynamicObjectType t = type();
        DynamicObject o = (DynamicObject) t.createInstance();
        // Unset values read as defaults: qty as its declared 1, a null-default BigDecimal as zero
        // and a null-default Boolean as false.
        assertEquals(1, o.getInt("qty"));
        assertEquals(BigDecimal.ZERO, o.getBigDecimal("amt"));
        assertFalse(o.getBoolean("on"));
        o.set("id", 7L);
        o.set(1, "bill");
        // Writes by name, by index and by property all reach the same storage. The String "12" is
        // converted to the Integer property's type.
        o.set(t.getProperty("cnt"), "12");
        o.set("on", true);
        o.set("amt", "2.50");
        DynamicObject c = new DynamicObject(new DynamicObjectType("customer"));
        o.set("customer", c);
        assertEquals(7L, o.get(0));
        // Reads convert too: the Long id 7 reads as a Date of 7 ms, the Integer 12 as a long and
        // as the String "12", and true as the int 1.
        assertEquals(new Date(7), o.getDate("id"));
        assertEquals("bill", o.getString("name"));
        assertEquals("bill", o.getLocaleString("name").getItem("GLang"));
        assertEquals(12L, o.getLong("cnt"));
        assertEquals("12", o.getString("cnt"));
        assertEquals(1, o.getInt("on"));
        assertEquals(new BigDecimal("2.50"), o.getBigDecimal("amt"));
        assertSame(c, o.getDynamicObject("customer"));
        assertSame(o.getDynamicObjectCollection("entries"), o.get(3));
        // Writing the read-only property throws and leaves its default in place.
        assertThrows(OrmException.class, () -> o.set("ro", "x"));
        assertEquals("r", o.get("ro"));
        // A property registered after the object exists can be read on it; its null default reads
        // as 0.0 for the primitive double.
        t.registerProperty("d", double.class, null, false);
        assertEquals(0.0, o.get("d"));
    }

    @Test
    void pathsReachEntryRowsAndUnknownNamesAreReported() {
        DynamicObject o = new DynamicObject(type());
        DynamicObject row = o.getDynamicObjectCollection("entries").addNew();
        row.set("qty", 3);
        // A path made of the collection name, row index and property name reaches into entry row
        // 0, for reads and for writes.
        assertEquals(3, o.get("entries[0].qty"));
        o.set("entries[0].qty", 4);
        assertEquals(4, row.getInt("qty"));
        assertTrue(assertThrows(ORMDesignException.class, () -> o.get("nope")).getMessage().contains("nope"));
        // For an unknown name on a row, the message names the parent type, the row's type and the
        // property.
        String msg = assertThrows(ORMDesignException.class, () -> row.set("nope", 1)).getMessage();
        assertTrue(msg.contains("order") && msg.contains("entry") && msg.contains("nope"));
    }

    @Test
    void writesConvertAndDefaultsAreNotStored() {
        DynamicObjectType t = type();
        DynamicObject o = new DynamicObject(t);
        // The int 1000 is stored as Date(1000). A blank string then clears the stored value
        // instead of storing anything.
        o.set("at", 1000);
        assertEquals(new Date(1000), o.getDate("at"));
        o.set("at", " ");
        assertNull(o.getDataStorage().getLocalValue(t.getProperty("at")));
        o.set("amt", " ");
        assertEquals(BigDecimal.ZERO, t.getProperty("amt").getValue(o));
        // Writing the declared default 1 back removes the local value, yet the property still
        // reads 1.
        o.set("qty", 5);
        o.set("qty", 1);
        assertNull(o.getDataStorage().getLocalValue(t.getProperty("qty")));
        assertEquals(1, o.get("qty"));
    }

    @Test
    void storageClonesAreIndependent() {
        DynamicObjectType t = type();
        DynamicObject o = new DynamicObject(t);
        o.set("name", "a");
        // Writing to a clone of either storage must leave the source's values untouched.
        IDataEntityProperty name = t.getProperty("name"), qty = t.getProperty("qty");
        ((DynamicObject.ArrayStorage) o.getDataStorage()).clone().setLocalValue(name, "b");
        LongDataStorage packed = new LongDataStorage(t);
        packed.setLocalValue(qty, 5);
        packed.setLocalValue(name, "a");
        LongDataStorage copy = packed.clone();
        copy.setLocalValue(qty, 6);
        copy.setLocalValue(name, "b");
        assertEquals(Arrays.asList("a", 5, "a"),
            Arrays.asList(o.get("name"), packed.getLocalValue(qty), packed.getLocalValue(name)));
    }

    @Test
    void tracksChanges() {
        DynamicObjectType t = type();
        DynamicObject o = new DynamicObject(t);
        DataEntityState s = o.getDataEntityState();
        // One write marks the object dirty and business-changed, and the state object stays the
        // same instance.
        o.set("name", "a");
        assertSame(s, o.getDataEntityState());
        assertTrue(t.isDirty(o) && s.isBizChanged());
        assertEquals(Arrays.asList(t.getProperty("name")), t.getDirtyProperties(o));
        // With true, the dirty list also holds qty and ro besides the written name.
        assertEquals(Arrays.asList(t.getProperty("name"), t.getProperty("qty"), t.getProperty("ro")),
            s.GetDirtyProperties(true));
        t.setFromDatabase(o, false);
        assertTrue(s.getDataEntityDirty());
        // Marking the state as loaded from the database clears both the dirty and the
        // business-changed flags.
        s.setFromDatabase(true);
        assertFalse(s.getDataEntityDirty() || s.isBizChanged());
        o.set("name", "b");
        t.setDirty(o, false);
        // Writes between beginInit and endInit are not tracked, so the object stays clean.
        o.beginInit();
        o.set("name", "c");
        o.endInit();
        assertFalse(s.getDataEntityDirty());
        PkSnapshotSet snapshots = new PkSnapshotSet();
        t.setPkSnapshot(o, snapshots);
        assertSame(snapshots, t.getPkSnapshot(o));
        // 120 rows with a page size of 50 make the entries split into pages.
        s.setEntryRowCount("entries", 120);
        s.setEntryPageSize("entries", 50);
        assertTrue(s.isSplitPage());
    }

    @Test
    void abstractAndInterfaceTypesAreNotInstantiated() {
        DynamicObjectType t = type();
        // The Abstract flag and the Interface flag each block instantiation, through
        // createInstance and through the constructor.
        t.setFlag(DataEntityTypeFlag.Abstract);
        assertThrows(ORMArgInvalidException.class, t::createInstance);
        t.setFlag(DataEntityTypeFlag.Interface);
        assertThrows(ORMArgInvalidException.class, () -> new DynamicObject(t));
    }

    @Test
    void packedStorageReadsBackAsDefaultStorage() {
        assertEquals(readBack(false), readBack(true));
    }

    private static List<Object> readBack(boolean packed) {
        String old = System.setProperty(PACKED, String.valueOf(packed));
        try {
            DynamicObjectType t = type();
            DynamicObject o = new DynamicObject(t);
            assertEquals(packed, o.getDataStorage() instanceof LongDataStorage);
            String[] names = { "id", "qty", "cnt", "on", "at", "name" };
            // Extreme and negative values are set on every property and must read back unchanged
            // in either storage.
            Object[] values = { Long.MIN_VALUE, -2, -3, true, new Date(-9), "n" };
            List<Object> reads = new ArrayList<>();
            for (int i = 0; i < names.length; i++) o.set(names[i], values[i]);
            for (int i = 0; i < names.length; i++) {
                assertEquals(values[i], o.get(names[i]));
                o.set(names[i], null);
                reads.add(o.get(names[i]));
                reads.add(o.getDataStorage().getLocalValue(t.getProperty(names[i])));
            }
            // After a null write, each property adds its read value and its stored local value. id
            // reads 0L, qty reads its default 1, cnt reads 0, on reads false, and at and name read
            // null. Nothing is stored for any of them.
            assertEquals(Arrays.asList(0L, null, 1, null, 0, null, false, null, null, null, null, null), reads);
            return reads;
        } finally {
            // Restores the previous setting, or removes the property if there was none, so other
            // tests keep their usual storage.
            if (old == null) System.clearProperty(PACKED); else System.setProperty(PACKED, old);
        }
    }
}
