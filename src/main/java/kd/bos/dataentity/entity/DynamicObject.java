/*
 * Holds the values of one entity instance whose shape comes from a DynamicObjectType, and reads
 * and writes them by property name, index or property object. Values live in an IDataStorage
 * chosen at construction, where each property's ordinal is its slot. Property objects perform the
 * reads and writes against this object, and get results pass through ObjectConverter to the
 * property's type or to a requested class. Names holding a dot or a closing bracket are treated as
 * paths such as a.b_s[0].c and walked segment by segment across DynamicObjects, Maps, Lists and
 * plain objects through reflection. Property-change events mark the changed ordinal in a lazily
 * created dirty bit set.
 */
package kd.bos.dataentity.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DynamicObjectSerializer;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础实体类。实体对象数据源实现，负责实体对象数据存取。 是在平台里使用最频繁的一类对象。
 * 
 */
@KSObject
@JsonSerialize(using = DynamicObjectSerializer.class)
@SdkPublic
public class DynamicObject extends DataEntityBase implements Serializable {
	private static final long serialVersionUID = 4259350041532815092L;

	/**
	 * Error code passed with every ORMArgInvalidException and ORMDesignException this class
	 * raises.
	 */
	private static final String ERROR_CODE = "??????";
	/**
	 * Resource group passed to ResManager.loadKDString together with each message key.
	 */
	private static final String BOS_DATAENTITY = "bos-dataentity";
	/**
	 * Span type under which failed name lookups in set and get are reported to EntityTracer.
	 */
	private static final String SPAN_TYPE_DYNAMICOBJECT = "DynamicObject";

	/**
	 * Type describing this object's properties; the no-argument constructor leaves it, and the
	 * storage, null.
	 */
	private DynamicObjectType dt;

	/**
	 * Holds one slot per property, addressed by the property's ordinal, and can be replaced
	 * through setDataStorage.
	 */
	private IDataStorage dataStorage;

	/**
	 * Ordinals of properties changed since the set was created; being transient it is not
	 * serialized, so getLastDirty rebuilds it empty on first use after deserialization.
	 */
	private transient BitSet lastDirty;

	/**
	 * Recorded only by the constructor taking a boolean and read back only through isQueryObj.
	 */
	private boolean isQueryObj;

	/**
	 * <p>
	 * 获取最后一次更新时的脏值
	 * </p>
	 * @return
	 */
	public BitSet getLastDirty() {
		// Created on first use; callers receive the live set, so clearing it resets the tracking.
		if (lastDirty == null) {
			lastDirty = new BitSet();
		}
		return lastDirty;
	}

	@Override
	public void OnPropertyChanged(java.beans.PropertyChangeEvent e) {
		// Sets the bit at the changed property's ordinal before the base class handles the event;
		// the cast requires events arriving here to be DataEntityPropertyChangedEventArgs,
		// otherwise ClassCastException is thrown.
		getLastDirty().set(((DataEntityPropertyChangedEventArgs) e).getProperty().getOrdinal(), true);
		super.OnPropertyChanged(e);
	}

	/**
	 * 构造函数
	 */
	public DynamicObject() {
	}

