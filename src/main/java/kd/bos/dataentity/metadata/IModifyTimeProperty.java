package kd.bos.dataentity.metadata;

/**
 * Marks the property that holds the last modification time of an entity.
 */
public interface IModifyTimeProperty {
}
