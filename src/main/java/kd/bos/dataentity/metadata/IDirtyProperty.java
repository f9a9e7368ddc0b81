package kd.bos.dataentity.metadata;

/**
 * A property that tracks its own dirtiness.
 */
public interface IDirtyProperty {

    /**
     * Read from the property rather than from an entity's dirty bits.
     */
    boolean isDirty();
}