	/**
	 * 构造函数
	 * 
	 * @param dt
	 * @param id
	 */
	public DynamicObject(DynamicObjectType dt, Object id) {
		// Checks run in order (missing type, abstract type, interface type), and each throws
		// ORMArgInvalidException with a localized message.
		if (dt == null) {
			throw new ORMArgInvalidException(ERROR_CODE,
					ResManager.loadKDString("构造动态实体失败，构造参数：实体类型dt不能为空!", "DynamicObject_0", BOS_DATAENTITY));
		}
		// 抽象类不允许被实例化
		if (dt.getFlag() == DataEntityTypeFlag.Abstract) {
			throw new ORMArgInvalidException(ERROR_CODE, String
					.format(ResManager.loadKDString("构造动态实体失败，{0}为抽象类型，不允许被实例化！", "DynamicObject_1", BOS_DATAENTITY), dt.getName()));
		}
		// 接口类型不允许被实例化
		if (dt.getFlag() == DataEntityTypeFlag.Interface) {
			throw new ORMArgInvalidException(ERROR_CODE, String
					.format(ResManager.loadKDString("构造动态实体失败，{0}为接口类型，不允许被实例化！", "DynamicObject_2", BOS_DATAENTITY), dt.getName()));
		}
		// The type is stored before storage is built, because both storage constructors read
		// this.dt.
		this.dt = dt;
		// 动态实体分配内存
		if (Boolean.getBoolean("dynamicobject.longdatastorage")) {
			// Boolean.getBoolean reads the JVM system property dynamicobject.longdatastorage and
			// is true only when it equals "true" ignoring case; then LongDataStorage is used,
			// otherwise ArrayStorage.
			this.dataStorage = new LongDataStorage(this.dt);
		} else {
			this.dataStorage = new ArrayStorage(this.dt);
		}
		// The key is set only after storage exists, since the primary key property writes into
		// this object; a null id leaves that slot as the storage initialized it.
		if (id != null) {
			dt.getPrimaryKey().setValue(this, id);
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param dt
	 */
	public DynamicObject(DynamicObjectType dt) {
		this(dt, null);
	}

	/**
	 * 构造函数
	 * 
	 * @param dt
	 * @param isQueryObj
	 */
	public DynamicObject(DynamicObjectType dt, boolean isQueryObj) {
		// The full typed constructor runs first, so the type checks apply before the query flag is
		// recorded.
		this(dt, null);
		this.isQueryObj = isQueryObj;
	}

	/**
	 * 获取动态实体类型
	 * 
	 * @return
	 */
	@KSMethod
	public final DynamicObjectType getDynamicObjectType() {
		return dt;
	}

	/**
	 * 获取动态实体类型
	 */
	@Override
	@KSMethod
	public IDataEntityType getDataEntityType() {
		return dt;
	}

	/**
	 * 内在存储数据
	 * 
	 * @return
	 */
	@SdkInternal
	public final IDataStorage getDataStorage() {
		return dataStorage;
	}

	/**
	 * 内在存储数据
	 * 
	 * @param value
	 */
	@SdkInternal
	public final void setDataStorage(IDataStorage value) {
		// Replaces the whole value store without checking that its slot count matches dt.
		dataStorage = value;
	}

	/**
	 * 创建属性值存储对象
	 * 
	 * @return
	 */
	protected IDataStorage createDataStorage() {
		// Always builds an ArrayStorage sized to dt's properties, whatever the system property the
		// constructor reads; the constructors here assign storage directly instead of calling
		// this.
		return new ArrayStorage(this.dt);
	}

	/**
	 * 以属性名称设置属性值
	 * 
	 * @param propertyName
	 * @param value
	 */
	@KSMethod
	public final void set(String propertyName, Object value) {
		// The keyed property map is tried first; a hit writes with setValueFast and returns, and
		// only a miss reaches the name and path handling below.
		IDataEntityProperty dp = dt.getProperties().get(propertyName);
		// 该属性存在，直接设定对应属性值
		if (dp != null) {
			dp.setValueFast(this, value);
			return;
		}
		// 点边下标示设值，例如：a.b_s[0].c
		if (propertyName.indexOf('.') == -1 && propertyName.lastIndexOf(']') == -1) {
			// A name with no dot and no closing bracket cannot be a path, so a miss here ends in
			// ORMDesignException.
			dp = dt.getProperties().get(propertyName);
			if (dp == null) {
				String msg = String.format(
						ResManager.loadKDString("实体类型%1$s中不存在名为%2$s的属性", "DynamicObject_3", BOS_DATAENTITY), dt.getName(),
						propertyName);
				// 存在父实体类型
				if (dt.getParent() != null) {
					// 找到主体类型
					IDataEntityType mainEntity = null;
					// For a nested type the message is rebuilt to also name the top-level entity;
					// if climbing the parents throws, that exception's text is appended to the
					// plain message instead.
					try {
						mainEntity = findMainEntity(dt);
					} catch (Exception e) {
						msg += e.getMessage();
					}
					// 主体类型不为空
					if (mainEntity != null) {
						msg = String.format(
								ResManager.loadKDString("主实体类型%1$s的实体类型%2$s中不存在名为%3$s的属性", "DynamicObject_4", BOS_DATAENTITY),
								mainEntity.getName(), dt.getName(), propertyName);
					}
				}
				// The failure is reported to EntityTracer with the name, value and type as tags;
				// the explicit throw ends the method with this exception whenever the tracer call
				// returns normally.
				ORMDesignException e = new ORMDesignException(ERROR_CODE, msg);
				Map<String, Object> tags = new HashMap<>(3);
				tags.put("err.prop", propertyName);
				tags.put("err.value", value);
				tags.put("err.dt", dt);
				EntityTracer.throwException(SPAN_TYPE_DYNAMICOBJECT, "set", null, e, tags);
				throw e;
			}
			dp.setValueFast(this, value);
		} else {
			// Dotted or indexed names, e.g. a.b_s[0].c, are assigned by setPropertyPathValue.
			setPropertyPathValue(propertyName, value);
		}
	}

	/**
	 * 以属性索引设置属性值
	 * 
	 * @param index
	 * @param value
	 */
	@KSMethod
	public final void set(int index, Object value) {
		// The index gets no range or null check, and unlike set(String) this writes through
		// setValue rather than setValueFast.
		IDataEntityProperty dp = dt.getProperties().get(index);
		dp.setValue(this, value);
	}

	/**
	 * 以属性设置属性值
	 * 
	 * @param dp
	 * @param value
	 */
	@KSMethod
	public final void set(IDataEntityProperty dp, Object value) {
		if (dp == null) {
			throw new IllegalArgumentException("property");
		}
		dp.setValue(this, value);
	}

	/**
	 * 以属性名称获取属性值
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public final Object get(String propertyName) {
		// Lookup order matches set(String): map hit, then for plain names a scan, otherwise path
		// resolution; each found value is converted to the property's declared type, honoring its
		// isEnableNull setting.
		IDataEntityProperty dp = this.dt.getProperties().get(propertyName);
		if (dp != null) {
			return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType(), dp.isEnableNull());
		} else {
			// 点边下标示取值，例如：a.b_s[0].c
			if (propertyName.indexOf('.') == -1 && propertyName.lastIndexOf(']') == -1) {
				dp = this.dt.getProperties().get(propertyName);
				// 遍历属性按名称查找
				if (dp == null) {
					// The scan compares each property's getName exactly, so it can find a property
					// the keyed lookup missed; properties whose name is null are skipped.
					for (Iterator<IDataEntityProperty> iterator = this.dt.getProperties().iterator(); iterator
							.hasNext();) {
						IDataEntityProperty p = iterator.next();
						if (p.getName() != null && p.getName().equals(propertyName)) {
							dp = p;
							break;
						}
					}
				}
				if (dp == null) {
					ORMDesignException e = new ORMDesignException(ERROR_CODE, String.format(
							ResManager.loadKDString("实体类型%1$s中不存在名为%2$s的属性", "DynamicObject_3", BOS_DATAENTITY), dt.getName(),
							propertyName));
					Map<String, Object> tags = new HashMap<>(2);
					tags.put("err.prop", propertyName);
					tags.put("err.dt", dt);
					EntityTracer.throwException(SPAN_TYPE_DYNAMICOBJECT, "get", null, e, tags);
					throw e;
				}
				return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType(), dp.isEnableNull());
			} else {
				// Path names skip property lookup and walk segments starting from this object.
				return getPropertyPathValue(propertyName);
			}
		}
	}

	/**
	 * 以属性索引获取属性值
	 * 
	 * @param index
	 * @return
	 */
	@KSMethod
	public final Object get(int index) {
		// Like set(int), performs no range check on index before converting.
		IDataEntityProperty dp = dt.getProperties().get(index);
		return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType(), dp.isEnableNull());
	}

	/**
	 * 判断当前动态对象是否包含属性名propertyName
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public final boolean containsProperty(String propertyName) {
		// Checks only the keyed map, so a path such as a.b, or a name that only the scan in get
		// would find, yields false.
		IDataEntityProperty dp = dt.getProperties().get(propertyName);
		return dp != null;
	}

	/**
	 * 以属性获取属性的值
	 * 
	 * @param dp
	 * @return
	 */
	@KSMethod
	public final Object get(IDataEntityProperty dp) {
		if (dp == null) {
			throw new IllegalArgumentException("property");
		}
		return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType(), dp.isEnableNull());
	}

