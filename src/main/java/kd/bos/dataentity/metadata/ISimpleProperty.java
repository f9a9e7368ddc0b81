package kd.bos.dataentity.metadata;

/**
 * A property holding a plain value.
 */
public interface ISimpleProperty extends IDataEntityProperty {

    /**
     * Set through setPrimaryKey; the type reports it via getPrimaryKey.
     */
    boolean isPrimaryKey();

    /**
     * The estimated bytes the value takes in a row.
     */
    int getEstimatedLen();

    /**
     * Restores the default value on the entity.
     */
    void resetValue(Object dataEntity);
}
