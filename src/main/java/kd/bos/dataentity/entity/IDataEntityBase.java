package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * An entity that knows its type.
 */
public interface IDataEntityBase {

    /**
     * DataEntityBase builds its dirty state from this type's properties.
     */
    IDataEntityType getDataEntityType();
}