	/**
	 * Default value store: a plain Object array indexed by property ordinal that grows on demand
	 * when an ordinal lies past its end. As a non-static inner class each instance also refers to
	 * its enclosing DynamicObject.
	 */
	class ArrayStorage implements IDataStorage, Serializable {
		private static final long serialVersionUID = -3756715846844096480L;

		private Object[] values;

		private ArrayStorage() {
		}

		private ArrayStorage(Object[] values) {
			this.values = values;
		}

		/**
		 * 存放属性值
		 * 
		 * @param dt
		 */
		public ArrayStorage(DynamicObjectType dt) {
			// Starts with one null slot per property of dt.
			this.values = new Object[dt.getProperties().size()];
		}

		/**
		 * 获取指定属性值当前语言环境下的值
		 * 
		 * @param property
		 * @return
		 */
		@Override
		public Object getLocalValue(IDataEntityProperty property) {
			int index = property.getOrdinal();
			// An ordinal past the end, e.g. ordinal 7 on a 5-slot array, first grows the array to
			// 8 slots, so the read returns null instead of throwing.
			if (index >= values.length) {
				ensureCapacity(property);
			}
			return values[index];
		}

		private void ensureCapacity(IDataEntityProperty property) {
			// Grows to exactly ordinal + 1 slots; Arrays.copyOf keeps existing values and fills
			// new slots with null.
			int newSize = property.getOrdinal();
			this.values = Arrays.copyOf(this.values, newSize + 1);
		}

