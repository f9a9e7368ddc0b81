/*
 * Describes a runtime entity type: a named, ordered collection of dynamic properties from which
 * DynamicObject instances are created and whose per-instance state (dirty flags, primary-key
 * snapshots, database origin) is read and written through the type. Properties are added through
 * the register methods or replaced wholesale by resetProperties, which renumbers ordinals and
 * drops the cached JSON property list. The primary key, the audit properties, the estimated row
 * length and the JSON property list are found lazily on first request and cached. Extract builds a
 * trimmed copy holding only selected properties, and clone builds a deep copy that ends with
 * afterClone resetting those caches.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.CustomRouteMap;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.ICreateTimeProperty;
import kd.bos.dataentity.metadata.ICreatedByProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IModifierProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;

@KSObject
@SdkPublic
public class DynamicObjectType extends DynamicMetadata
    implements IDataEntityType, Serializable, Cloneable {

    public static final String LocalePropertyName = "multilanguagetext";
    public static final String LOCALEID = "localeid";
    private static final long serialVersionUID = 6866356868144388975L;
    private static final String ERROR_CODE = "??????";
    private static final String BOS_DATAENTITY = "bos-dataentity";

    /**
     * Transient, so it is not serialized; clone resets it to null on the copy.
     */
    private transient Object dataEntityReferenceSchema;
    /**
     * When blank, getExtendName falls back to _name; it also takes part in equality and hashing.
     */
    private String _extendName;// 扩展名
    private String _name;
    private String cacheFlag;
    private DataEntityCacheType _cacheType;// 缓存类型
    private String _tableName;
    private LocaleString displayName;
    private List<ISimpleProperty> sortProperties;
    /**
     * Used only when CustomRouteMap has no route key registered for this type's name.
     */
    private String dbRouteKey = "";
    /**
     * Lazy cache filled by getPrimaryKey; Extract sets it directly and afterClone clears it.
     */
    private ISimpleProperty _primaryKey;
    private DataEntityTypeFlag _flag = DataEntityTypeFlag.Class;

    /**
     * Parent type; checkUnmodifiable walks this chain upward.
     */
    IDataEntityType _parent;
    private IModifyTimeProperty modifyTimeProperty;
    private IModifierProperty modifierProperty;
    private ICreateTimeProperty createTimeProperty;
    private ICreatedByProperty createdByProperty;

    /**
     * Zero means "not computed yet" for getEstimatedRowLen.
     */
    private long estimatedLen;
    /**
     * When null, getClrType reports DynamicObject.class.
     */
    private Class<?> _clrType;
    private DynamicPropertyCollection _properties;
    /**
     * Cache of properties whose isJsonSerialize is true; resetProperties nulls it so it is
     * rebuilt.
     */
    private List<IDataEntityProperty> jsonSerializerProperties;
    /**
     * Transient, so a deserialized instance starts out modifiable (false).
     */
    private transient boolean unmodifiable;

    /**
     * Leaves _name null without validation, unlike the named constructor; the cache type defaults
     * to Share.
     */
    public DynamicObjectType() {
        this._cacheType = DataEntityCacheType.Share;
        this._properties = new DynamicPropertyCollection(new ArrayList<IDataEntityProperty>(), this);
    }

    /**
     * The name goes through setName, so a null or empty name throws before the property collection
     * is created.
     */
    public DynamicObjectType(String name) {
        this._cacheType = DataEntityCacheType.Share;
        this.setName(name);

        this._properties = new DynamicPropertyCollection(new ArrayList<IDataEntityProperty>(), this);
    }

    @Override
    @SimplePropertyAttribute
    @KSMethod
    public String getName() {
        return this._name;
    }

    @Override
    @JSONField(serialize = false)
    @SimplePropertyAttribute
    @KSMethod
    public final String getDBRouteKey() {
        // A route registered in CustomRouteMap under this type's name wins over the locally set
        // key.
        String customDBRouteKey = CustomRouteMap.getDBRouteKey(this._name);
        return customDBRouteKey == null ? this.dbRouteKey : customDBRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {

        this.dbRouteKey = dbRouteKey;
    }

    @Override
    @SimplePropertyAttribute
    @KSMethod
    public LocaleString getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(LocaleString name) {
        this.displayName = name;
    }

    @Override
    protected boolean isEquals(Object obj) {
        // Adds the extend name to the base comparison, so two types that are equal in the base
        // check but differ only in extend name are not equal.
        return super.isEquals(obj) && StringUtils.equals(this._extendName,
            ((DynamicObjectType) obj)._extendName);
    }

    @Override
    public int createHashCode() {
        // XOR with 0 for a null extend name leaves the base hash unchanged, matching isEquals
        // where two null extend names compare equal.
        return super.createHashCode() ^ (this._extendName == null ? 0 : this._extendName.hashCode());
    }

    public void setName(String value) {
        // Only null or empty names are rejected; IsValidIdentifier applies no other check.
        if (!IsValidIdentifier(value)) {
            throw new ORMArgInvalidException(ERROR_CODE,
                String.format(ResManager
                    .loadKDString("设置动态实体类型%s的名称失败,名称不规范", "DynamicObjectType_0", BOS_DATAENTITY),
                    value));
        }
        this._name = value;
    }

    @Override
    @SimplePropertyAttribute
    public final String getExtendName() {
        // A blank extend name (null, empty or whitespace) yields the base name, so toString always
        // shows one of the two.
        if (StringUtils.isBlank(this._extendName)) {
            return this._name;
        }
        return this._extendName;
    }

    @SdkInternal
    public final void setExtendName(String value) {
        this._extendName = value;
    }

    @SimplePropertyAttribute
    public String getCacheFlag() {
        return cacheFlag;
    }

    public void setCacheFlag(String cacheFlag) {
        this.cacheFlag = cacheFlag;
    }

    @Override
    @SdkInternal
    public final DataEntityCacheType getCacheType() {
        return _cacheType;
    }

    @SdkInternal
    public final void setCacheType(DataEntityCacheType value) {
        this._cacheType = value;
    }

    @SimplePropertyAttribute
    public final int getCacheTypeId() {
        // Numeric form of the cache type for serialization; setCacheTypeId maps it back through
        // forValue.
        return _cacheType.getValue();
    }

    @SdkInternal
    public final void setCacheTypeId(int value) {
        this._cacheType = DataEntityCacheType.forValue(value);
    }

    @Override
    @SimplePropertyAttribute
    public String getAlias() {
        return _tableName;
    }

    @Override
    public void setAlias(String value) {
        this._tableName = value;
    }

    /**
     * Returns false only for null or empty strings; any other text, including whitespace, passes.
     */
    private static boolean IsValidIdentifier(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        return true;
    }

    public final Class<?> getClrType() {
        if (_clrType == null) {
            return DynamicObject.class;
        }

        return _clrType;
    }

    /**
     * Creates a DynamicProperty, appends it to this type's collection and returns it; a null
     * propertyType throws before anything is added.
     */
    public final DynamicProperty registerProperty(String name, Class<?> propertyType,
        Object defaultValue, boolean isReadonly) {
        if (propertyType == null) {
            throw new ORMArgInvalidException(
                ERROR_CODE, String.format(ResManager
                    .loadKDString("对实体类型%1$s注册简单属性%2$s失败,属性类型propertyType不能为空！", "DynamicObjectType_1",
                        BOS_DATAENTITY),
                    this.getName(), name));
        }

        // Primitive types get a non-null zero default, since null cannot be stored in a primitive:
        // boolean.class gets false, and e.g. int.class gets ConvertUtils.convert(0, int.class), an
        // Integer 0.
        if (propertyType.isPrimitive() && defaultValue == null) {
            if (propertyType == boolean.class) {
                defaultValue = false;
            } else {
                defaultValue = ConvertUtils.convert(0, propertyType);
            }
        }

        DynamicProperty property = new DynamicProperty(name, propertyType, defaultValue, isReadonly);

        this.addProperty(property);

        return property;
    }

    public void addProperty(DynamicProperty property) {
        // Appends to the shared DynamicPropertyCollection, which was constructed with this type as
        // owner.
        this._properties.add(property);
    }

    public final DynamicProperty registerSimpleProperty(DynamicSimpleProperty property) {
        this.addProperty(property);

        return property;
    }

    public DynamicCollectionProperty getLocaleProperty() {
        // Casts to DynamicCollectionProperty, so a non-collection property with this name throws
        // ClassCastException; returns null when none exists.
        return (DynamicCollectionProperty) getProperty(LocalePropertyName);
    }

    @JSONField(serialize = false)
    @SdkInternal
    public DynamicObjectType getOrCreateLocaleType() {
        // If the locale collection already exists its item type is reused, so repeated calls add
        // no second locale property.
        DynamicCollectionProperty cp = (DynamicCollectionProperty) this
            .getProperty(LocalePropertyName);
        if (cp != null) {
            return (DynamicObjectType) cp.getItemType();
        }
        // The locale table name is the owner alias plus "_L", e.g. alias T_ORDER gives T_ORDER_L;
        // a null alias becomes "null_L" through string concatenation.
        String tableName = this.getAlias() + "_L";
        DynamicObjectType localeDt = new DynamicObjectType("locale");
        localeDt.setAlias(tableName);

        // The item type gets a primary key pkid mapped to column Fpkid and a localeid column
        // FLocaleId, both built by the overridable factory methods below.
        String pkName = "pkid";
        DynamicSimpleProperty prop = createLocaleTypePkProperty();
        prop.setName(pkName);
        prop.setPrimaryKey(true);
        prop.setAlias("F" + pkName);
        localeDt.registerSimpleProperty(prop);

        prop = createLocaleTypeLocaleProperty();
        prop.setName(LOCALEID);
        prop.setAlias("FLocaleId");
        localeDt.registerSimpleProperty(prop);

        // Attaching the locale type under the fixed name is what lets later calls find it through
        // getProperty.
        cp = new DynamicLocaleProperty(LocalePropertyName, localeDt);
        this.addProperty(cp);
        return localeDt;
    }


    /**
     * Overridable factory for the locale primary key: a String property with no default; the
     * caller renames it and marks it as the key.
     */
    protected DynamicSimpleProperty createLocaleTypePkProperty() {
        return new DynamicSimpleProperty("pkid", String.class, null);
    }

    /**
     * Overridable factory for the locale id property, a String defaulting to "zh_CN".
     */
    protected DynamicSimpleProperty createLocaleTypeLocaleProperty() {
        return new DynamicSimpleProperty(LOCALEID, String.class, "zh_CN");
    }

    public final DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        // A complex property without a target type is rejected before it is added.
        if (property.getComplexType() == null) {
            throw new ORMArgInvalidException(
                ERROR_CODE, String.format(ResManager
                    .loadKDString("对实体类型%1$s注册复杂属性%2$s失败,属性类型dataEntityType不能为空！", "DynamicObjectType_2",
                        BOS_DATAENTITY),
                    this.getName(), property.getName()));
        }

        this.addProperty(property);

        return property;
    }

    public final DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        // A collection property without an item type is rejected before it is added.
        if (property.getDynamicCollectionItemPropertyType() == null) {
            throw new ORMArgInvalidException(
                ERROR_CODE, String.format(ResManager
                    .loadKDString("对实体类型%1$s注册复杂属性%2$s失败,属性类型itemDataEntityType不能为空！", "DynamicObjectType_3",
                        BOS_DATAENTITY),
                    this.getName(), property.getName()));
        }

        this.addProperty(property);

        return property;
    }

    public DynamicProperty getProperty(String propertyName) {
        // Looks up by name in the property collection and casts the result to DynamicProperty.
        return (DynamicProperty) this._properties.get(propertyName);
    }

    @Override
    public final Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public Object createInstance(boolean isQueryObj) {
        return new DynamicObject(this, isQueryObj);
    }

    @Override
    public final ISimpleProperty getPrimaryKey() {
        // Scans once for the first simple property flagged as primary key and caches it; with no
        // such property the field stays null and every call rescans.
        if (this._primaryKey == null) {
            for (IDataEntityProperty prop : this._properties) {

                if (prop instanceof ISimpleProperty && ((ISimpleProperty) prop).isPrimaryKey()) {
                    this._primaryKey = (ISimpleProperty) prop;
                    break;
                }
            }
        }

        return this._primaryKey;
    }

    @Override
    public String toString() {
        return this.getExtendName();
    }

    @Override
    public String toPlainString() {
        return SerializationUtils.toJsonString(buildPlainStrMap());
    }

    protected Map<String, Object> buildPlainStrMap() {
        // Reads the fields directly, so an unresolved _primaryKey appears as "" and the custom
        // route from getDBRouteKey is not included.
        Map<String, Object> data = new HashMap<>(6);
        data.put("_name", this._name);
        data.put("_extendName", this._extendName);
        data.put("_tableName", this._tableName);
        data.put("_dbRouteKey", this.dbRouteKey);

        data.put("_primaryKey", this._primaryKey == null ? "" : this._primaryKey.getName());
        data.put("_displayName", String.valueOf(this.displayName));
        data.put("_clrType", this.getClrType().getName());
        data.put("_parent", this._parent == null ? "" : this._parent.getExtendName());
        if (this._properties != null) {
            List<Map<String, Object>> props = new ArrayList<>(this._properties.size());
            // Each property contributes its own map, so the JSON nests one entry per property in
            // collection order.
            for (IDataEntityProperty prop : this._properties) {
                props.add(prop.buildPlainStrMap());
            }
            data.put("props", props);
        }
        return data;
    }

    @Override
    public final DataEntityTypeFlag getFlag() {
        return this._flag;
    }

    @SdkInternal
    public final void setFlag(DataEntityTypeFlag value) {
        this._flag = value;
    }

    @Override
    public boolean isDirty(Object dataEntity) {
        // These state methods all go through ConvertToDynamicObject, so null or a
        // non-DynamicObject throws ORMArgInvalidException instead of failing later.
        return ConvertToDynamicObject(dataEntity).getDataEntityState().getDataEntityDirty();
    }

    @Override
    public List<IDataEntityProperty> getDirtyProperties(Object dataEntity) {
        return ConvertToDynamicObject(dataEntity).getDataEntityState().GetDirtyProperties();
    }

    @Override
    public List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean includeHasDefault) {
        return ConvertToDynamicObject(dataEntity).getDataEntityState().GetDirtyProperties(includeHasDefault);
    }

    @Override
    public boolean isEmpty(Object dataEntity) {
        // A null entity counts as empty; otherwise it is empty only when every property reports
        // empty, so a type with no properties returns true.
        if (dataEntity == null) {
            return true;
        }
        for (IDataEntityProperty prop : this.getProperties()) {
            if (!prop.isEmpty(dataEntity)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setDirty(Object dataEntity, boolean newValue) {
        ConvertToDynamicObject(dataEntity).getDataEntityState().setDirty(newValue);
    }

    @Override
    public PkSnapshotSet getPkSnapshot(Object dataEntity) {
        return ConvertToDynamicObject(dataEntity).getDataEntityState().getPkSnapshotSet();
    }

    @Override
    public boolean isQueryObj(Object dataEntity) {
        // Casts directly without ConvertToDynamicObject, so a non-DynamicObject raises
        // ClassCastException.
        return ((DynamicObject) dataEntity).isQueryObj();
    }

    @Override
    public void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet) {
        ConvertToDynamicObject(dataEntity).getDataEntityState().setPkSnapshotSet(pkSnapshotSet);
    }

    @Override
    public void setFromDatabase(Object dataEntity) {
        DynamicObject dynamicObject = ConvertToDynamicObject(dataEntity);
        // Marks the entity as loaded from the database; the two-argument form also passes
        // clearDirty to the state.
        dynamicObject.getDataEntityState().setFromDatabase(true);
    }

    @Override
    public void setFromDatabase(Object dataEntity, boolean clearDirty) {
        DynamicObject dynamicObject = ConvertToDynamicObject(dataEntity);
        dynamicObject.getDataEntityState().setFromDatabase(true, clearDirty);
    }

    private static DynamicObject ConvertToDynamicObject(Object dataEntity) {
        // Null and wrong-type input are reported separately; the second message includes the
        // object's toString.
        if (dataEntity == null) {
            throw new ORMArgInvalidException(
                ERROR_CODE,
                ResManager.loadKDString("转换对象为动态实体失败，要转换的对象不能为空！", "DynamicObjectType_4", BOS_DATAENTITY));
        }

        if (!(dataEntity instanceof DynamicObject)) {
            throw new ORMArgInvalidException(
                ERROR_CODE, String.format(ResManager.loadKDString(
                    "转换对象%s为动态实体失败，该对象必须是DynamicObject类型！", "DynamicObjectType_5", BOS_DATAENTITY),
                    dataEntity.toString()));
        }

        return (DynamicObject) dataEntity;
    }

    @Override
    @CollectionPropertyAttribute(collectionItemPropertyType = DynamicProperty.class)
    @KSMethod
    public DataEntityPropertyCollection getProperties() {
        return _properties;
    }

    //#region Clone

    public final DynamicObjectType Extract(ExtractOption option) {
        // With no option the same instance is returned, not a copy.
        if (option == null) {
            return this;
        }
        return Extract(this, option);

    }

    private static DynamicObjectType Extract(DynamicObjectType sourceDt, ExtractOption option) {
        // The option chooses properties by type name; null means "no selection for this type", and
        // the source type is returned shared rather than copied.
        Set<String> selectedProperties = option.GetExtractedProperties(sourceDt.getName());
        if (selectedProperties == null) {
            return sourceDt;
        }

        // Only the CLR type, flag and name are copied; alias, extend name, display name and route
        // key stay at constructor defaults on the extract.
        DynamicObjectType cloneDt = new DynamicObjectType();
        cloneDt._clrType = sourceDt._clrType;
        cloneDt._flag = sourceDt._flag;
        cloneDt._name = sourceDt._name;

        // The key name comes from the cached field, so if getPrimaryKey was never called on the
        // source it is null here and the extract's own getPrimaryKey finds the key later by
        // scanning.
        String pk = (sourceDt._primaryKey == null)
            ? null
            : sourceDt._primaryKey.getName();
        // Example: with properties id, name, qty and selection {id, name}, the extract holds
        // clones of id and name, numbered 0 and 1 by resetProperties.
        List<IDataEntityProperty> newProperties = new ArrayList<IDataEntityProperty>();

        for (IDataEntityProperty property : sourceDt.getProperties()) {
            String currentPropertyName = property.getName();

            if (!exists(selectedProperties, currentPropertyName)) {
                continue;
            }

            try {
                //property.clone can cast to DynamicProperty, but IDataEntityProperty doesn't support it
                DynamicProperty cloneProperty = (DynamicProperty) property.clone();
                // Collection and complex properties are retargeted to an extracted copy of their
                // nested type, chosen by that type's name under the same option, so the trimming
                // applies at every level.
                DynamicCollectionProperty colp = cloneProperty instanceof DynamicCollectionProperty
                    ? (DynamicCollectionProperty) cloneProperty
                    : null;
                if (colp != null) {
                    DynamicObjectType extractedDt = Extract((DynamicObjectType) colp
                            .getDynamicCollectionItemPropertyType(),
                        option);
                    colp._collectionItemPropertyType = extractedDt;
                } else {
                    DynamicComplexProperty cpx = cloneProperty instanceof DynamicComplexProperty
                        ? (DynamicComplexProperty) cloneProperty
                        : null;
                    if (cpx != null) {
                        DynamicObjectType extractedDt = Extract(
                            (DynamicObjectType) cpx.getDynamicComplexPropertyType(), option);
                        cpx._dynamicComplexPropertyType = extractedDt;
                    }
                }
                newProperties.add(cloneProperty);
            } catch (CloneNotSupportedException e) {
            }
        }

        // Installing the list assigns ordinals in list order and attaches the collection to the
        // new type.
        cloneDt.resetProperties(newProperties);

        DynamicProperty newPk = null;
        RefObject<IDataEntityProperty> newPkRef = new RefObject<IDataEntityProperty>(newPk);
        // The key is looked up again by name in the new collection so the cached key points at the
        // cloned property, not the source one.
        boolean hasPk = (pk != null)
            ? cloneDt.getProperties().tryGetValue(pk, newPkRef)
            : false;
        newPk = (DynamicProperty) newPkRef.argvalue;
        if (hasPk) {
            cloneDt._primaryKey = (DynamicSimpleProperty) newPk;
        }
        return cloneDt;
    }

    protected void resetProperties(List<IDataEntityProperty> newProperties) {
        // The JSON property cache must be dropped because it holds entries from the old
        // collection.
        this.jsonSerializerProperties = null;
        this._properties = new DynamicPropertyCollection(newProperties, this);
        // Ordinals are reassigned from 0 in list order, so they stay contiguous after properties
        // are filtered out or replaced.
        int i = 0;
        for (IDataEntityProperty prop : newProperties) {
            DynamicProperty p = (DynamicProperty) prop;
            p.setOrdinal(i);
            i++;
        }
    }

    private static boolean exists(Set<String> array, String str) {
        // A null set counts as containing nothing.
        if (array != null) {
            return array.contains(str);
        }

        return false;
    }

    //#endregion
    @Override
    public IDataEntityType getParent() {
        return _parent;
    }

    @Override
    public Object getParent(Object dataEntity) {
        // Only DynamicObject entities can report a parent; any other object, including null,
        // yields null.
        if (dataEntity instanceof DynamicObject) {
            return ((DynamicObject) dataEntity).getParent();
        }

        return null;
    }

    @Override
    public List<ISimpleProperty> getSortProperties() {
        // Lazily creates a mutable list and returns it, so callers add sort properties to it in
        // place.
        if (this.sortProperties == null) {
            this.sortProperties = new ArrayList<>();
        }
        return this.sortProperties;
    }

    public boolean isInheritFrom(String entityNumber) {
        return false;
    }

    @Override
    @KSMethod
    public synchronized List<IDataEntityProperty> getJsonSerializerProperties() {
        // Built once from the current properties in collection order; synchronized so concurrent
        // first calls build a single list.
        if (this.jsonSerializerProperties == null) {
            this.jsonSerializerProperties = new ArrayList<IDataEntityProperty>();
            for (IDataEntityProperty prop : this.getProperties()) {
                if (prop.isJsonSerialize()) {
                    this.jsonSerializerProperties.add(prop);
                }
            }
        }
        return this.jsonSerializerProperties;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The base clone is shallow, so the property collection and caches are shared until they
        // are replaced below.
        DynamicObjectType cloneDT = (DynamicObjectType) super.clone();

        // The reference schema is cleared so the copy does not share it with this type.
        cloneDT.setDataEntityReferenceSchema(null);

        List<IDataEntityProperty> cloneProperties = new ArrayList<IDataEntityProperty>();
        // Copying into a separate list first means the loop never iterates over a collection that
        // resetProperties replaces.
        cloneProperties.addAll(this.getProperties());

        List<IDataEntityProperty> newProperties = new ArrayList<IDataEntityProperty>(
            this.getProperties().size());

        for (IDataEntityProperty property : cloneProperties) {
            // Each property is cloned and re-parented to the copy, so changes to the clone's
            // properties do not reach this type.
            DynamicProperty cloneProp = (DynamicProperty) property.clone();
            cloneProp.setParent(cloneDT);

            newProperties.add(cloneProp);
        }

        cloneDT.resetProperties(newProperties);

        // The property afterClone hooks run only after the whole new collection is installed, so
        // each hook sees the full, renumbered set.
        for (IDataEntityProperty property : cloneDT.getProperties()) {
            DynamicProperty cloneProp = (DynamicProperty) property;
            cloneProp.afterClone();

        }

        // Last step: clears cached special properties and the unmodifiable flag, since the shallow
        // copy still pointed at this type's properties.
        cloneDT.afterClone();
        return cloneDT;
    }

    protected void afterClone() {
        // Each cleared field is found again by its lazy getter on next use.
        this._primaryKey = null;
        this.createdByProperty = null;
        this.createTimeProperty = null;
        this.modifierProperty = null;
        this.modifyTimeProperty = null;
        this.unmodifiable = false;
    }

    @Override
    @SdkInternal
    public boolean isUnmodifiable() {
        return unmodifiable;
    }

    protected void setUnmodifiable(boolean unmodifiable) {
        this.unmodifiable = unmodifiable;
    }

    @Override
    public void checkUnmodifiable() {
        // Ancestors are checked first, so an unmodifiable parent blocks changes to every child
        // type even when the child itself is modifiable.
        if (this.getParent() != null) {
            this.getParent().checkUnmodifiable();
        }
        if (this.isUnmodifiable()) {
            throw new RuntimeException(
                ResManager.loadKDString("实体元数据是单例对象，不允许修改！", "DynamicObjectType_6", BOS_DATAENTITY));
        }
    }

    @Override
    public Set<String> getFullIndexFields() {
        // Returns a fresh empty set on each call, so callers may change it without affecting this
        // type.
        return new HashSet<>();
    }

    @Override
    public boolean isFullIndexDataSynced() {
        return false;
    }

    @Override
    public Object getDataEntityReferenceSchema() {
        return dataEntityReferenceSchema;
    }

    @Override
    public void setDataEntityReferenceSchema(Object dataEntityReferenceSchema) {
        this.dataEntityReferenceSchema = dataEntityReferenceSchema;
    }

    @Override
    public IModifyTimeProperty getModifyTimeProperty() {
        // The four audit getters each cache the first property that implements the matching
        // interface; when none exists they return null and rescan on every call.
        if (this.modifyTimeProperty == null) {
            for (IDataEntityProperty prop : this._properties) {
                if (prop instanceof IModifyTimeProperty) {
                    this.modifyTimeProperty = (IModifyTimeProperty) prop;
                    break;
                }
            }
        }
        return this.modifyTimeProperty;
    }

    @Override
    public IModifierProperty getModifierProperty() {
        if (this.modifierProperty == null) {
            for (IDataEntityProperty prop : this._properties) {
                if (prop instanceof IModifierProperty) {
                    this.modifierProperty = (IModifierProperty) prop;
                    break;
                }
            }
        }
        return this.modifierProperty;
    }

    @Override
    public ICreateTimeProperty getCreateTimeProperty() {
        if (this.createTimeProperty == null) {
            for (IDataEntityProperty prop : this._properties) {
                if (prop instanceof ICreateTimeProperty) {
                    this.createTimeProperty = (ICreateTimeProperty) prop;
                    break;
                }
            }
        }
        return this.createTimeProperty;
    }

    @Override
    public ICreatedByProperty getCreatedByProperty() {
        if (this.createdByProperty == null) {
            for (IDataEntityProperty prop : this._properties) {
                if (prop instanceof ICreatedByProperty) {
                    this.createdByProperty = (ICreatedByProperty) prop;
                    break;
                }
            }
        }
        return this.createdByProperty;
    }

    @SdkInternal
    public final long getEstimatedRowLen() {

        // Zero doubles as "not computed", so a type whose estimate is 0 recomputes on each call.
        if (this.estimatedLen == 0) {
            // Complex properties are excluded here; collection properties are still counted.
            this.estimatedLen = getEstimatedLen(this._properties, false);

        }
        return this.estimatedLen;
    }

    private long getEstimatedLen(DataEntityPropertyCollection props,
        boolean includeComplexProp) {
        long len = 0;
        // Simple properties add their own estimate; collection item types are always summed
        // recursively, complex types only when includeComplexProp is true. Example: simple lengths
        // 10 and 20 plus a collection whose item type has one simple length 8 give 38.
        for (IDataEntityProperty prop : props) {
            if (prop instanceof ISimpleProperty) {
                ISimpleProperty sp = (ISimpleProperty) prop;
                len += sp.getEstimatedLen();
            } else if (includeComplexProp && (prop instanceof IComplexProperty)) {
                len += getEstimatedLen(((IComplexProperty) prop).getComplexType().getProperties(),
                    includeComplexProp);
            } else if (prop instanceof ICollectionProperty) {
                len += getEstimatedLen(
                    ((ICollectionProperty) prop).getItemType().getProperties(),
                    includeComplexProp);
            }
        }
        return len;
    }
}
