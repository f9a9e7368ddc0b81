package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * The primary keys of one table as they were loaded: the row ids and, for entry rows, their
 * parents' ids.
 */
public class PkSnapshot implements Serializable {

    private static final long serialVersionUID = 5016232367287410618L;

    /**
     * Names the table the ids were read from.
     */
    public String TableName;
    public Object[] Oids;
    public Object[] Opids;
}
