/*
 * Contract for entity types: six abstract methods give the name, extension name, parent type,
 * properties, primary key and new instances. All other defaults throw the exception built by
 * unsupported until an implementation overrides them. The exceptions are isUnmodifiable and
 * isDbIgnore, which return false, and checkUnmodifiable, which consults isUnmodifiable.
 */
package kd.bos.dataentity.metadata;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * An entity type: its properties and the state of the entities it creates. The operations with a
 * default body are those that only a dynamic entity type supports.
 */
public interface IDataEntityType {

    String getName();

    String getExtendName();

    IDataEntityType getParent();

    /**
     * The properties' ordinals index an entity's stored values and dirty bits.
     */
    DataEntityPropertyCollection getProperties();

    /**
     * A simple property flagged as primary key, such as id in the example order.
     */
    ISimpleProperty getPrimaryKey();

    Object createInstance();

    /**
     * Like every default below that calls unsupported, this fails at once unless the type
     * overrides it.
     */
    default String getAlias() {
        throw unsupported("getAlias");
    }

    default void setAlias(String alias) {
        throw unsupported("setAlias");
    }

    default LocaleString getDisplayName() {
        throw unsupported("getDisplayName");
    }

    default String getDBRouteKey() {
        throw unsupported("getDBRouteKey");
    }

    /**
     * Share or Copy; see DataEntityCacheType.
     */
    default DataEntityCacheType getCacheType() {
        throw unsupported("getCacheType");
    }

    /**
     * Only a Class flag marks a type that can be instantiated.
     */
    default DataEntityTypeFlag getFlag() {
        throw unsupported("getFlag");
    }

    /**
     * Takes an entity and is separate from the parameterless getParent, which returns the parent
     * type.
     */
    default Object getParent(Object dataEntity) {
        throw unsupported("getParent");
    }

    default List<ISimpleProperty> getSortProperties() {
        throw unsupported("getSortProperties");
    }

    default List<IDataEntityProperty> getJsonSerializerProperties() {
        throw unsupported("getJsonSerializerProperties");
    }

    default Object createInstance(boolean isQueryObj) {
        throw unsupported("createInstance");
    }

    default boolean isDirty(Object dataEntity) {
        throw unsupported("isDirty");
    }

    default void setDirty(Object dataEntity, boolean newValue) {
        throw unsupported("setDirty");
    }

    default List<IDataEntityProperty> getDirtyProperties(Object dataEntity) {
        throw unsupported("getDirtyProperties");
    }

    default List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean includehasDefault) {
        throw unsupported("getDirtyProperties");
    }

    default boolean isEmpty(Object dataEntity) {
        throw unsupported("isEmpty");
    }

    default boolean isQueryObj(Object dataEntity) {
        throw unsupported("isQueryObj");
    }

    /**
     * Pairs with setPkSnapshot; the set holds each table's keys as they were loaded.
     */
    default PkSnapshotSet getPkSnapshot(Object dataEntity) {
        throw unsupported("getPkSnapshot");
    }

    default void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet) {
        throw unsupported("setPkSnapshot");
    }

    default void setFromDatabase(Object dataEntity) {
        throw unsupported("setFromDatabase");
    }

    default void setFromDatabase(Object dataEntity, boolean clearDirty) {
        throw unsupported("setFromDatabase");
    }

    /**
     * Whether the type is locked against changes; a type is not unless it says so.
     */
    default boolean isUnmodifiable() {
        return false;
    }

    /**
     * Throws when the type is locked against changes.
     */
    default void checkUnmodifiable() {
        // Depends only on isUnmodifiable, so a type that overrides it to return true makes every
        // call here throw, e.g. "Order is unmodifiable".
        if (isUnmodifiable()) {
            throw new UnsupportedOperationException(getName() + " is unmodifiable");
        }
    }

    default Set<String> getFullIndexFields() {
        throw unsupported("getFullIndexFields");
    }

    default boolean isFullIndexDataSynced() {
        throw unsupported("isFullIndexDataSynced");
    }

    default Object getDataEntityReferenceSchema() {
        throw unsupported("getDataEntityReferenceSchema");
    }

    default void setDataEntityReferenceSchema(Object dataEntityReferenceSchema) {
        throw unsupported("setDataEntityReferenceSchema");
    }

    /**
     * These four getters return marker interfaces, not IDataEntityProperty.
     */
    default IModifyTimeProperty getModifyTimeProperty() {
        throw unsupported("getModifyTimeProperty");
    }

    default IModifierProperty getModifierProperty() {
        throw unsupported("getModifierProperty");
    }

    default ICreateTimeProperty getCreateTimeProperty() {
        throw unsupported("getCreateTimeProperty");
    }

    default ICreatedByProperty getCreatedByProperty() {
        throw unsupported("getCreatedByProperty");
    }

    default String toPlainString() {
        throw unsupported("toPlainString");
    }

    /**
     * Whether entities of this type are not stored in the database.
     */
    default boolean isDbIgnore() {
        return false;
    }

    /**
     * The error of an operation that only a dynamic entity type supports.
     */
    default UnsupportedOperationException unsupported(String operation) {
        // Returns rather than throws, so callers write throw unsupported(...); e.g. "Order" and
        // "getFlag" give "Order does not support getFlag".
        return new UnsupportedOperationException(getName() + " does not support " + operation);
    }
}
