/*
 * Checks how a dynamic entity type is built and kept consistent. Simple, complex and collection
 * properties are registered on it and then found by position or by name. Invalid names and
 * incomplete properties are rejected without any change to the type. The tests also cover copying
 * a subset of properties, locking a type against changes while its clone stays editable, and
 * creating its locale type once. The shared order helper builds the same four-property type for
 * several tests, and names() checks property ordinals on every call.
 */
package kd.bos.dataentity.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.*;

public class DynamicObjectTypeTest {

    /** Adds id (primary key), name, customer (complex) and entries (rows of qty, memo). */
    public static DynamicObjectType order(DynamicObjectType order) {
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, null);
        // Marked before it is registered; getPrimaryKey on the owning type is expected to return
        // this property.
        id.setPrimaryKey(true);
        order.registerSimpleProperty(id);
        order.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
        // The customer type is left with no properties of its own; only the link from order to it
        // matters here.
        order.registerComplexProperty(new DynamicComplexProperty("customer", new DynamicObjectType("customer")));
        DynamicObjectType entry = new DynamicObjectType("entry");
        entry.registerSimpleProperty(new DynamicSimpleProperty("qty", Integer.class, null));
        entry.registerSimpleProperty(new DynamicSimpleProperty("memo", String.class, null));
        order.registerCollectionProperty(new DynamicCollectionProperty("entries", entry));
        return order;
    }

    /**
     * Every call also checks that ordinals run 0, 1, 2 … in iteration order, so each use confirms
     * that registration or removal left no gaps.
     */
    private static List<String> names(IDataEntityType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            assertEquals(names.size(), p.getOrdinal());
            names.add(p.getName());
        }
        return names;
    }

    @Test
    void definesTypeAndFindsProperties() {
        DynamicObjectType order = order(new DynamicObjectType("order"));
        DataEntityPropertyCollection props = order.getProperties();
        // Registration order gives the ordinals: id 0, name 1, customer 2, entries 3.
        assertEquals(Arrays.asList("id", "name", "customer", "entries"), names(order));
        // Lookup by position and lookup by name return the same property object.
        assertSame(props.get(2), props.get("customer"));
        assertSame(props.get("id"), order.getPrimaryKey());
        assertEquals("entry", ((ICollectionProperty) props.get(3)).getItemType().getName());
        assertNull(props.get("nope"));
        props.remove(props.get("name"));
        assertNull(props.get("name"));
        // Removing name shifts entries from index 3 to 2, so positional access follows removals.
        assertSame(props.get(2), props.get("entries"));
        // The plain-text dump reaches into the complex property and writes its name under the
        // "_name" key.
        assertTrue(order.toPlainString().contains("\"_name\":\"customer\""));
        assertEquals(8 + 4 + 50, order.getEstimatedRowLen());
        // Whether an instance is a query object depends only on the flag passed to createInstance.
        assertTrue(order.isQueryObj(order.createInstance(true)));
        assertFalse(order.isQueryObj(order.createInstance(false)));
    }

    @Test
    void rejectsBadNamesAndIncompleteProperties() {
        // Every rejection below uses this one exception class.
        Class<ORMArgInvalidException> bad = ORMArgInvalidException.class;
        assertThrows(bad, () -> new DynamicObjectType(""));
        // A null name is refused by the setter as well as by the constructor path.
        assertThrows(bad, () -> new DynamicObjectType().setName(null));
        assertThrows(bad, () -> new DynamicSimpleProperty("", String.class, null));
        DynamicObjectType t = new DynamicObjectType("t");
        // Each property has a name but no type (or item type), and each registration is refused.
        assertThrows(bad, () -> t.registerProperty("p", null, null, false));
        assertThrows(bad, () -> t.registerComplexProperty(new DynamicComplexProperty("c", null)));
        assertThrows(bad, () -> t.registerCollectionProperty(new DynamicCollectionProperty("e", null)));
        // The failed registrations left nothing behind in the type.
        assertTrue(t.getProperties().isEmpty());
    }

    @Test
    void extractKeepsChosenPropertiesAndPrimaryKey() {
        DynamicObjectType order = order(new DynamicObjectType("order"));
        order.getPrimaryKey();
        ExtractOption option = new ExtractOption();
        // ExtractOption keys are type names: "order" picks from the outer type and "entry" picks
        // from the row type reached through entries.
        option.setExtractedProperties("order", new HashSet<>(Arrays.asList("id", "entries")));
        option.setExtractedProperties("entry", new HashSet<>(Arrays.asList("memo")));
        DynamicObjectType ex = order.Extract(option);
        // The extracted type keeps only the chosen properties, and names() confirms that their
        // ordinals restart at 0.
        assertEquals(Arrays.asList("id", "entries"), names(ex));
        assertEquals(Arrays.asList("memo"), names(((ICollectionProperty) ex.getProperty("entries")).getItemType()));
        assertSame(ex.getProperty("id"), ex.getPrimaryKey());
        // The extracted type has new property objects, not ones shared with the source type.
        assertNotSame(order.getProperty("id"), ex.getProperty("id"));
    }

    @Test
    void unmodifiableTypeRejectsChangesButItsCloneIsFree() throws Exception {
        // The anonymous subclass fills the type while it is still editable and locks it only
        // afterwards; reversing these two calls would make order(this) fail, as the next assertion
        // shows.
        DynamicObjectType locked = new DynamicObjectType("order") {{ order(this); setUnmodifiable(true); }};
        DynamicSimpleProperty x = new DynamicSimpleProperty("x", String.class, null);
        assertThrows(RuntimeException.class, () -> locked.registerSimpleProperty(x));
        IDataEntityType entry = ((ICollectionProperty) locked.getProperty("entries")).getItemType();
        // The lock reaches the nested row type's property collection too, not only the outer type.
        assertThrows(RuntimeException.class, () -> entry.getProperties().add(x));

        // The clone starts editable and holds its own property objects. Each equals its original,
        // and its parent is the copy.
        DynamicObjectType copy = (DynamicObjectType) locked.clone();
        assertEquals(locked, copy);
        assertFalse(copy.isUnmodifiable());
        for (int i = 0; i < 4; i++) {
            IDataEntityProperty p = copy.getProperties().get(i);
            assertNotSame(locked.getProperties().get(i), p);
            assertEquals(locked.getProperties().get(i), p);
            assertSame(copy, p.getParent());
        }
        // Adding to the copy gives it 5 properties while the locked original keeps 4.
        copy.registerSimpleProperty(x);
        assertEquals(5, copy.getProperties().size());
        assertEquals(4, locked.getProperties().size());
    }

    @Test
    void localeTypeIsCreatedOnce() {
        DynamicObjectType order = order(new DynamicObjectType("order"));
        order.setAlias("t_order");
        // The first call adds a property to the owner (4 becomes 5), and the second call returns
        // the cached type without adding another. The locale type's alias is the owner's alias
        // plus "_L" ("t_order" gives "t_order_L"), and its key is "pkid".
        DynamicObjectType locale = order.getOrCreateLocaleType();
        assertSame(locale, order.getOrCreateLocaleType());
        assertEquals(5, order.getProperties().size());
        assertEquals("t_order_L", locale.getAlias());
        assertEquals("pkid", locale.getPrimaryKey().getName());
    }
}
