package kd.bos.dataentity.entity;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.BitSet;

/**
 * The base of entities: their state (dirty flags and the like), the initializing flag and the
 * owning parent entity.
 */
public abstract class DataEntityBase implements IDataEntityBase, ISupportInitialize, Serializable {

    /**
     * Changing this stops Java serialization from reading entities written with the old value.
     */
    private static final long serialVersionUID = -5862386384512377823L;

    private DataEntityState dataEntityState;
    private boolean initializing;
    private boolean resetDirtyFlag;
    /**
     * Set by a DataEntityCollection when this entity is added to it.
     */
    private Object parent;

    /**
     * Created on first use over the type's properties, then kept.
     */
    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            // Built over the type's properties at first use, so the type must be known by then.
            dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), new BitSet());
        }
        return dataEntityState;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    /**
     * When set, every write raises a change event, even one that leaves the value as it was.
     */
    public boolean isResetDirtyFlag() {
        return resetDirtyFlag;
    }

    public void setResetDirtyFlag(boolean resetDirtyFlag) {
        this.resetDirtyFlag = resetDirtyFlag;
    }

    /**
     * The owning entity, such as the order of an entry row.
     */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /**
     * Records the change in the state, creating the state first if needed.
     */
    public void OnPropertyChanged(PropertyChangeEvent e) {
        getDataEntityState().setPropertyChanged(e);
    }
}
