package kd.bos.dataentity.metadata;

/**
 * Marks the property that holds the creator of an entity.
 */
public interface ICreatedByProperty {
}
