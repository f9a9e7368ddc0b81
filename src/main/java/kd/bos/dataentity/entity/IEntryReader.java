package kd.bos.dataentity.entity;

/**
 * Loads one page of an entity's entry rows.
 */
public interface IEntryReader {

    /**
     * The arguments correspond to the start row and page size kept in EntryInfo.
     */
    void fetchEntryRows(DynamicObjectCollection rows, int startRowIndex, int pageSize);
}
