package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * The paging of an entity's entry rows: the first row loaded, the page size and the total row
 * count (null while unknown).
 */
public class EntryInfo implements Serializable {

    private static final long serialVersionUID = -2870637236806932227L;

    private int startRowIndex;
    private int pageSize;
    /**
     * An Integer so null can mean the total is unknown; the other two start at 0.
     */
    private Integer rowCount;

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }
}
