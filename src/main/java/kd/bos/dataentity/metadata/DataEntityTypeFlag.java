package kd.bos.dataentity.metadata;

/**
 * The kind of an entity type; only a class can be instantiated.
 */
public enum DataEntityTypeFlag {
    Class,
    Abstract,
    Interface
}
