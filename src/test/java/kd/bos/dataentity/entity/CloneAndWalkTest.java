/*
 * Checks deep cloning and level walking on orders built from three small dynamic types: an order
 * with a complex customer and a collection of entry rows, each type keyed by a Long id. A helper
 * builds orders with predictable keys. The clone tests read those keys back, and the walker tests
 * count entities per type level. Cloning is tested for independence from the source, for keys
 * reset when the second flag is set, and for copying into another type by property name.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

class CloneAndWalkTest {

    private final DynamicObjectType orderType = type("Order", "billno");
    private final DynamicObjectType customerType = type("Customer", "name");
    private final DynamicObjectType entryType = type("Entry", "qty");

    CloneAndWalkTest() {
        orderType.registerComplexProperty(new DynamicComplexProperty("customer", customerType));
        orderType.registerCollectionProperty(new DynamicCollectionProperty("entries", entryType));
    }

    /**
     * Every type gets a Long primary key "id" plus one String field, so clones can be checked both
     * for copied keys and for keys reset to 0.
     */
    private static DynamicObjectType type(String name, String field) {
        DynamicObjectType dt = new DynamicObjectType(name);
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, null);
        id.setPrimaryKey(true);
        dt.registerSimpleProperty(id);
        dt.registerSimpleProperty(new DynamicSimpleProperty(field, String.class, null));
        return dt;
    }

    /**
     * Keys follow the order id: order 1 gets customer 101 and rows 11 and 12, since rowId starts
     * at id * 10 and is incremented before each use. A null customer leaves the complex property
     * unset.
     */
    private DynamicObject order(long id, String customer, String... qtys) {
        DynamicObject order = new DynamicObject(orderType, id);
        order.set("billno", "SO-" + id);
        if (customer != null) {
            DynamicObject c = new DynamicObject(customerType, id + 100);
            c.set("name", customer);
            order.set("customer", c);
        }
        long rowId = id * 10;
        for (String qty : qtys) {
            DynamicObject row = order.getDynamicObjectCollection("entries").addNew();
            row.set("id", ++rowId);
            row.set("qty", qty);
        }
        return order;
    }

    private static DynamicObject row(DynamicObject order, int index) {
        return order.getDynamicObjectCollection("entries").get(index);
    }

    @Test
    void cloneCopiesTheWholeOrder() {
        DynamicObject src = order(1, "ACME", "5", "7");
        DynamicObject copy = (DynamicObject) new CloneUtils(false, false).clone(src);

        assertEquals(1L, copy.get("id"));
        assertEquals("SO-1", copy.get("billno"));
        // The customer and each row must be new objects, not shared references, and each copied
        // row must point at the copied order as its parent.
        assertNotSame(src.get("customer"), copy.get("customer"));
        assertEquals("ACME", copy.getDynamicObject("customer").get("name"));
        assertEquals(2, copy.getDynamicObjectCollection("entries").size());
        assertNotSame(row(src, 0), row(copy, 0));
        assertEquals("7", row(copy, 1).get("qty"));
        assertSame(copy, row(copy, 1).getParent());
    }

    @Test
    void cloneIsIndependentClearsKeysAndCopiesByName() {
        DynamicObject src = order(1, "ACME", "5", "7");
        DynamicObject copy = (DynamicObject) new CloneUtils(false, false).clone(src);
        // Changing the copy's row, collection and customer must leave the source's values and row
        // count as they were.
        row(copy, 0).set("qty", "9");
        copy.getDynamicObjectCollection("entries").addNew();
        copy.getDynamicObject("customer").set("name", "Other");
        assertEquals(2, src.getDynamicObjectCollection("entries").size());
        assertEquals("5", row(src, 0).get("qty"));
        assertEquals("ACME", src.getDynamicObject("customer").get("name"));

        // With the second flag set, the order and every row get key 0 and are marked dirty. Other
        // values are still copied, and the source keeps its row key 11.
        DynamicObject fresh = (DynamicObject) new CloneUtils(false, true).clone(src);
        assertEquals(0L, fresh.get("id"));
        assertEquals(0L, row(fresh, 0).get("id"));
        assertEquals(0L, row(fresh, 1).get("id"));
        assertEquals("7", row(fresh, 1).get("qty"));
        assertTrue(fresh.getDataEntityState().getDataEntityDirty());
        assertTrue(row(fresh, 0).getDataEntityState().getDataEntityDirty());
        assertEquals(11L, row(src, 0).get("id"));

        DynamicObjectType other = type("OrderCopy", "billno");
        other.registerComplexProperty(new DynamicComplexProperty("payer", type("Payer", "name")));
        other.registerCollectionProperty(new DynamicCollectionProperty("lines", type("Line", "qty")));
        // Cloning into a type with different complex and collection names copies only same-named
        // properties. billno and id carry over, while payer and lines stay empty because the
        // source has no such properties.
        DynamicObject byName = (DynamicObject) new CloneUtils(false, false).clone(other, src);
        assertSame(other, byName.getDynamicObjectType());
        assertEquals("SO-1", byName.get("billno"));
        assertEquals(1L, byName.get("id"));
        assertNull(byName.get("payer"));
        assertTrue(byName.getDynamicObjectCollection("lines").isEmpty());
    }

    /**
     * Records one line per level the walker visits: the property path, the type name and the
     * number of entities at that level.
     */
    private List<String> walk(DynamicObject... orders) {
        List<String> levels = new ArrayList<>();
        DataEntityWalkerEventArgs.DataEntityWalker(Arrays.asList(orders), orderType,
                e -> levels.add(e.getPropertyStock().getPropertyPath() + ":" + e.getDataEntityType().getName()
                        + ":" + e.getCount()), false);
        return levels;
    }

    @Test
    void walkerVisitsEachTypeLevelTopDown() {
        // Two orders give an Order level of 2. Only the first has a customer, so that level holds
        // 1, and the entries level pools 2 rows and 1 row into 3.
        assertEquals(Arrays.asList("Order:Order:2", "Order.customer:Customer:1", "Order.entries:Entry:3"),
                walk(order(1, "ACME", "5", "7"), order(2, null, "1")));
    }

    @Test
    void walkerSkipsEmptyLevelsAndRefusesNullArguments() {
        // An order with no customer and no rows yields only the top level, so levels with no
        // entities are not reported.
        assertEquals(Collections.singletonList("Order:Order:1"), walk(order(3, null)));

        // Each null argument is refused with an exception whose message names that argument.
        ORMArgInvalidException e = assertThrows(ORMArgInvalidException.class,
                () -> DataEntityWalkerEventArgs.DataEntityWalker(null, orderType, x -> { }, false));
        assertTrue(e.getMessage().contains("dataEntities"), e.getMessage());
        e = assertThrows(ORMArgInvalidException.class,
                () -> DataEntityWalkerEventArgs.DataEntityWalker(Collections.emptyList(), null, x -> { }, false));
        assertTrue(e.getMessage().contains("dt"), e.getMessage());
        e = assertThrows(ORMArgInvalidException.class,
                () -> DataEntityWalkerEventArgs.DataEntityWalker(Collections.emptyList(), orderType, null, false));
        assertTrue(e.getMessage().contains("callback"), e.getMessage());
    }
}