		/**
		 * 设定指定属性值当前语言环境下的值
		 * 
		 * @param property
		 * @param value
		 */
		@Override
		public void setLocalValue(IDataEntityProperty property, Object value) {
			int index = property.getOrdinal();
			if (index >= values.length) {
				ensureCapacity(property);
			}
			// With realtime tracing on, a span records the property, the value being replaced and
			// the new value, and fires its before event; try-with-resources closes the span before
			// the array is written.
			if (EntityTracer.isRealtime()) {
				try (EntityTraceSpan span = EntityTracer.create("IDataStorage", "setLocalValue",
						EntityTraceHint.getHintDisLinkAPM())) {
					span.addLocaleTag("property", property);
					// 设值前旧值
					span.addLocaleTag("old", values[index]);
					// 新值
					span.addLocaleTag("value", value);
					span.fireEvent("before");
				}
			}
			values[index] = value;
		}

		/**
		 * 克隆对象
		 * 
		 * @return
		 */
		@Override
		public IDataStorage memberClone() {
			// Copies the slots shallowly, then nulls each slot holding an ILocaleValue, so the
			// copy shares plain values and object references but starts with no localized values.
			Object[] newValues = new Object[this.values.length];
			System.arraycopy(values, 0, newValues, 0, values.length);

			for (int i = 0; i < newValues.length; i++) {
				Object v = newValues[i];
				if (!(v instanceof ILocaleValue)) {
					continue;
				}
				newValues[i] = null;
			}
			return new ArrayStorage(newValues);
		}

		@Override
		public ArrayStorage clone() {
			// The clone gets its own copy of the array, so a write through one storage leaves the
			// other as it was.
			return new ArrayStorage(this.values.clone());
		}

		@Override
		public String toString() {
			// Prints only the slot values in ordinal order, without property names.
			return Arrays.asList(this.values).toString();
		}

	}

