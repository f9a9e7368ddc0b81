package kd.bos.dataentity.metadata;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A property of an entity type: how a value is read from and written to an entity. The
 * operations that throw by default are those that only a dynamic property supports.
 */
public interface IDataEntityProperty {

    String getName();

    /**
     * The default throws an error naming the property, so the message shows which one lacks
     * support.
     */
    default String getAlias() {
        throw new UnsupportedOperationException(getName() + " does not support getAlias");
    }

    default LocaleString getDisplayName() {
        throw new UnsupportedOperationException(getName() + " does not support getDisplayName");
    }

    Class<?> getPropertyType();

    /**
     * The position of the property in its type: the storage index and the dirty bit.
     */
    int getOrdinal();

    boolean getReadOnly();

    /**
     * Whether the property has a default value; it has none unless it says so.
     */
    default boolean hasDefaultValue() {
        return false;
    }

    default boolean isEmpty(Object dataEntity) {
        throw new UnsupportedOperationException(getName() + " does not support isEmpty");
    }

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);

    /**
     * The type that declares this property.
     */
    IDataEntityType getParent();

    default String toPlainString() {
        throw new UnsupportedOperationException(getName() + " does not support toPlainString");
    }

    default Map<String, Object> buildPlainStrMap() {
        throw new UnsupportedOperationException(getName() + " does not support buildPlainStrMap");
    }

    /**
     * May throw CloneNotSupportedException, so callers must handle it.
     */
    Object clone() throws CloneNotSupportedException;

    /**
     * Whether a null value is read back as null instead of the type's default.
     */
    default boolean isEnableNull() {
        return false;
    }

    /**
     * Included in JSON unless a property says otherwise.
     */
    default boolean isJsonSerialize() {
        return true;
    }

    /**
     * Whether the property is not stored in the database.
     */
    default boolean isDbIgnore() {
        return false;
    }
}
