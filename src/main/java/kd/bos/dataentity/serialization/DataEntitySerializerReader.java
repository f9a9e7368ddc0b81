/*
 * Rebuilds data entity instances from a serialized map whose "data" list holds property values by
 * position, with optional "ref" data for referenced complex objects and an optional "state" flag.
 * A public readObject or readCollection opens a trace span and builds one PropertyMap per property
 * of the type through getPropertyMaps. The private readObject then creates the instance and lets
 * each map copy and convert its slot, recursing for collection rows and referenced objects.
 * Referenced objects are built once and cached by type extend name and id in refComplexPropertys.
 * readObject(Map) only ever sets the include flags to true, so once a map turns them on they stay
 * on for later reads with the same reader.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 读取DataEntity对象
 * <p>
 * 序列化的基础数据类型读取没有区分
 */
class DataEntitySerializerReader {
	/**
	 * Trace span type and method names shared by the public entry points.
	 */
	private final static String TYPE_NAME = "DataEntitySerializer";
	private final static String METHOD_READOBJECT = "readObject";
	private final static String METHOD_READCOLLECTION = "readCollection";
	/**
	 * Cache of referenced objects already built, keyed by the complex type's extend name and then
	 * by the id value as read from the row; replaced with an empty map whenever a map with "ref"
	 * data is read.
	 */
	private Map<String, Map<Object, Object>> refComplexPropertys = new HashMap<>();
	/**
	 * Raw referenced rows from the "ref" section, keyed by extend name, then by the id in string
	 * form, holding that object's values list.
	 */
	private Map<String, Map<Object, List<Object>>> refComplexPropertyData = new HashMap<>();
	/**
	 * Used by the fallback and list converters; readObject(Map) sets its date format to DF.
	 */
	private ObjectMapper mp = new ObjectMapper();
	/**
	 * Formats for the date converter: full timestamps use DF, and values of ten characters or
	 * fewer use noTimeDF.
	 */
	private SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat noTimeDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Complex property maps are built only while this is true, and readObject(Map) sets it only
	 * when the input carries "ref" data.
	 */
	protected boolean includeComplexProperty = false;
	protected boolean includeDataEntityState = false;
	protected DataEntityDeserializerOption option;

	/**
	 * One property's reader: mapValue takes the target instance and its row of values, and sets
	 * the property from the slot the map was built for.
	 */
	protected static interface PropertyMap {
		void mapValue(Object obj, List<Object> values);
	}

	public DataEntitySerializerReader() {
		this(null);
	}

	/**
	 * A null option falls back to a default DataEntityDeserializerOption, so option is never null
	 * when isHasState reads it.
	 */
	public DataEntitySerializerReader(DataEntityDeserializerOption option) {
		if (option == null) {
			this.option = new DataEntityDeserializerOption();
		} else {
			this.option = option;
		}
	}