	/******************************** 匹配老接口方法 **************************************/

	/**
	 * 以属性名称获取属性值
	 * 
	 * @param propertyName
	 * @return
	 */
	@SdkInternal
	@Deprecated
	public final Object getItem(String propertyName) {
		// These deprecated aliases forward unchanged to the matching get and set overloads.
		return get(propertyName);
	}

	/**
	 * 以属性索引获取属性值
	 * 
	 * @param index
	 * @return
	 */
	@SdkInternal
	@Deprecated
	public final Object getItem(int index) {
		return get(index);
	}

	/**
	 * 以属性获取属性值
	 * 
	 * @param dp
	 * @return
	 */
	@SdkInternal
	@Deprecated
	public final Object getItem(IDataEntityProperty dp) {
		return get(dp);
	}

	/**
	 * 以属性名称设置属性值
	 * 
	 * @param propertyName
	 * @param value
	 */
	@SdkInternal
	@Deprecated
	public final void setItem(String propertyName, Object value) {
		set(propertyName, value);
	}

	/**
	 * 以属性索引设置属性值
	 * 
	 * @param index
	 * @param value
	 */
	@SdkInternal
	@Deprecated
	public final void setItem(int index, Object value) {
		set(index, value);
	}

	/**
	 * 以属性设置属性值
	 * 
	 * @param dp
	 * @param value
	 */
	@SdkInternal
	@Deprecated
	public final void setItem(IDataEntityProperty dp, Object value) {
		set(dp, value);
	}

	/***************************************************************************/

	private <T> T get(String propertyName, Class<T> cls) {
		// Uses the same map-then-scan lookup as get(String); a value already of the requested
		// class is cast without conversion, otherwise ObjectConverter converts it using the
		// property's isEnableNull.
		IDataEntityProperty dp = this.dt.getProperties().get(propertyName);
		// 遍历属性按名称查找
		if (dp == null) {
			for (Iterator<IDataEntityProperty> iterator = this.dt.getProperties().iterator(); iterator.hasNext();) {
				IDataEntityProperty p = iterator.next();
				if (p.getName() != null && p.getName().equals(propertyName)) {
					dp = p;
					break;
				}
			}
		}
		if (dp != null) {
			Object value = dp.getValueFast(this);
			if (value != null && cls.isAssignableFrom(value.getClass())) {
				return cls.cast(value);
			}
			return ObjectConverter.convert(value, cls, dp.isEnableNull());
		}
		// Reached only when nothing matched, so dp is null and enableNull is false here;
		// get(propertyName) then resolves a path such as a.b_s[0].c or throws ORMDesignException
		// for an unknown plain name.
		return ObjectConverter.convert(get(propertyName), cls, dp != null ? dp.isEnableNull() : false);
	}

	private <T> T get(int index, Class<T> cls) {
		IDataEntityProperty dp = this.dt.getProperties().get(index);
		// Converts twice: get(index) first converts to the property's own type, then the result is
		// converted to cls; the index gets no range check.
		return ObjectConverter.convert(get(index), cls, dp != null ? dp.isEnableNull() : false);
	}

	private <T> T get(IDataEntityProperty dp, Class<T> cls) {
		Object value = get(dp);
		// A null value returns null directly, skipping conversion and the property's enableNull
		// setting.
		if (value == null) {
			return null;
		} else {
			return cls.isAssignableFrom(value.getClass()) ? cls.cast(value)
					: ObjectConverter.convert(value, cls, dp.isEnableNull());
		}
	}

	/**
	 * 获取字符串类型属性值，无缓存，
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public String getString(String propertyName) {
		// Each typed getter below delegates to one of the three private get overloads, passing the
		// class it returns.
		return get(propertyName, String.class);
	}

	/**
	 * 获取字符串类型属性值，无缓存，
	 * 
	 * @param index
	 * @return
	 */
	public String getString(int index) {
		return get(index, String.class);
	}

	/**
	 * 获取字符串类型属性值，无缓存，
	 * 
	 * @param dp
	 * @return
	 */
	public String getString(IDataEntityProperty dp) {
		return get(dp, String.class);
	}

