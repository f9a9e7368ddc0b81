/*
 * Checks how an entry collection sorts its rows for saving, refuses rows of another type, works
 * out paging figures and loads a page of rows from a reader. Rows built by dbRow are marked as
 * loaded from the database, which is what puts them in the delete and update lists instead of the
 * insert list.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.dataentity.EntryReader;

class DynamicObjectCollectionTest {

    private final DynamicObjectType orderType = new DynamicObjectType("Order");
    private final DynamicObjectType entryType = new DynamicObjectType("entry");
    private final DynamicObject order;
    private final DynamicObjectCollection rows;

    DynamicObjectCollectionTest() {
        entryType.registerSimpleProperty(new DynamicSimpleProperty("seq", Integer.class, null));
        orderType.registerCollectionProperty(new DynamicCollectionProperty("entries", entryType));
        order = new DynamicObject(orderType);
        rows = order.getDynamicObjectCollection("entries");
    }

    private DynamicObject dbRow(int seq) {
        DynamicObject row = new DynamicObject(entryType);
        row.set("seq", seq);
        row.getDataEntityState().setFromDatabase(true);
        return row;
    }

    @Test
    void rowsAreListedForDeleteInsertAndUpdate() {
        DynamicObject a = dbRow(1), b = dbRow(2), c = dbRow(3);
        rows.addAll(Arrays.asList(a, b, c));
        b.set("seq", 20);
        DynamicObject added = rows.addNew();

        // Removing database row a lists it for deletion and flags the owning order. The new row
        // counts as an insert, and the changed database row b counts as an update.
        rows.remove(0);
        assertEquals(Collections.singletonList(a), rows.getDeleteRows());
        assertTrue(order.getDataEntityState().getRemovedItems());
        assertEquals(Collections.singletonList(added), rows.getInsertRows());
        assertEquals(Collections.singletonList(b), rows.getUpdateRows());

        // Clearing lists all three database rows for deletion; the row added with addNew is not
        // among them.
        rows.clear();
        assertEquals(Arrays.asList(a, b, c), rows.getDeleteRows());
        assertSame(order, rows.getRootEntity());
        assertSame(orderType, rows.getRootEntityType());
    }

    @Test
    void rowOfAnotherTypeIsRefusedAndAddedRowsTakeTheParent() {
        DynamicObject stranger = new DynamicObject(orderType);
        // A row of the order type is refused by add and by addAll alike, and the collection stays
        // empty.
        assertThrows(ORMArgInvalidException.class, () -> rows.add(stranger));
        assertThrows(ORMArgInvalidException.class, () -> rows.addAll(Collections.singletonList(stranger)));
        assertTrue(rows.isEmpty());

        DynamicObject one = new DynamicObject(entryType), two = new DynamicObject(entryType);
        rows.add(one);
        rows.addAll(Collections.singletonList(two));
        assertSame(order, one.getParent());
        assertSame(order, two.getParent());
    }

    @Test
    void pageFiguresForMiddleAndLastPage() {
        rows.addNew();
        rows.addNew();
        // Page size is keyed by the entry type's name. With size 2, start index 2 and 5 rows, the
        // page count is 3 (5 / 2 rounded up) and the page index is 2 (2 / 2 + 1).
        order.getDataEntityState().setEntryPageSize("entry", 2);
        rows.setStartRowIndex(2);
        rows.setRowCount(5);
        assertEquals(5, rows.getRowCount());
        assertEquals(2, rows.getPageSize());
        assertEquals(3, rows.getPageCount());
        assertEquals(2, rows.getPageIndex());
        // Removing a row lowers the row count to 4. After the start index moves to 4, the test
        // expects 5 rows again and page index 3 (4 / 2 + 1).
        rows.remove(0);
        assertEquals(4, rows.getRowCount());

        rows.setStartRowIndex(4);
        assertEquals(5, rows.getRowCount());
        assertEquals(3, rows.getPageIndex());
    }

    @Test
    void fetchEntryRowsLoadsOnePage() {
        List<DynamicObject> all = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            all.add(dbRow(i));
        }
        // The reader is given five rows for the order's "entry" level, and finally clears them so
        // other tests don't see them.
        EntryReader.putEntryRows(order, "entry", all);
        try {
            rows.fetchEntryRows(0, 2);
            rows.fetchEntryRows(2);
        } finally {
            EntryReader.removeEntryRows(order);
        }

        // The second fetch replaces the first page with rows 3 and 4, starting at index 2. The
        // replaced rows are not listed for deletion, and the collection leaves its initializing
        // state.
        assertEquals(Arrays.asList(all.get(2), all.get(3)), rows);
        assertFalse(rows.isInitializing());
        assertTrue(rows.getDeleteRows().isEmpty());
        assertEquals(2, rows.getStartRowIndex());
        assertEquals(5, rows.getRowCount());
    }

    @Test
    void failedFetchEndsInitializing() {
        // A row of the wrong type makes the fetch fail, yet the collection must still leave its
        // initializing state.
        EntryReader.putEntryRows(order, "entry", Collections.singletonList(new DynamicObject(orderType)));
        try {
            assertThrows(ORMArgInvalidException.class, () -> rows.fetchEntryRows(0, 2));
        } finally {
            EntryReader.removeEntryRows(order);
        }
        assertFalse(rows.isInitializing());
    }
}
