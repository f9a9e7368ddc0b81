/*
 * Round-trips dynamic entities and types through DataEntitySerializer's forms: maps, JSON strings,
 * arrays of row strings and positional list strings. An order type with a primary key, a date, a
 * decimal, a customer reference and a collection of rows is built by the helpers. The same type
 * can also be built with property order reversed to show that readers match by name. Results are
 * compared as JSON parsed back into maps, so key order does not affect equality. Other tests cover
 * entity state, date and decimal parsing, and serializing a type object itself.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.dynamicobject.*;
import kd.bos.dataentity.utils.OrmUtils;

class DataEntitySerializerTest {

    static DynamicObjectType type(String name, boolean reversed, DynamicProperty... props) {
        // Arrays.asList wraps the varargs array, so the reversal below reorders it in place before
        // registration.
        List<DynamicProperty> list = Arrays.asList(props);
        if (reversed) {
            Collections.reverse(list);
        }
        DynamicObjectType t = new DynamicObjectType(name);
        for (DynamicProperty p : list) {
            // Registration is picked by the property's runtime class; anything that is neither
            // complex nor collection is cast to a simple property.
            if (p instanceof DynamicComplexProperty) {
                t.registerComplexProperty((DynamicComplexProperty) p);
            } else if (p instanceof DynamicCollectionProperty) {
                t.registerCollectionProperty((DynamicCollectionProperty) p);
            } else {
                t.registerSimpleProperty((DynamicSimpleProperty) p);
            }
        }
        return t;
    }

    static DynamicSimpleProperty sp(String name, Class<?> cls) {
        return new DynamicSimpleProperty(name, cls, null);
    }

    static DynamicSimpleProperty pk() {
        // Unlike the other simple properties, the key has 0L as its default value.
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, 0L);
        id.setPrimaryKey(true);
        return id;
    }

    /** An order; reversed gives the same order type with its and its rows' properties the other way round. */
    static DynamicObjectType orderType(boolean reversed) {
        // The customer type is never reversed; only order and entry change order.
        DynamicObjectType cust = type("customer", false, pk(), sp("name", String.class));
        DynamicObjectType entry = type("entry", reversed, sp("material", String.class), sp("price", BigDecimal.class));
        return type("order", reversed, pk(), sp("billno", String.class), sp("date", Date.class),
                sp("amount", BigDecimal.class), sp("customerid", Long.class),
                new DynamicComplexProperty("customer", cust, "customerid"), new DynamicCollectionProperty("entries", entry));
    }

    static DynamicObject order(DynamicObjectType t) {
        DynamicObject o = new DynamicObject(t, 7L);
        o.set("billno", "SO-1");
        o.set("date", new Date(1700000000123L));
        o.set("amount", new BigDecimal("12.50"));
        // The customer object is built from the type held by the property, so it matches the exact
        // nested type instance.
        DynamicObject c = new DynamicObject((DynamicObjectType) ((DynamicComplexProperty) t.getProperty("customer")).getComplexType(), 3L);
        c.set("name", "ACME");
        o.set("customer", c);
        for (String m : new String[] {"M1", "M2"}) {
            DynamicObject row = o.getDynamicObjectCollection("entries").addNew();
            row.set("material", m);
            row.set("price", new BigDecimal("1.50"));
        }
        return o;
    }

    /** The entity as JSON read back into maps, which compare regardless of property order. */
    static Map<?, ?> json(Object o) {
        // Writes the entity to JSON and parses that text into plain maps and lists for
        // order-independent comparison.
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(o), Map.class);
    }

    /**
     * Type and complex properties are always written; only the index form and entity state vary
     * between tests.
     */
    static DataEntitySerializerOption option(boolean index, boolean state) {
        DataEntitySerializerOption op = new DataEntitySerializerOption();
        op.setIncludeType(true);
        op.setIncludeComplexProperty(true);
        op.setIncludeIndex(index);
        op.setIncludeDataEntityState(state);
        return op;
    }

    @Test
    void entityRoundTripsThroughMapAndString() {
        DynamicObjectType t = orderType(false);
        DynamicObject o = order(t);
        Map<String, Object> map = DataEntitySerializer.convertDataEntityToMap(o, option(false, false));
        assertTrue(map.containsKey("dt") && map.containsKey("ref"));
        // Going through JSON text makes the reader see plain parsed values rather than the
        // original Java objects.
        Map<String, Object> parsed = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map), Map.class);
        assertEquals(json(o), json(DataEntitySerializer.convertMapToDataEntity(t, parsed)));
        String s = DataEntitySerializer.serializerToString(o, option(false, false));
        DynamicObject back = (DynamicObject) DataEntitySerializer.deSerializerFromString(s, t);
        assertEquals(json(o), json(back));
    }

    static DynamicObjectType entryType(DynamicObjectType t) {
        return (DynamicObjectType) ((DynamicCollectionProperty) t.getProperty("entries")).getItemType();
    }

    @Test
    void listsRoundTrip() {
        DynamicObjectType t = orderType(false);
        DynamicObjectType entry = entryType(t);
        List<DynamicObject> rows = order(t).getDynamicObjectCollection("entries");
        String[] strs = DataEntitySerializer.serializerToListString(entry, rows, null);
        // The rows are added to the list passed in, which is also returned.
        List<DynamicObject> back = DataEntitySerializer.deserializerFromListString(new ArrayList<>(), entry, strs);
        assertEquals(json(rows.get(1)), json(back.get(1)));
        Map<String, Object> map = DataEntitySerializer.serializerToMap(entry, rows, option(true, false));
        map = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map), Map.class);
        // Written with the index included and read with a row type whose properties are reversed
        // (price, material); rows still compare equal, so values are matched by name.
        back = DataEntitySerializer.deserializerFromMap(map, new ArrayList<>(), entryType(orderType(true)), null);
        assertEquals(2, back.size());
        assertEquals(json(rows.get(0)), json(back.get(0)));
    }

    @Test
    void indexFormReadsByNameWhenReaderOrderDiffers() {
        DynamicObject o = order(orderType(false));
        String s = DataEntitySerializer.serializerToString(o, option(true, true));
        // The reader's order type lists its properties the other way round, yet the result equals
        // the original.
        DynamicObject back = (DynamicObject) DataEntitySerializer.deSerializerFromString(s, orderType(true));
        assertEquals(json(o), json(back));
    }

    @Test
    void stateRoundTrips() {
        DynamicObject o = order(orderType(false));
        DataEntityState st = o.getDataEntityState();
        // Marked as loaded before billno changes; afterwards billno is the only property reported
        // dirty, and that must survive the round trip.
        st.setFromDatabase(true);
        o.set("billno", "SO-2");
        PkSnapshot snap = new PkSnapshot();
        snap.TableName = "t_order";
        snap.Oids = new Object[] {7L};
        st.setPkSnapshotSet(new PkSnapshotSet());
        st.getPkSnapshotSet().Snapshots.add(snap);
        // 40 rows in total for entries with a page size of 20, both expected back unchanged.
        st.setEntryRowCount("entries", 40);
        st.setEntryPageSize("entries", 20);
        String s = DataEntitySerializer.serializerToString(o, option(false, true));
        DataEntityState back = ((DynamicObject) DataEntitySerializer.deSerializerFromString(s, orderType(false))).getDataEntityState();
        assertTrue(back.getFromDatabase());
        assertArrayEquals(st.getDirtyFlags(), back.getDirtyFlags());
        assertArrayEquals(st.getBizChangeFlags(), back.getBizChangeFlags());
        assertEquals(Collections.singletonList("billno"), names(back.GetDirtyProperties()));
        assertEquals(st.getInstanceId(), back.getInstanceId());
        assertArrayEquals(snap.Oids, back.getPkSnapshotSet().Snapshots.get(0).Oids);
        assertEquals(40, back.getEntryRowCount("entries"));
        assertEquals(20, back.getEntryInfo("entries").getPageSize());
    }

    static List<String> names(List<? extends kd.bos.dataentity.metadata.IDataEntityProperty> props) {
        List<String> names = new ArrayList<>();
        props.forEach(p -> names.add(p.getName()));
        return names;
    }

    @Test
    void datesAndDecimalsKeepTheirValues() throws Exception {
        DynamicObjectType t = orderType(false);
        DynamicObject back = (DynamicObject) DataEntitySerializer.deSerializerFromString(
                DataEntitySerializer.serializerToString(order(t)), t);
        // The millisecond part (123) is kept.
        assertEquals(new Date(1700000000123L), back.get("date"));
        // BigDecimal.equals compares scale too, so "12.50" must come back with two decimal places.
        assertEquals(new BigDecimal("12.50"), back.get("amount"));
        // Values are positional in property order: id, billno, date, amount, customerid, customer,
        // entries, seven in all. The date text is parsed in the default time zone, and 1.230 keeps
        // scale 3.
        back = DataEntitySerializer.deserializerFromListString(t, "[1,\"b\",\"2024-01-02 03:04:05\",1.230,3,null,null]");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05"), back.get("date"));
        assertEquals(new BigDecimal("1.230"), back.get("amount"));
        back = DataEntitySerializer.deserializerFromListString(t, "[1,\"b\",\"2024-01-02\",null,3,null,null]");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02"), back.get("date"));
        // A date in any other layout is refused, and the message names both the property and the
        // rejected text.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> DataEntitySerializer.deserializerFromListString(t, "[1,\"b\",\"2024/01/02 03:04\",null,3,null,null]"));
        assertTrue(e.getMessage().contains("date") && e.getMessage().contains("2024/01/02 03:04"), e.getMessage());
    }

    @Test
    void typeSerializesThroughItsAnnotatedGetters() {
        String s = DataEntitySerializer.serializerToString(orderType(false));
        // The type's JSON has a "data" list that holds the name "order" and ends with the list of
        // seven properties; index 5 is customer, in registration order.
        List<?> data = (List<?>) SerializationUtils.<Map<?, ?>>fromJsonString(s, Map.class).get("data");
        assertTrue(data.contains("order"));
        List<?> props = (List<?>) data.get(data.size() - 1);
        assertEquals(7, props.size());
        assertTrue(((List<?>) props.get(5)).contains("customer"));
        // Read back with the entity type that OrmUtils gives for DynamicObjectType itself.
        DynamicObjectType back = (DynamicObjectType) DataEntitySerializer.deSerializerFromString(s,
                OrmUtils.getDataEntityType(DynamicObjectType.class));
        assertEquals("order", back.getName());
        assertEquals(Arrays.asList("id", "billno", "date", "amount", "customerid", "customer", "entries"), names(back.getProperties()));
    }
}
