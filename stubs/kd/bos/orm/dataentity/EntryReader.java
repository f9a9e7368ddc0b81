/*
 * Stand-in for the platform ORM's kd.bos.orm.dataentity.EntryReader, which loads one page of an
 * entity's entry rows from the database. Here the caller puts the full list of rows of an entry
 * for a parent entity, and a page is taken from that list.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IEntryReader;

public class EntryReader implements IEntryReader {

    /**
     * Parent entity (by identity), then entry type name, to all rows of that entry.
     */
    private static final Map<Object, Map<String, List<DynamicObject>>> ENTRY_ROWS = new IdentityHashMap<>();

    /**
     * Puts all rows of the named entry of the parent entity, as the database holds them.
     */
    public static void putEntryRows(Object parent, String entryName, List<DynamicObject> rows) {
        synchronized (ENTRY_ROWS) {
            ENTRY_ROWS.computeIfAbsent(parent, key -> new HashMap<>()).put(entryName, new ArrayList<>(rows));
        }
    }

    /**
     * Drops all rows put for the parent entity.
     */
    public static void removeEntryRows(Object parent) {
        synchronized (ENTRY_ROWS) {
            ENTRY_ROWS.remove(parent);
        }
    }

    /**
     * Replaces the content of rows with the rows from startRowIndex on, at most pageSize of them, and
     * records the start row and the total row count in the parent's state.
     */
    @Override
    public void fetchEntryRows(DynamicObjectCollection rows, int startRowIndex, int pageSize) {
        String entryName = rows.getDynamicObjectType().getName();
        List<DynamicObject> allRows;
        synchronized (ENTRY_ROWS) {
            allRows = ENTRY_ROWS.getOrDefault(rows.getParent(), Collections.emptyMap())
                    .getOrDefault(entryName, Collections.emptyList());
        }
        int from = Math.min(startRowIndex, allRows.size());
        int to = Math.min(startRowIndex + pageSize, allRows.size());
        rows.clear();
        rows.addAll(allRows.subList(from, to));
        rows.setStartRowIndex(startRowIndex);
        rows.setRowCount(allRows.size());
    }
}
