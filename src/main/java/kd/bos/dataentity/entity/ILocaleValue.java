package kd.bos.dataentity.entity;

/**
 * Marks a stored value that belongs to one language; a storage copy does not share it.
 */
public interface ILocaleValue {
}
