package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The primary-key snapshots of an entity's tables.
 */
public class PkSnapshotSet implements Serializable {

    private static final long serialVersionUID = -4370722425011722412L;

    /**
     * Starts empty, never null.
     */
    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