	/**
	 * 获取本地化字符串类型属性值，无缓存，
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public ILocaleString getLocaleString(String propertyName) {
		return get(propertyName, ILocaleString.class);
	}

	/**
	 * 获取本地化字符串类型属性值，无缓存，
	 * 
	 * @param index
	 * @return
	 */
	public ILocaleString getLocaleString(int index) {
		return get(index, ILocaleString.class);
	}

	/**
	 * 获取本地化字符串类型属性值，无缓存，
	 * 
	 * @param dp
	 * @return
	 */
	public ILocaleString getLocaleString(IDataEntityProperty dp) {
		return get(dp, ILocaleString.class);
	}

	/**
	 * 获取整型类型属性值，无缓存，
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public int getInt(String propertyName) {
		// The Integer result is unboxed to int on return, so a null reaching this point throws
		// NullPointerException.
		return get(propertyName, Integer.class);
	}

	/**
	 * 获取整型类型属性值，无缓存，
	 * 
	 * @param index
	 * @return
	 */
	public int getInt(int index) {
		return get(index, Integer.class);
	}

	/**
	 * 获取整型类型属性值，无缓存，
	 * 
	 * @param dp
	 * @return
	 */
	public int getInt(IDataEntityProperty dp) {
		return get(dp, Integer.class);
	}

	/**
	 * 获取长整型类型属性值，无缓存，
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public long getLong(String propertyName) {
		return get(propertyName, Long.class);
	}

	/**
	 * 获取长整型类型属性值，无缓存，
	 * 
	 * @param index
	 * @return
	 */
	public long getLong(int index) {
		return get(index, Long.class);
	}

	/**
	 * 获取长整型类型属性值，无缓存，
	 * 
	 * @param dp
	 * @return
	 */
	public long getLong(IDataEntityProperty dp) {
		return get(dp, Long.class);
	}

	/**
	 * 获取布尔型类型属性值，无缓存，
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public boolean getBoolean(String propertyName) {
		return get(propertyName, Boolean.class);
	}

	/**
	 * 获取布尔型类型属性值，无缓存，
	 * 
	 * @param index
	 * @return
	 */
	public boolean getBoolean(int index) {
		return get(index, Boolean.class);
	}

	/**
	 * 获取布尔型类型属性值，无缓存，
	 * 
	 * @param dp
	 * @return
	 */
	public boolean getBoolean(IDataEntityProperty dp) {
		return get(dp, Boolean.class);
	}

	/**
	 * 获取BigDecimal类型属性值，无缓存，
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public BigDecimal getBigDecimal(String propertyName) {
		return get(propertyName, BigDecimal.class);
	}

	/**
	 * 获取BigDecimal类型属性值，无缓存，enableNull为true且值为null时直接返回null
	 * 
	 * @param propertyName
	 * @param enableNull
	 *            是否返回null
	 * @return
	 */
	@KSMethod
	public BigDecimal getBigDecimal(String propertyName, boolean enableNull) {
		// This check uses only the keyed map, so with enableNull true the name must be a direct
		// property of dt; a stored null then returns null without calling the converter.
		if (enableNull && dt.getProperties().get(propertyName).getValueFast(this) == null) {
			return null;
		}
		return get(propertyName, BigDecimal.class);
	}

	/**
	 * 获取BigDecimal类型属性值，无缓存，
	 * 
	 * @param index
	 * @return
	 */
	public BigDecimal getBigDecimal(int index) {
		return get(index, BigDecimal.class);
	}

	/**
	 * 获取BigDecimal类型属性值，无缓存，
	 * 
	 * @param dp
	 * @return
	 */
	public BigDecimal getBigDecimal(IDataEntityProperty dp) {
		return get(dp, BigDecimal.class);
	}

	/**
	 * 获取日期类型属性值，无缓存，
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public Date getDate(String propertyName) {
		return get(propertyName, Date.class);
	}

	/**
	 * 获取日期类型属性值，无缓存，
	 * 
	 * @param index
	 * @return
	 */
	public Date getDate(int index) {
		return get(index, Date.class);
	}

