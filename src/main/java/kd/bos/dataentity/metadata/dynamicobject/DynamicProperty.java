/*
 * Describes one named, typed field of a dynamic entity type and reads and writes that field's
 * value inside a DynamicObject's data storage. The plain get and set methods first call
 * findTrueProperty, which finds the descriptor that belongs to the entity's actual type, either by
 * parent identity or by name. The "Fast" variants use this descriptor directly. Writes convert a
 * value of the wrong type to the property type, store null for a value equal to the default, and
 * fire a property-changed notification on the entity. The parent type, assigned by the owning
 * collection, decides whether the descriptor is frozen: a changed ordinal or parent is only
 * logged, while setCustomProperty runs the parent's checkUnmodifiable.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILongDataProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;

@KSObject
@SdkPublic
public class DynamicProperty extends DynamicMetadata implements IDataEntityProperty, ILongDataProperty, Serializable, Cloneable {

    private static final long serialVersionUID = 3957866699136368994L;
    private static final String ERROR_CODE = "??????";
    private static final String BOS_DATAENTITY = "bos-dataentity";
    private static final String SPAN_TYPE_DYNAMICPROPERTY = "DynamicProperty";
    private static final String SPAN_TAG_PROPERTY = "prop";
    private static final String SPAN_TAG_DT = "dt";
    private static final String SPAN_TAG_DATAENTITY = "dataentity";
    private static final Log logger = LogFactory.getLog(DynamicProperty.class);

    /**
     * Marks a descriptor not yet placed in a collection. DynamicPropertyCollection.add treats this
     * value as a new field and overwrites it with the list position.
     */
    public final static int DEFAULTORDINAL = -1;
    protected String _name;
   
    private String _alias = "";
    private LocaleString  displayName;
    protected Class<?> _propertyType;
    /**
     * The type whose property list is expected to hold this exact instance. isFromClone,
     * isUnmodifiable and the dotted parent paths are all derived from it.
     */
    IDataEntityType _parent;
    protected Object _defaultValue;
    /**
     * Cached result of InnerHasDefaultValue. It is recomputed only in the constructor and in
     * setDefaultValue.
     */
    protected boolean _hasDefaultValue;

    protected boolean _isReadonly;// 只读属性;
    @Deprecated
    protected Integer _cachedHashcode;

    /**
     * Position in the parent's property list. It is part of isEquals and createHashCode, so
     * changing it changes equality.
     */
    protected int _ordinal = DEFAULTORDINAL;
    
    public DynamicProperty() {
    }

    /**
     * Rejects an empty name and a null type before any field is set. _hasDefaultValue is computed
     * last because it reads both _defaultValue and _propertyType.
     */
    protected DynamicProperty(String name, Class<?> propertyType, Object defaultValue, boolean isReadonly) {
        if (!IsValidIdentifier(name)) {
            throw new ORMArgInvalidException(ERROR_CODE, String.format(
                    ResManager.loadKDString("name:%s不符合规范。", "DynamicProperty_0", BOS_DATAENTITY), name));
        }
        if (propertyType == null) {
            throw new ORMArgInvalidException(ERROR_CODE,
                    String.format(ResManager.loadKDString("propertyType不能为空", "DynamicProperty_1", BOS_DATAENTITY)));
        }
        this._name = name;
        this._propertyType = propertyType;
        this._defaultValue = defaultValue;
        this._isReadonly = isReadonly;
        this._hasDefaultValue = this.InnerHasDefaultValue();
    }

    /**
     * A zero of Integer, Long or BigDecimal counts as "no default". For example, an Integer
     * property with default 0 gives false and one with default 5 gives true. BigDecimal.equals
     * also compares scale, so only a zero of scale 0 matches here.
     */
    private boolean InnerHasDefaultValue() {
        if (this._defaultValue == null) {
            return false;
        } else if (_propertyType == Integer.class) {
            if (_defaultValue.equals(0)) {
                return false;
            }
        } else if (_propertyType == Long.class) {
            if (_defaultValue.equals(0L)) {
                return false;
            }
        } else if (_propertyType == BigDecimal.class) {
            if (_defaultValue.equals(new BigDecimal(0))) {
                return false;
            }
        }
        return _defaultValue != null;
    }

    /**
     * Only checks for emptiness, so any non-empty string is accepted as a name.
     */
    private static boolean IsValidIdentifier(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        return true;
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    @Override
    @KSMethod
    public boolean getReadOnly() {
        return _isReadonly;
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute
    @DefaultValueAttribute("")
    public String getAlias(){
    	return _alias;
    }

	public void setAlias(String alias) {
		this._alias = alias;
	}
	
	@Override
	@KSMethod
	@SimplePropertyAttribute
	public LocaleString getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(LocaleString name) {
		this.displayName = name;
	}

    @Override
    public Class<?> getPropertyType() {
        return _propertyType;
    }

    public final Object getDefaultValue() {
        return this._defaultValue;
    }

    public void setDefaultValue(Object value) {
        this._defaultValue = value;
        this._hasDefaultValue = InnerHasDefaultValue();
    }

    @Override
    public final boolean hasDefaultValue() {
        return this._hasDefaultValue;
    }

    public final boolean getIsReadOnly() {
        return _isReadonly;
    }

    @Override
    @KSMethod
    public final int getOrdinal() {
        return this._ordinal;
    }

    /**
     * Once the parent is frozen, a changed ordinal is logged at info level but is still assigned.
     */
    public final void setOrdinal(int value) {
        if (isUnmodifiable() && this._ordinal != value) {
            logger.info(getClass().getSimpleName() + " Ordinal is changed. old Ordinal :" + _ordinal
                    + " new Ordinal:" + value);
        }
        this._ordinal = value;
    }

    /**
     * Resolves the descriptor in this order: this one when its parent is the entity's type, then a
     * lookup by name in that type's collection, then a linear scan comparing names. If none of
     * these succeeds it reports and throws. A null entity throws at once.
     */
    public final DynamicProperty findTrueProperty(DynamicObject dataEntity) {
        if (dataEntity == null) {
            throw new ORMArgInvalidException(ERROR_CODE,
                    String.format(ResManager.loadKDString("寻找实体上%s对应的属性描述符失败，实体不能为空！",
                    "DynamicProperty_2", BOS_DATAENTITY), this.getName()));
        }
        DynamicObjectType dt = dataEntity.getDynamicObjectType();
        if (this.getParent() == dt) {
            return this;
        }
        DataEntityPropertyCollection properties = dt.getProperties();
        DynamicProperty find = (DynamicProperty) properties.get(this.getName());
        if (find != null) {
            return find;
        }
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if (p.getName() != null && p.getName().equals(this.getName())) {
                return (DynamicProperty) p;
            }
        }
        // The message lists every property name of the entity type, separated by spaces, so a name
        // mismatch can be spotted.
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            sb.append(p.getName()).append(" ");
        }
        ORMArgInvalidException e =
                new ORMArgInvalidException(ERROR_CODE,
                        String.format(ResManager.loadKDString("寻找实体上%s对应的属性描述符失败，实体不存在此属性！", "DynamicProperty_3", SubSystemType.BOS),
                        this.getName())
                                + String.format("[EntityType：%1$s Propeyties:%2$s]",
                                        dataEntity.getDynamicObjectType().getName(), sb.toString()));

        Map<String, Object> tags = new HashMap<>(3);
        tags.put(SPAN_TAG_PROPERTY, this);
        tags.put(SPAN_TAG_DT, dataEntity.getDynamicObjectType());
        tags.put(SPAN_TAG_DATAENTITY, dataEntity);
        // The tracer receives the exception together with the property, type and entity tags. The
        // explicit throw that follows ensures the call never returns normally.
        EntityTracer.throwException(SPAN_TYPE_DYNAMICPROPERTY,
                "findTrueProperty",
                null,
                e,
                tags);
        // 抛出异常
        throw e;
    }

    /**
     * No type resolution is done: this instance is the storage key. A stored null means the value
     * equals the default, because setValuePrivate stores null in that case, so the default is
     * returned.
     */
    public Object getDTValueFast(DynamicObject dataEntity) {
        Object localValue = dataEntity.getDataStorage().getLocalValue(this);
        if (localValue == null) {
            return this.getDefaultValue();
        }
        return localValue;
    }

    /**
     * Unchecked cast to the caller's T, so a wrong T fails with ClassCastException at the call
     * site, not here.
     */
    public final <T> T getDTValue(DynamicObject dataEntity) {
        DynamicProperty find = this.findTrueProperty(dataEntity);
        return (T) find.getDTValueFast(dataEntity);
    }

    @Override
    @KSMethod
    public Object getValue(Object dataEntity) {
        // Throws unless the argument is a non-null DynamicObject, then resolves the true property
        // before reading.
        DynamicObject obj = convertToDynamicObject(dataEntity);
        return this.getDTValue(obj);
    }

    @Override
    @KSMethod
    public Object getValueFast(Object dataEntity) {
        DynamicObject obj = convertToDynamicObject(dataEntity);
        return this.getDTValueFast(obj);
    }

    /**
     * Resolves the descriptor for the entity's type first, so a descriptor from a related type
     * still writes under the right key.
     */
    @KSMethod
    public final void setDTValue(DynamicObject dataEntity, Object newValue) {
        DynamicProperty find = this.findTrueProperty(dataEntity);
        find.setValuePrivate(dataEntity, newValue);
    }

    /**
     * Skips resolution, so the caller must already hold the descriptor of the entity's own type.
     */
    @KSMethod
    public void setDTValueFast(DynamicObject dataEntity, Object newValue) {
        this.setValuePrivate(dataEntity, newValue);
    }

    public final void resetDTValue(DynamicObject dataEntity) {
        DynamicProperty find = this.findTrueProperty(dataEntity);
        find.resetValuePrivate(dataEntity);
    }

    /**
     * Writes _defaultValue through setValuePrivate, which then stores null and fires a change
     * event if the old value differed.
     */
    private void resetValuePrivate(DynamicObject dataEntity) {
        if (this._isReadonly) {
            throw new OrmException("DynamicProperty.ResetValuePrivate", "ReadOnlyException");
        }
        this.setValuePrivate(dataEntity, this._defaultValue);
    }

    @SdkInternal
    protected void setValuePrivate(DynamicObject dataEntity, Object newValue) {
        if (this._isReadonly) {
            throw new OrmException("DynamicProperty.SetValuePrivate", "ReadOnlyException");
        }
        Object oldValue = null;
        if (!dataEntity.isInitializing()) {
            oldValue = dataEntity.getDataStorage().getLocalValue(this);
        }
        if (dataEntity.isInitializing() || (oldValue == null)
                || !isValueEquals(newValue, oldValue)) {
            if (newValue != null) {
                Class<?> newValueType = newValue.getClass();
                Class<?> pType = this.getPropertyType();
                // Boxed and primitive pairs such as Long and long, and subtypes of the property
                // type, skip conversion.
                if (isTypeNotEquals(newValueType, pType)) {
                    // A blank value of the wrong type becomes null for Date and zero for
                    // BigDecimal. For other types it is kept unconverted.
                    if (StringUtils.isBlank(newValue)) {
                        if (pType.equals(Date.class)) {
                            newValue = null;
                        } else if (pType.equals(BigDecimal.class)) {
                            newValue = BigDecimal.ZERO;
                        }
                    } else {
                        // An Integer is treated as epoch milliseconds, widened to long and passed
                        // to ConvertUtils. For example, 1000 becomes a Date one second after the
                        // epoch.
                        if (pType.equals(Date.class) && newValueType.equals(Integer.class)) {
                            long longTime = Long.parseLong(String.valueOf((Integer) newValue));
                            newValue = ConvertUtils.convert(longTime, pType);
                        } else if (pType.equals(Date.class) && newValueType.equals(String.class)) {// 务必注意必须使用Locale.US区域
                            // A digit-only string is handled like a number. Any other string is
                            // parsed in the pattern produced by Date.toString, and Locale.US keeps
                            // day and month names in English whatever the default locale is.
                            if (isNumeric(newValue.toString())) {
                                long longTime = Long.parseLong(newValue.toString());
                                newValue = ConvertUtils.convert(longTime, pType);
                            } else {
                                DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",
                                        Locale.US);
                                try {
                                    newValue = df.parse(newValue.toString());
                                } catch (ParseException e) {
                                    // A parse failure becomes a KDException that carries the
                                    // property name, the raw value and the parser's message.
                                    throw new KDException(BosErrorCode.bOS, String
                                            .format("setvalue fail,name: %s ,value: %s, errmsg:",
                                            this.getName(), newValue)

                                            + e.getMessage());
                                }
                            }
                        } else {
                            // All other mismatches are delegated to ConvertUtils. For example, the
                            // String "12" for an Integer property becomes 12.
                            newValue = ConvertUtils.convert(newValue, pType);
                        }
                    }
                }
            }
            // Storage holds only non-default values. A value equal to the default, or null, is
            // stored as null, and getDTValueFast turns it back into the default on read.
            if (newValue != null && !newValue.equals(this.getDefaultValue())) {
                dataEntity.getDataStorage().setLocalValue(this, newValue);
            } else {
                dataEntity.getDataStorage().setLocalValue(this, null);
            }
            // Receives the converted new value and the raw stored old value. The old value is null
            // while initializing or when the property was at its default.
            this.onPropertyChanged(dataEntity, newValue, oldValue);
        }
    }

    /**
     * True only for a non-blank string made entirely of digits. For example, "1700" gives true and
     * "12a" and "" give false.
     */
    private boolean isNumeric(String s) {
        if (s != null && !"".equals(s.trim())) {
            return s.matches("^\\d*$");
        } else {
            return false;
        }
    }

    /**
     * While the entity's reset-dirty-flag mode is on, the event always fires. Otherwise both sides
     * are replaced by the default when null before comparing, and no event fires during
     * initialization. For example, an old null and a new value equal to the default raise no
     * event.
     */
    protected void onPropertyChanged(DynamicObject dataEntity, Object newValue, Object oldValue) {
        boolean isChange = false;
        if (dataEntity.isResetDirtyFlag()) {
            isChange = dataEntity.isResetDirtyFlag();
        } else {
            Object v1 = oldValue == null ? this.getDefaultValue() : oldValue;
            Object v2 = newValue == null ? this.getDefaultValue() : newValue;
            isChange = !dataEntity.isInitializing() && !isValueEquals(v1, v2);
        }
        if (isChange) {

            DataEntityPropertyChangedEventArgs e = new DataEntityPropertyChangedEventArgs(this,
                    dataEntity, oldValue, newValue);
            dataEntity.OnPropertyChanged(e);// 触发修改属性通知
        }
    }

    /**
     * Boxed values for primitive types count as matching. Otherwise a mismatch means a different
     * class that is not a subtype: an Integer for a Number property matches, while an Integer for
     * a Long property does not.
     */
    private boolean isTypeNotEquals(Class<?> newValueType, Class<?> pType) {
        if (newValueType.equals(Long.class) && pType.equals(long.class)) {
            return false;
        } else if (newValueType.equals(Boolean.class) && pType.equals(boolean.class)) {
            return false;
        } else if (newValueType.equals(Integer.class) && pType.equals(int.class)) {
            return false;
        } else if (pType == null) {
            return false;
        } else {
            return newValueType != pType && !pType.isAssignableFrom(newValueType);
        }
    }

    @Override
    @KSMethod
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = convertToDynamicObject(dataEntity);
        setDTValue(obj, value);
    }

    @Override
    @KSMethod
    public void setValueFast(Object dataEntity, Object value) {
        DynamicObject obj = convertToDynamicObject(dataEntity);
        setDTValueFast(obj, value);
    }

    /**
     * A null or a non-DynamicObject argument builds a message with the dotted parent path and
     * property name, is reported to EntityTracer, and is thrown.
     */
    private DynamicObject convertToDynamicObject(Object dataEntity) {
        if (dataEntity == null) {
            ORMArgInvalidException e = new ORMArgInvalidException(ERROR_CODE, String.format(
                    ResManager.loadKDString("给字段【%1$s.%2$s】取值或赋值失败：传入的父实体值为空。", "DynamicProperty_6", BOS_DATAENTITY),
                    this.buildFullParentName(), this.getName()));
            Map<String, Object> tags = new HashMap<>(2);
            tags.put(SPAN_TAG_PROPERTY, this);
            tags.put(SPAN_TAG_DATAENTITY, dataEntity);
            EntityTracer.throwException(SPAN_TYPE_DYNAMICPROPERTY,
                    "convertToDynamicObject",
                    null,
                    e,
                    tags);
            throw e;
        }
        if (!(dataEntity instanceof DynamicObject)) {
            ORMArgInvalidException e = new ORMArgInvalidException(ERROR_CODE, String.format(
                    ResManager.loadKDString("给字段【%1$s.%2$s】取值或赋值失败：传入的父实体值【%3$s】不是DynamicObject类型。", "DynamicProperty_7",
                    BOS_DATAENTITY), this.buildFullParentName(), this.getName(),
                    dataEntity.toString()));
            Map<String, Object> tags = new HashMap<>(2);
            tags.put(SPAN_TAG_PROPERTY, this);
            tags.put(SPAN_TAG_DATAENTITY, dataEntity);
            EntityTracer.throwException(SPAN_TYPE_DYNAMICPROPERTY,
                    "convertToDynamicObject",
                    null,
                    e,
                    tags);
            throw e;
        }
        return (DynamicObject) dataEntity;
    }

    /**
     * Walks the parent chain upward and joins the names in reverse, outermost first. For example,
     * a parent "entry" whose parent is "bill" gives "bill.entry". One parent returns its name, and
     * no parent returns "".
     */
    private String buildFullParentName() {
        List<String> parentNames = new ArrayList<>(1);
        IDataEntityType parent = this.getParent();
        while (parent != null) {
            parentNames.add(parent.getName());
            parent = parent.getParent();
        }
        if (parentNames.isEmpty()) {
            return "";
        }
        if (parentNames.size() == 1) {
            return parentNames.get(0);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = parentNames.size(); i > 0; i--) {
            sb.append(parentNames.get(i - 1));
            if (i > 1) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Casts without a type check. Beyond super.isEquals it compares name, type identity and
     * ordinal, the same fields that createHashCode uses.
     */
    @Override
    protected boolean isEquals(Object obj) {
        DynamicProperty other = (DynamicProperty) obj;
        return super.isEquals(obj) && StringUtils.equals(other._name, this._name)
                && other._propertyType == _propertyType && other._ordinal == _ordinal;
    }

    /**
     * Null-safe equality in which null equals only null.
     */
    protected boolean isValueEquals(Object v1, Object v2) {
        if (v1 == null && v2 == null) {
            return true;
        }
        if (v1 == null) {
            return false;
        }
        return v1.equals(v2);
    }

    /**
     * XOR of the name hash, the type hash and the ordinal, the same fields that isEquals compares.
     */
    @Override
    public int createHashCode() {
        return _name.hashCode() ^ this.getPropertyType().hashCode() ^ _ordinal;
    }

    @Override
    public IDataEntityType getParent() {
        return this._parent;
    }

    /**
     * When the descriptor is frozen and the parent changes, the change is logged at debug level
     * but still applied.
     */
    void setParent(IDataEntityType parent) {
        if (isUnmodifiable() && this._parent != parent) {
            logger.debug(getClass().getSimpleName() + " parent is changed. old parent :"
                    + _parent.getName() + " new parent:" + (parent == null ? "" : parent.getName()));
        }

        this._parent = parent;
    }

    @Override
    public String toString() {
        return _name;
    }

	/**
	 * Every call throws OrmException.
	 */
	@Override
	public boolean isEmpty(Object dataEntity) {
		throw new OrmException("####", "not support!!!");
	}
	
	/**
	 * Starts at -1 and is only stored and returned here. Like bitPos, it is assigned through the
	 * ILongDataProperty setters.
	 */
	private int nullBit = -1;

	@Override
	public int getNullBit() {
		return this.nullBit;
	}

	@Override
	public void setNullBit(int nullBit) {
		this.nullBit = nullBit;
	}
	
	private int bitPos = -1;

	@Override
	public int getBitPos() {
		return this.bitPos;
	}

	@Override
	public void setBitPos(int bitPos) {
		this.bitPos = bitPos;
	}

    /**
     * do nothing
     */
    protected void afterClone() {}

    /**
     * A descriptor that is not a member of its parent's list is never considered frozen. Otherwise
     * the answer comes from the parent.
     */
    private boolean isUnmodifiable() {
        if (!isFromClone()) {
            return _parent.isUnmodifiable();
        }
        return false;
    }

    /**
     * Leaves the decision to the parent's checkUnmodifiable. Descriptors for which isFromClone is
     * true skip the check.
     */
    protected void checkUnmodifiable() {
        if (!isFromClone()) {
            _parent.checkUnmodifiable();
        }
    }

    /**
     * Membership is tested by identity, not equals. A clone keeps the same parent reference but is
     * not in that parent's list, so it yields true, as do a missing parent or a missing property
     * list.
     */
    protected boolean isFromClone() {
        if (_parent == null || _parent.getProperties() == null) {
            return true;
        }

        for (IDataEntityProperty property : _parent.getProperties()) {
            if (property == this) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * A ConcurrentHashMap, so null keys or values are rejected with NullPointerException.
     */
    private Map<String, Object> customProperties = new ConcurrentHashMap<>();
    
    public Object getCustomProperty(String key) {
        return this.customProperties.get(key);
    }
    
    /**
     * Returns the map's live key view, not a copy.
     */
    public Set<String> getCustomPropertyKeys() {
        return this.customProperties.keySet();
    }
    
    public void setCustomProperty(String key, Object value) {
        checkUnmodifiable();
        this.customProperties.put(key, value);
    }
    
    @Override
    public String toPlainString() {
        return SerializationUtils.toJsonString(buildPlainStrMap());
    }

    @Override
    public Map<String, Object> buildPlainStrMap() {
        Map<String, Object> data = new HashMap<>(6);
        data.put("_name", this._name);
        data.put("_alias", this._alias);
        data.put("_displayName", String.valueOf(this.displayName));
        data.put("_propertyType", this._propertyType == null ? null : this._propertyType.getName());
        List<String> parentPaths = new ArrayList<>(3);
        IDataEntityType parentEntity = this._parent;
        while (parentEntity != null) {
            parentPaths.add(0, parentEntity.getName());
            parentEntity = parentEntity.getParent();
        }
        data.put("_parent", parentPaths.isEmpty() ? null : String.join(".",  parentPaths.toArray(new String[parentPaths.size()])));
        data.put("_ordinal", this._ordinal);
        return data;
    }
}
