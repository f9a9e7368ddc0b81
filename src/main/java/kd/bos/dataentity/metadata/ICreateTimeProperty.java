package kd.bos.dataentity.metadata;

/**
 * Marks the property that holds the creation time of an entity.
 */
public interface ICreateTimeProperty {
}