	@SuppressWarnings("unchecked")
	public Object readObject(IDataEntityType dt, Map<String, Object> mapObj) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(TYPE_NAME, METHOD_READOBJECT, EntityTraceHint.getHintDisLinkAPM());
			if (span.isRealtime()) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("mapObj", mapObj);
				span.fireEvent(null);
			}
			// This gives ObjectMapper conversions in the fallback and list converters the same
			// full timestamp pattern.
			mp.setDateFormat(DF);
			List<Object> values = (List<Object>) mapObj.get("data");

			Object refDataObj = mapObj.get("ref");
			// The ref flag must be set before getPropertyMaps runs below; otherwise complex
			// properties would get no map and stay unset.
			if (refDataObj != null) {
				includeComplexProperty = true;
				refComplexPropertyData = (Map<String, Map<Object, List<Object>>>) refDataObj;
				refComplexPropertys = new HashMap<>();
			}
			Object state = mapObj.get("state");
			// Any value whose string form is "true", ignoring case, turns state reading on; a
			// missing or other value leaves the flag as it was.
			if (state != null && Boolean.parseBoolean(String.valueOf(state))) {
				includeDataEntityState = true;
			}
			return readObject(dt, values, getPropertyMaps(dt));
		} catch (RuntimeException e) {
			if (span != null) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("mapObj", mapObj);
				span.throwException(e);
			}
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * Reads a bare values list using whatever ref data and flags earlier calls left on this
	 * reader; it does not look for "ref" or "state".
	 */
	public Object readObject(IDataEntityType dt, List<Object> values) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(TYPE_NAME, METHOD_READOBJECT, EntityTraceHint.getHintDisLinkAPM());
			if (span.isRealtime()) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("values", values);
				span.fireEvent(null);
			}
			return readObject(dt, values, getPropertyMaps(dt));
		} catch (RuntimeException e) {
			if (span != null) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("values", values);
				span.throwException(e);
			}
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * Creates the instance and wraps the property copies in beginInit/endInit when the instance
	 * supports it. The trailing state element is applied only after every property map has run.
	 */
	private Object readObject(IDataEntityType currentDataEntityType, List<Object> values, List<PropertyMap> propMaps) {
		boolean hasState = isHasState(currentDataEntityType, values);

		Object obj = currentDataEntityType.createInstance();
		boolean supportInit = obj instanceof ISupportInitialize;
		if (supportInit) {
			((ISupportInitialize) obj).beginInit();
		}
		for (PropertyMap p : propMaps) {
			p.mapValue(obj, values);
		}
		// 读取状态
		if (hasState && obj instanceof DataEntityBase) {
			// The state map is the last element of the row. A null there leaves the instance's
			// state untouched, and only DataEntityBase instances get a state.
			@SuppressWarnings("unchecked")
			Map<String, Object> state = (Map<String, Object>) values.get(values.size() - 1);
			if (state != null) {
				DataEntityBase dataEntityBase = (DataEntityBase) obj;
				setState(dataEntityBase.getDataEntityState(), state);
			}
		}

		if (supportInit) {
			((ISupportInitialize) obj).endInit();
		}
		return obj;
	}

	/**
	 * The flags are checked first; otherwise a state element is inferred from the row length. For
	 * example, a type with 5 properties and a 6-element row is read with its last element as
	 * state, while a 5-element row has none.
	 */
	protected boolean isHasState(IDataEntityType currentDataEntityType, List<Object> values) {
		boolean hasState = includeDataEntityState || option.isIncludeDataEntityState();
		if (!hasState) {
			hasState = values.size() == currentDataEntityType.getProperties().size() + 1;
		}
		return hasState;
	}

	/**
	 * Appends one DynamicObject per row in objs to the given collection and returns that same
	 * list. The property maps are built once and shared by every row, so all rows must use the
	 * same layout.
	 */
	@SuppressWarnings("unchecked")
	public List<DynamicObject> readCollection(List<DynamicObject> collection, List<List<Object>> objs, IDataEntityType dt) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(TYPE_NAME, METHOD_READCOLLECTION, EntityTraceHint.getHintDisLinkAPM());
			if (span.isRealtime()) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("objs", objs);
				span.fireEvent(null);
			}
			List<PropertyMap> propertyMaps = getPropertyMaps(dt);
			for (List<Object> vs : objs) {
				collection.add((DynamicObject) readObject(dt, vs, propertyMaps));
			}
			return collection;
		} catch (RuntimeException e) {
			if (span != null) {
				span.addTag("type", dt.getName());
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("objs", objs);
				span.throwException(e);
			}
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * Copies a serialized state map onto the entity state. Every key is optional, but the
	 * from-database flag is always set, to false when its key is missing, since
	 * String.valueOf(null) gives "null".
	 */
	@SuppressWarnings("unchecked")
	private void setState(DataEntityState state, Map<String, Object> doc) {
		if (doc == null)
			return;
		// boolean isfromdb
		boolean bValue = Boolean.parseBoolean(String.valueOf(doc.get(DataEntitySerializer.STATE_PROPERTY_ISFROMDB)));
		state.setFromDatabase(bValue);
		Object value;

		value = doc.get(DataEntitySerializer.STATE_PROPERTY_REMOVEDITEMS);
		if (value != null)
			state.setRemovedItems(Boolean.parseBoolean(value.toString()));

		// The instance id may be any number or string; its string form is parsed as a long.
		Object instanceId = doc.get(DataEntitySerializer.STATE_PROPERTY_INSTANCEID);
		if (instanceId != null) {
			state.setInstanceId(Long.parseLong(String.valueOf(instanceId)));
		}

		// pksnapshots
		Map<String, Object> pksnapshots = (Map<String, Object>) doc.get(DataEntitySerializer.STATE_PROPERTY_PKSNAPSHOT);
		if (pksnapshots != null) {
			state.setPkSnapshotSet(fromPkSnapshotSet(pksnapshots));
		}

		// long[] bizchanged;
		List<Object> bizChangedList = (List<Object>) doc.get(DataEntitySerializer.STATE_PROPERTY_BIZCHANGED);
		if (bizChangedList != null) {
			// Each element is widened from Integer or else cast to Long, so the list may mix both
			// boxed types.
			long[] bizChangeds = new long[bizChangedList.size()];
			for (int i = 0; i < bizChangedList.size(); i++) {
				Object v = bizChangedList.get(i);
				if (v instanceof Integer) {
					bizChangeds[i] = (int) v;
				} else {
					bizChangeds[i] = ((Long) v).longValue();
				}
			}
			state.setBizChangeFlags(bizChangeds);
		}

		// long[] dirtyprops;
		List<Object> dirtyList = (List<Object>) doc.get(DataEntitySerializer.STATE_PROPERTY_DIRTYPROPERTIES);
		// Uses the same Integer-or-Long widening as the business change flags.
		if (dirtyList != null) {
			long[] dirtyprops = new long[dirtyList.size()];
			for (int i = 0; i < dirtyList.size(); i++) {
				Object v = dirtyList.get(i);
				if (v instanceof Integer) {
					dirtyprops[i] = (int) v;
				} else {
					dirtyprops[i] = ((Long) v).longValue();
				}
			}
			state.setDirtyFlags(dirtyprops);
		}

		// Map<String, EntryInfo> entryInfos;
		Map<String, Map<String, Object>> mapEntryInfos = (Map<String, Map<String, Object>>) doc.get(DataEntitySerializer.STATE_PROPERTY_ENTRYINFOS);
		// Each entry keeps its key, and its map is turned into an EntryInfo by fromEntryInfo.
		if (mapEntryInfos != null) {
			Map<String, EntryInfo> entryInfos = new HashMap<>(mapEntryInfos.size());
			for (Map.Entry<String, Map<String, Object>> mapEntry : mapEntryInfos.entrySet()) {
				entryInfos.put(mapEntry.getKey(), fromEntryInfo(mapEntry.getValue()));
			}

			state.setEntryInfos(entryInfos);
		}
	}

	/**
	 * Builds one PkSnapshot per table key. Each value is a list whose first element holds the oids
	 * and whose optional second element holds the opids. A null or empty map yields null rather
	 * than an empty set.
	 */
	@SuppressWarnings("unchecked")
	private PkSnapshotSet fromPkSnapshotSet(Map<String, Object> doc) {
		if (doc == null || doc.isEmpty())
			return null;

		PkSnapshotSet set = new PkSnapshotSet();
		set.Snapshots = new ArrayList<>(doc.size());
		for (Map.Entry<String, Object> table : doc.entrySet()) {
			PkSnapshot snap = new PkSnapshot();
			snap.TableName = table.getKey();

			List<?> pkarray = (List<?>) table.getValue();
			List<?> oids = (List<?>) pkarray.get(0);
			if (oids != null) {
				snap.Oids = new Object[oids.size()];
				for (int i = 0; i < snap.Oids.length; i++) {
					Object v = oids.get(i);
					// Integer ids become Long; anything else is kept as read.
					if (v instanceof Integer) {
						snap.Oids[i] = (long) (int) v;
					} else {
						snap.Oids[i] = v;
					}
				}
			}

			// With a one-element list the table has no opids, and Opids stays unset.
			if (pkarray.size() > 1) {
				List<?> opids = (List<?>) pkarray.get(1);
				snap.Opids = new Object[opids.size()];
				for (int i = 0; i < snap.Opids.length; i++) {
					Object v = opids.get(i);
					if (v instanceof Integer) {
						snap.Opids[i] = (long) (int) v;
					} else {
						snap.Opids[i] = v;
					}
				}
			}

			set.Snapshots.add(snap);
		}

		return set;
	}

	/**
	 * Each of the three paging fields is set only when present, and a present value must be an
	 * Integer.
	 */
	private EntryInfo fromEntryInfo(Map<String, Object> doc) {
		EntryInfo info = new EntryInfo();
		Integer rowCount;
		if ((rowCount = (Integer) doc.get("rowCount")) != null)
			info.setRowCount(rowCount);
		Integer startRowIndex;
		if ((startRowIndex = (Integer) doc.get("startRowIndex")) != null)
			info.setStartRowIndex(startRowIndex);
		Integer pageSize;
		if ((pageSize = (Integer) doc.get("pageSize")) != null)
			info.setPageSize(pageSize);
		return info;
	}

	/**
	 * Builds the maps in property order, each reading the value at the property's ordinal. A
	 * property that is not a locale, simple, complex or collection property gets no map, and
	 * complex ones are skipped unless ref data was seen.
	 */
	protected List<PropertyMap> getPropertyMaps(IDataEntityType dt) {
		List<PropertyMap> propMaps = new ArrayList<>();
		for (IDataEntityProperty p : dt.getProperties()) {
			if (p instanceof ILocaleProperty) {
				GLangLocalePropertyMap prop = new GLangLocalePropertyMap(p.getOrdinal(), (ILocaleProperty) p);
				propMaps.add(prop);
			} else if (p instanceof ISimpleProperty) {
				SimplePropertyMap prop = new SimplePropertyMap(p.getOrdinal(), p);
				propMaps.add(prop);
			} else if (p instanceof IComplexProperty && includeComplexProperty) {
				IComplexProperty cmp = (IComplexProperty) p;
				int index = p.getOrdinal();
				// When the complex property names a ref id property that exists on the type, the
				// map reads the id from that property's slot instead. For example, a reference
				// whose id property has ordinal 7 reads values.get(7).
				if (!StringUtils.isBlank(cmp.getRefIdPropName())) {
					RefObject<IDataEntityProperty> refIdProperty = new RefObject<>(null);
					if (dt.getProperties().tryGetValue(cmp.getRefIdPropName(), refIdProperty)) {
						index = refIdProperty.argvalue.getOrdinal();
					}
				}
				ComplexPropertyMap prop = new ComplexPropertyMap(index, cmp);
				propMaps.add(prop);
			} else if (p instanceof ICollectionProperty) {
				CollectionPropertyMap prop = new CollectionPropertyMap(p.getOrdinal(), (ICollectionProperty) p);
				propMaps.add(prop);
			}
		}
		return propMaps;
	}

	/**
	 * glang类型属性映射类
	 */
	protected class GLangLocalePropertyMap implements PropertyMap {
		private int index;
		private ILocaleProperty prop;
		private IConverter converter;

		public GLangLocalePropertyMap(int ordinal, ILocaleProperty p) {
			index = ordinal;
			prop = p;
			// A map value becomes a LocaleString with one item per key, so two language keys give
			// two items; any other value is stored unchanged.
			converter = value -> {
				if (value instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> mapval = (Map<String, String>) value;
					LocaleString val = new LocaleString();
					for (Map.Entry<String, String> o : mapval.entrySet()) {
						val.setItem(o.getKey(), o.getValue());
					}
					value = val;
				}
				return value;
			};
		}

		@Override
		public void mapValue(Object obj, List<Object> values) {
			// A null slot leaves the property untouched rather than clearing it.
			Object value = values.get(index);
			if (value == null) {
				return;
			}
			value = converter.convert(value);
			// 保存值
			prop.setGlangValue(obj, value);
		}
	}

	/**
	 * 简单类型属性映射类
	 */
	protected class SimplePropertyMap implements PropertyMap {
		private int index;
		private IDataEntityProperty prop;
		private IConverter converter;

		public SimplePropertyMap(int ordinal, IDataEntityProperty p) {
			index = ordinal;
			prop = p;
			// The converter is picked once per map from the declared property type, so each row
			// only pays for the conversion itself.
			converter = getConverter(prop.getPropertyType());
		}

		/**
		 * 根据类型获取转换器
		 */
		private IConverter getConverter(Class<?> typeCls) {
			// Matches exact classes in this order. An enum type goes to Enum.valueOf, and any type
			// not listed is converted by the ObjectMapper.
			if (typeCls == long.class || typeCls == Long.class) {
				return getLongConverter();
			} else if (typeCls == String.class) {
				return value -> value;
			} else if (typeCls == Date.class) {
				return getDateConverter();
			} else if (typeCls == int.class || typeCls == Integer.class) {
				return getIntConverter();
			} else if (typeCls == BigDecimal.class) {
				return getBigDecimalConverter();
			} else if (typeCls == boolean.class) {
				return getBooleanConverter();
			} else if (typeCls == List.class) {
				return getListConverter();
			} else if (typeCls == ILocaleString.class) {
				return getLocaleStringConverter();
			} else if (Enum.class.isAssignableFrom(typeCls)) {
				return getEnumConverter(typeCls);
			} else {
				return value -> {
					return mp.convertValue(value, typeCls);
				};
			}
		}

		/**
		 * 枚举类型转换器
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private IConverter getEnumConverter(Class<?> typeCls) {
			// The value must be the constant's name as a String.
			return value -> Enum.valueOf((Class) typeCls, (String) value);
		}

		/**
		 * LocaleString对象转换器
		 */
		private IConverter getLocaleStringConverter() {
			return value -> {
				if (value instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> mapval = (Map<String, String>) value;
					LocaleString val = new LocaleString();
					for (Map.Entry<String, String> o : mapval.entrySet()) {
						val.setItem(o.getKey(), o.getValue());
					}
					value = val;
				}
				return value;
			};
		}

		/**
		 * 日期类型转换器
		 */
		private IConverter getDateConverter() {
			// Long values are taken as epoch milliseconds. Strings of up to ten characters are
			// parsed as a date only, longer ones as date and time, and other values pass through.
			return value -> {
				if (value instanceof Long) {
					value = new Date((Long) value);
				} else if (value instanceof String) {
					String s = (String) value;
					try {
						if (s.length() <= "yyyy-MM-dd".length()) {
							value = noTimeDF.parse(s);
						} else {
							value = DF.parse(s);
						}
					} catch (ParseException e) {
						// A string matching neither pattern fails, and the message gives the
						// property name and the raw text.
						throw new IllegalArgumentException(String.format(ResManager.loadKDString("属性%1$s日期格式不正确：%2$s", "DataEntitySerializerReader_0", "bos-dataentity"), prop.getName(), value), e);
					}
				}
				return value;
			};
		}

		/**
		 * 长整型转换器
		 */
		private IConverter getLongConverter() {
			return value -> {
				// Only Integer is widened; a Long or any other type is returned as it is.
				if (value.getClass() == Integer.class) {
					value = ((Integer) value).longValue();
				}
				return value;
			};
		}

		/**
		 * BigDecimal类型转换
		 */
		private IConverter getBigDecimalConverter() {
			return value -> {
				if (value.getClass() == String.class) {
					value = new BigDecimal((String) value);
				} else if (value.getClass() == Integer.class) {
					value = new BigDecimal((Integer) value);
				} else if (value.getClass() == Long.class) {
					value = new BigDecimal((Long) value);
				} else if (value.getClass() == Double.class) {
					// A Double goes through its string form so the decimal keeps the short text:
					// 0.1 becomes 0.1 rather than the full binary expansion that new
					// BigDecimal(double) would give.
					value = new BigDecimal(value.toString());
				}
				return value;
			};
		}

		/**
		 * 整形转换器
		 */
		private IConverter getIntConverter() {
			return value -> {
				return value;
			};
		}

		/**
		 * boolean类型转换器
		 */
		private IConverter getBooleanConverter() {
			return value -> {
				return value;
			};
		}

		/**
		 * list类型转换器
		 */
		private IConverter getListConverter() {
			return value -> {
				// Any non-list value is converted into a List by the ObjectMapper.
				if (!(List.class.isAssignableFrom(value.getClass()))) {
					value = mp.convertValue(value, List.class);
				}
				return value;
			};
		}

		@Override
		public void mapValue(Object obj, List<Object> values) {
			Object value = values.get(index);
			if (value == null) {
				return;
			}
			value = converter.convert(value);
			prop.setValueFast(obj, value);
		}
	}

	/**
	 * Reads a child collection. The slot holds a list of rows; each row is read as an item of the
	 * item type and appended to the list the property already holds on the parent, so that list
	 * must exist before mapping.
	 */
	protected class CollectionPropertyMap implements PropertyMap {
		private int index;
		private ICollectionProperty prop;

		public CollectionPropertyMap(int ordinal, ICollectionProperty p) {
			index = ordinal;
			prop = p;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void mapValue(Object obj, List<Object> values) {
			List<List<Object>> objs = ((List<List<Object>>) values.get(index));
			if (objs == null) {
				return;
			}
			List<Object> tobjs = (List<Object>) prop.getValue(obj);
			IDataEntityType dt = prop.getItemType();
			// The item type's maps are rebuilt for every row.
			for (List<Object> vs : objs) {
				tobjs.add(readObject(dt, vs, getPropertyMaps(dt)));
			}
		}

	}

	/**
	 * Gives the cache key for referenced objects: the extend name for dynamic types, otherwise the
	 * type name.
	 */
	private String getExtendName(IDataEntityType dt) {
		if (dt instanceof DynamicObjectType) {
			return ((DynamicObjectType) dt).getExtendName();
		} else {
			return dt.getName();
		}
	}

	/**
	 * Sets a referenced object from the id in its slot. The object is built once from the ref data
	 * and reused for every later row with the same type and id.
	 */
	protected class ComplexPropertyMap implements PropertyMap {
		private int index;
		private IComplexProperty prop;

		public ComplexPropertyMap(int ordinal, IComplexProperty p) {
			index = ordinal;
			prop = p;
		}

		@Override
		public void mapValue(Object obj, List<Object> values) {
			Object id = values.get(index);
			// 赋值
			if (id != null) {
				Object cmpObj = null;
				String extendName = getExtendName(prop.getComplexType());
				Map<Object, Object> refObjs = refComplexPropertys.get(extendName);
				// The first id of a type creates that type's cache. A cached null counts as
				// absent, so a missing object is looked up again the next time.
				if (refObjs == null) {
					refObjs = new HashMap<>();
					cmpObj = readComplexObject(id, extendName);
					refObjs.put(id, cmpObj);
					refComplexPropertys.put(extendName, refObjs);
				} else {
					Object o = refObjs.get(id);
					if (o == null) {
						cmpObj = readComplexObject(id, extendName);
						refObjs.put(id, cmpObj);
					} else {
						cmpObj = o;
					}
				}
				prop.setValue(obj, cmpObj);
			}
		}

		/**
		 * Returns null when the ref data has no section for this type.
		 */
		private Object readComplexObject(Object id, String extendName) {
			Map<Object, List<Object>> refObjData = refComplexPropertyData.get(extendName);
			if (refObjData != null) {
				// Ref data is keyed by the id's string form, so an Integer 5 and a Long 5 both
				// find the row stored under "5".
				List<Object> refValues = refObjData.get(ConvertUtils.convert(id, String.class));
				return readObject(prop.getComplexType(), refValues, getPropertyMaps(prop.getComplexType()));
			}
			return null;
		}
	}

	@FunctionalInterface
	private interface IConverter {
		Object convert(Object value);
	}

}
