package kd.bos.dataentity.metadata;

/**
 * Marks the property that holds the last modifier of an entity.
 */
public interface IModifierProperty {
}
