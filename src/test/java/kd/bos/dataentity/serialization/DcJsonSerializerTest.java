/*
 * Checks DcJsonSerializer's difference format. Only values that differ from a base entity are
 * written, and reading applies them onto a target, usually a copy of that base. The serializer
 * knows the order and customer types by name, and every written map carries the type name. Tests
 * cover changed, added and removed rows, output when nothing differs, creating an entity when no
 * target is given, refusing unknown type names, and writing locale text as the current language
 * alone or in full.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.lang.Lang;

class DcJsonSerializerTest {

    private final DynamicObjectType customerType = type("customer");
    private final DynamicObjectType entryType = type("entry");
    private final DynamicObjectType orderType = type("order");
    /**
     * Only order and customer are registered by name; rows are reached through the collection
     * property. The serializer is built before the initializer below adds the properties.
     */
    private final DcJsonSerializer ser = new DcJsonSerializer(Arrays.<IDataEntityType>asList(orderType, customerType));

    {
        entryType.registerSimpleProperty(new DynamicSimpleProperty("qty", BigDecimal.class, BigDecimal.ZERO));
        orderType.registerSimpleProperty(new DynamicSimpleProperty("billno", String.class, null));
        orderType.registerSimpleProperty(new DynamicSimpleProperty("date", Date.class, null));
        orderType.registerSimpleProperty(new DynamicSimpleProperty("name", ILocaleString.class, null));
        orderType.registerComplexProperty(new DynamicComplexProperty("customer", customerType));
        orderType.registerCollectionProperty(new DynamicCollectionProperty("entries", entryType));
    }

    private static DynamicObjectType type(String name) {
        DynamicObjectType dt = new DynamicObjectType(name);
        // The key uses the primitive long type with default 0L.
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", long.class, 0L);
        id.setPrimaryKey(true);
        dt.registerSimpleProperty(id);
        return dt;
    }

    private DynamicObject order() {
        DynamicObject order = new DynamicObject(orderType, 1L);
        order.set("billno", "B-1");
        order.set("date", new Date(1700000000000L));
        LocaleString name = new LocaleString();
        name.setItem("zh_CN", "A");
        name.setItem("en_US", "B");
        order.set("name", name);
        order.set("customer", new DynamicObject(customerType, 7L));
        for (long i = 1; i <= 2; i++) {
            DynamicObject row = order.getDynamicObjectCollection("entries").addNew();
            // Rows get ids 1 and 2 with quantities 1 and 2.
            row.set("id", i);
            row.set("qty", BigDecimal.valueOf(i));
        }
        return order;
    }

    private static DynamicObject copy(DynamicObject entity) {
        // An independent copy: changing it leaves base unchanged, which the billno check later
        // confirms.
        return (DynamicObject) new CloneUtils(false, false).clone(entity);
    }

    private Map<String, Object> typeOnly() {
        // The map written when nothing differs holds only the type name, under the key that
        // appears in JSON as "_Type_".
        return Collections.singletonMap(DcJsonSerializer.ExtAttributes, "order");
    }

    @Test
    void diffReadIntoCopyOfBaseGivesCurrent() {
        DynamicObject base = order();
        DynamicObject current = copy(base);
        current.set("billno", "B-2");
        DynamicObjectCollection rows = current.getDynamicObjectCollection("entries");
        rows.get(1).set("qty", new BigDecimal("2.50"));
        rows.addNew().set("id", 3L);

        // Against base, only billno, the second row's qty and the new third row differ.
        String json = ser.serializeToString(current, base);
        // Unchanged date, customer and name are left out of the output.
        assertFalse(json.contains("date") || json.contains("customer") || json.contains("\"name\""), json);

        DynamicObject target = copy(base);
        // The difference is applied onto the given target, and the same object is returned.
        DynamicObject read = (DynamicObject) ser.deserializeFromString(json, target);
        assertSame(target, read);
        // After reading, nothing differs from current, so only the type name is written.
        assertEquals(typeOnly(), ser.serializeToMap(read, current));
        assertEquals("B-2", read.getString("billno"));
        DynamicObjectCollection readRows = read.getDynamicObjectCollection("entries");
        assertEquals(new BigDecimal("2.50"), readRows.get(1).getBigDecimal("qty"));
        assertEquals(3, readRows.size());
        // Neither the read entity nor the newly added row is left in the initializing state.
        assertFalse(read.isInitializing() || readRows.get(2).isInitializing());
        assertEquals("B-1", base.getString("billno"));
    }

    @Test
    void noDifferenceWritesTheTypeAlone() {
        DynamicObject base = order();
        assertEquals(typeOnly(), ser.serializeToMap(copy(base), base));
        DynamicObject fewer = copy(base);
        // The removed row is carried in the difference, so a target with 2 rows ends with 1.
        fewer.getDynamicObjectCollection("entries").remove(1);
        DynamicObject read = (DynamicObject) ser.deserializeFromMap(ser.serializeToMap(fewer, base), copy(base));
        assertEquals(1, read.getDynamicObjectCollection("entries").size());
    }

    @Test
    void readingWithNoEntityCreatesTheNamedType() {
        DynamicObject current = order();
        ser.setLocaleValueFull(true);
        for (boolean complex : new boolean[] { true, false }) {
            ser.setSerializeComplexProperty(complex);
            // serializeComplexProperty decides whether customer is written as a nested map or in
            // some other form.
            Object written = ser.serializeToMap(current, null).get("customer");
            assertEquals(complex, written instanceof Map);
            // With no target, the entity is created from the type named in the JSON, and it still
            // equals current.
            DynamicObject read = (DynamicObject) ser.deserializeFromString(ser.serializeToString(current, null), null);
            assertSame(orderType, read.getDataEntityType());
            assertEquals(typeOnly(), ser.serializeToMap(read, current));
            assertFalse(read.isInitializing() || read.getDynamicObject("customer").isInitializing());
        }
        ser.setCallUpdateFuncWhenCreated(true);
        DynamicObject created = new DynamicObject(orderType, 5L);
        // A new entity with only its id set writes just the type name and the id.
        assertEquals("{\"_Type_\":\"order\",\"id\":5}", ser.serializeToString(created, null));
    }

    @Test
    void unknownTypeNameIsRefused() {
        ORMArgInvalidException e = assertThrows(ORMArgInvalidException.class,
                () -> ser.deserializeFromString("{\"_Type_\":\"nosuch\"}", null));
        // The message names the unknown type.
        assertTrue(e.getMessage().contains("nosuch"), e.getMessage());
    }

    @Test
    void localeTextWithAndWithoutFullValues() {
        DynamicObject base = order();
        DynamicObject current = copy(base);
        LocaleString name = new LocaleString();
        name.setItem("zh_CN", "A2");
        name.setItem("en_US", "B2");
        current.set("name", name);
        // The language is static, so it is saved here and restored in finally.
        Lang lang = Lang.get();
        try {
            Lang.set(Lang.en_US);
            Map<String, Object> diff = ser.serializeToMap(current, base);
            // Without full values, only the current language's text (en_US) is written.
            assertEquals(Collections.singletonMap("en_US", "B2"), diff.get("name"));
            ILocaleString read = ((DynamicObject) ser.deserializeFromMap(diff, copy(base))).getLocaleString("name");
            // Reading merges into the target's text: zh_CN keeps the base's "A" and en_US becomes
            // "B2", while base itself still holds "B".
            assertEquals("A", read.getItem("zh_CN"));
            assertEquals("B2", read.getItem("en_US"));
            assertEquals("B", base.getLocaleString("name").getItem("en_US"));

            ser.setLocaleValueFull(true);
            diff = ser.serializeToMap(current, base);
            // With full values, the whole LocaleString is written and comes back equal.
            assertEquals(name, diff.get("name"));
            assertEquals(name, ((DynamicObject) ser.deserializeFromMap(diff, copy(base))).getLocaleString("name"));
        } finally {
            Lang.set(lang);
        }
    }
}