	/**
	 * 获取日期类型属性值，无缓存，
	 * 
	 * @param dp
	 * @return
	 */
	public Date getDate(IDataEntityProperty dp) {
		return get(dp, Date.class);
	}

	/**
	 * 获取动态实体类型属性值，无缓存，
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public DynamicObject getDynamicObject(String propertyName) {
		// A stored DynamicObject is returned as is, because the private get casts values already
		// assignable to the class.
		return get(propertyName, DynamicObject.class);
	}

	/**
	 * 获取动态实体类型属性值，无缓存，
	 * 
	 * @param index
	 * @return
	 */
	public DynamicObject getDynamicObject(int index) {
		return get(index, DynamicObject.class);
	}

	/**
	 * 获取动态实体类型属性值，无缓存，
	 * 
	 * @param dp
	 * @return
	 */
	public DynamicObject getDynamicObject(IDataEntityProperty dp) {
		return get(dp, DynamicObject.class);
	}

	/**
	 * 获取动态实体类型属性值，无缓存，
	 * 
	 * @param propertyName
	 * @return
	 */
	@KSMethod
	public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
		return get(propertyName, DynamicObjectCollection.class);
	}

	/**
	 * 获取动态实体类型属性值，无缓存，
	 * 
	 * @param index
	 * @return
	 */
	public DynamicObjectCollection getDynamicObjectCollection(int index) {
		return get(index, DynamicObjectCollection.class);
	}

	/**
	 * 获取动态实体类型属性值，无缓存，
	 * 
	 * @param dp
	 * @return
	 */
	public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty dp) {
		return get(dp, DynamicObjectCollection.class);
	}

	/**
	 * Splits at the last dot, e.g. a.b_s[0].c gives path a.b_s[0] and name c; the path is resolved
	 * to the owning object, which must not be null, and the name is then assigned on it.
	 */
	private void setPropertyPathValue(String propertyPath, Object value) {
		int dot = propertyPath.lastIndexOf('.');
		String path = propertyPath.substring(0, dot);
		Object obj = getPropertyPathValue(path);
		if (obj == null) {
			throw new IllegalArgumentException("Porperty " + path + " is empty.");
		}

		String propertyName = propertyPath.substring(dot + 1);
		if (obj instanceof DynamicObject) {
			((DynamicObject) obj).set(propertyName, value);
		} else if (obj instanceof java.util.Map) {
			((java.util.Map) obj).put(propertyName, value);
		} else {
			// Plain objects are searched through public methods, inherited ones included, that
			// take one argument and whose lower-cased name equals the name or set plus it, so
			// setC, SETC or c all match property C; whichever getMethods lists first wins, then
			// public fields with the same lower-cased name are tried, and no match throws.
			String lowerName = propertyName.toLowerCase();
			String setName = "set" + lowerName;

			try {
				for (java.lang.reflect.Method m : obj.getClass().getMethods()) {
					// 参数个数不为1，不是set方法
					if (m.getParameterCount() != 1) {
						continue;
					}
					String name = m.getName().toLowerCase(java.util.Locale.ENGLISH);
					if (name.equals(lowerName) || name.equals(setName)) {
						m.setAccessible(true);
						m.invoke(obj, value);
						return;
					}
				}
				for (java.lang.reflect.Field field : obj.getClass().getFields()) {
					if (field.getName().toLowerCase(java.util.Locale.ENGLISH).equals(lowerName)) {
						field.setAccessible(true);
						field.set(obj, value);
						return;
					}
				}
			} catch (Exception e) {
				// Reflection failures, including a value of the wrong type for the setter, are
				// wrapped with the target class and property name.
				throw new IllegalArgumentException(obj.getClass() + " set property failed: " + propertyName, e);
			}
			throw new IllegalArgumentException("Porperty " + path + " not found.");
		}
	}

	private Object getPropertyPathValue(String propertyPath) {
		// Walks each dot-separated segment from this object; once a segment yields null,
		// getPropertyValue keeps returning null, so the whole path resolves to null.
		String[] segs = propertyPath.split("\\.");
		Object obj = this;
		for (String seg : segs) {
			obj = getPropertyValue(obj, seg);
		}
		return obj;
	}

	private Object getPropertyValue(Object obj, String propertyName) {
		if (obj == null)
			return null;
		// -1 means the segment carries no index.
		int index = -1;
		// A bracketed segment must hold a non-negative decimal index, e.g. b_s[0] gives index 0
		// and name b_s; b_s[] or b_s[x] throws IllegalArgumentException.
		int bracketStart = propertyName.indexOf("[");
		if (bracketStart != -1) {
			int bracketEnd = propertyName.indexOf("]");
			if (bracketEnd > bracketStart) {
				String s = propertyName.substring(bracketStart + 1, bracketEnd);
				if (s.matches("\\d+")) {
					index = Integer.parseInt(s);
				}
			}
			if (index == -1) {
				throw new IllegalArgumentException("Porperty incorrect: " + propertyName);
			}
		}
		if (index == -1) {
			// An unknown plain name on a DynamicObject throws ORMDesignException through get,
			// while a Map simply returns null for a missing key.
			if (obj instanceof DynamicObject) {
				return ((DynamicObject) obj).get(propertyName);
			} else if (obj instanceof java.util.Map) {
				return ((java.util.Map) obj).get(propertyName);
			} else {
				// Reflection accepts public no-argument methods named like the property, get plus
				// it or is plus it, compared lower-cased, then public fields; no match returns
				// null rather than throwing.
				String lowerName = propertyName.toLowerCase();
				String getName = "get" + lowerName;
				String isName = "is" + lowerName;
				// 属性
				try {
					for (java.lang.reflect.Method m : obj.getClass().getMethods()) {
						// 如果参数列表不为空，不是get/is方法
						if (m.getParameterCount() != 0) {
							continue;
						}
						String name = m.getName().toLowerCase(java.util.Locale.ENGLISH);
						if (name.equals(lowerName) || name.equals(getName) || name.equals(isName)) {
							m.setAccessible(true);
							return m.invoke(obj);
						}
					}
					for (java.lang.reflect.Field field : obj.getClass().getFields()) {
						if (field.getName().toLowerCase(java.util.Locale.ENGLISH).equals(lowerName)) {
							field.setAccessible(true);
							return field.get(obj);
						}
					}
					return null;
				} catch (Exception e) {
					throw new IllegalArgumentException(obj.getClass() + " get property failed: " + propertyName, e);
				}
			}
		} else {
			// 列表
			obj = getPropertyValue(obj, propertyName.substring(0, bracketStart));
			// The part before the bracket, e.g. b_s, is resolved first and its List element at
			// index is returned; List.get throws when the index is past the end, and a non-list
			// value throws IllegalArgumentException.
			if (obj != null) {
				if (obj instanceof List) {
					return ((List<?>) obj).get(index);
				} else {
					throw new IllegalArgumentException(
							obj.getClass() + " property is not a list: " + propertyName);
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * 返回由实体类型和属性值组成的字符串。
	 */
	@Override
	public String toString() {
		// Joins the type's text with the storage's, which for ArrayStorage is the list of slot
		// values.
		return dt.toString() + dataStorage.toString();
	}

	public boolean isQueryObj() {
		return isQueryObj;
	}

	/**
	 * 找到主体类型，通过主体类型的属性不存在时找到对应的异常信息
	 */
	private IDataEntityType findMainEntity(IDataEntityType dt) {
		// Climbs while the parent itself has a parent and returns the topmost ancestor: for dt,
		// then P, then R where R has no parent, the call on dt recurses to P and returns R. A type
		// with no parent yields null.
		if (dt == null) {
			return null;
		}
		IDataEntityType parentDt = dt.getParent();
		if (parentDt != null && parentDt.getParent() != null) {
			return findMainEntity(parentDt);
		}
		return parentDt;
	}
}
