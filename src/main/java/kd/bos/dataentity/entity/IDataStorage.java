package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Where an entity keeps its property values.
 */
public interface IDataStorage {

    /**
     * Keyed by the property; its ordinal gives the storage index.
     */
    Object getLocalValue(IDataEntityProperty property);

    void setLocalValue(IDataEntityProperty property, Object value);

    /**
     * A copy of the values that shares no locale values.
     */
    IDataStorage memberClone();
}
