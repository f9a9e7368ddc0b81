/*
 * Flattens a data entity into nested maps and positional arrays for serialization. serializerToMap
 * picks the entity's type, then writeObject fills one array slot per property ordinal, recursing
 * into collection items and sending complex entities through writeComplexProperty.
 * writeComplexProperty stores each referenced entity once, under its type's extended name and
 * primary key, and leaves only the id in the parent. The option object decides whether the type
 * description, the reference table and per-entity state are added. Reference entries collect in
 * one map that lives as long as the writer, so repeated serializerToMap calls on one instance see
 * earlier entries.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;

class DataEntitySerializerWriter {
	/**
	 * Referenced entities, keyed first by extended type name and then by primary key, each holding
	 * its property array; writeComplexProperty fills it and serializerToMap hands it out as-is
	 * under "ref".
	 */
	private Map<String, Map<Object, Object[]>> refComplexPropertys = new HashMap();
	private DataEntitySerializerOption serOption;
	private IDataEntityBinder dataEntityBinder;
	
	public DataEntitySerializerWriter() {
		this(null);
	}
	
	/**
	 * A null option falls back to a default option. The binder is read once here and decides, for
	 * each property, whether writeObject serializes it.
	 */
	public DataEntitySerializerWriter(DataEntitySerializerOption option) {
		if (option == null)
			serOption = new DataEntitySerializerOption();
		else
			serOption = option;
		dataEntityBinder = serOption.getDataEntityBinder();
	}
	
	public Map<String, Object> serializerToMap(Object dataEntity){
		Map<String, Object> objMap = new HashMap<String,Object>();
		IDataEntityType dt;
		// A DynamicObject carries its own runtime type; any other object has its type resolved
		// from its class.
		if(dataEntity instanceof DynamicObject) {
			dt = ((DynamicObject)dataEntity).getDataEntityType();
		}else {
			dt = OrmUtils.getDataEntityType(dataEntity.getClass());
		}
		if(serOption.isIncludeType()) {
			objMap.put("dt", writeObjectType(dt));
		}
		// data is written before ref is added, so writeObject has already filled the reference
		// table when it is attached.
		objMap.put("data", writeObject(dataEntity, dt));
		if(serOption.isIncludeComplexProperty()) {
			objMap.put("ref", refComplexPropertys);
		}
		if(serOption.isIncludeDataEntityState()) {
			objMap.put("state", true);
		}
		return objMap;
	}
	
	/**
	 * Builds a recursive type description in which each property gets its name. Complex and
	 * collection properties also get a tag (cmp or cp) and the nested type of the referenced or
	 * item entity, while all other properties carry only a name.
	 */
	private Map<String,Object> writeObjectType(IDataEntityType dt){
		Map<String,Object> dtMap = new HashMap<String,Object>();
		dtMap.put("name", dt.getName());
		dtMap.put("extname", getExtendName(dt));	
		List<Map<String,Object>> props = new ArrayList<Map<String,Object>>();
		dtMap.put("properties", props);
		for(IDataEntityProperty p: dt.getProperties()) {
			Map<String,Object> prop = new HashMap<String,Object>();
			prop.put("name", p.getName());
			if(!(p instanceof ISimpleProperty)) {
				if(p instanceof IComplexProperty) {
					prop.put("type", "cmp");
					prop.put("dt", writeObjectType(((IComplexProperty)p).getComplexType()));
				}else if(p instanceof ICollectionProperty) {
					prop.put("type", "cp");
					prop.put("dt", writeObjectType(((ICollectionProperty)p).getItemType()));
				}
			}
			props.add(prop);
		}
		return dtMap;
	}
	
	/**
	 * Dynamic types report their extended name; any other type falls back to its plain name.
	 */
	private String getExtendName(IDataEntityType dt) {
		if(dt instanceof DynamicObjectType) {
			return ((DynamicObjectType)dt).getExtendName();
		}
		return dt.getName();
	}
	
	private Object[] writeObject(Object dataEntity, IDataEntityType dt) {
		Object value;
		// State is written only for DataEntityBase instances, which own a DataEntityState.
		boolean includeState = serOption.isIncludeDataEntityState() && dataEntity instanceof DataEntityBase;
		Object[] values;
		if(includeState) {
			// One extra slot after the last ordinal holds the state map: for example, 5 properties
			// give an array of 6 with the state at index 5.
			values = new Object[dt.getProperties().size() + 1];
		}else {
			values = new Object[dt.getProperties().size()];
		}
		for(IDataEntityProperty p : dt.getProperties()) {
			// Skipped properties leave null in their ordinal slot, so positions stay aligned with
			// the type's ordinals.
			if(!dataEntityBinder.isSerializProperty(p, serOption)) continue;
			value = p.getValueFast(dataEntity);
			if(p instanceof ILocaleProperty){
				// The locale string is replaced by the item stored under GLang.
				value = ((ILocaleString)value).getItem("GLang");
				values[p.getOrdinal()] = value;
			}
			if(p instanceof ISimpleProperty){
				writeSimpleValue(values,p,value);
			}else{
				if(p instanceof IComplexProperty){
					IComplexProperty cmp = (IComplexProperty)p;
					Object id = writeComplexProperty(value, cmp.getComplexType());
					// The id lands in the parent's slot only when the property has no ref-id
					// property name. Otherwise the slot stays null, but the referenced entity is
					// still recorded in the reference table.
					if(StringUtils.isBlank(cmp.getRefIdPropName())) {
						values[p.getOrdinal()] = id;
					}
				}else{
					if(p instanceof ICollectionProperty){
						values[p.getOrdinal()] = writeCollectionProperty((List<?>)value, ((ICollectionProperty)p).getItemType());
					}
				}
			}
		}
		if(includeState) {
			// The state map goes into the trailing slot only when it is non-null.
			Object entityState = writeDataEntityState(((DataEntityBase)dataEntity).getDataEntityState());
			if(entityState!=null) {
				values[dt.getProperties().size()] = entityState;
			}
		}
		return values;
	}
		
	/**
	 * BigDecimal becomes its string form, so scale and digits survive: 1.10 stays "1.10". Date
	 * becomes epoch milliseconds. Every other value is stored unchanged at the property's ordinal.
	 */
	protected void writeSimpleValue(Object[] values, IDataEntityProperty p, Object value) {
		if(value instanceof BigDecimal) {
			value = String.valueOf(value);
		}else {
			if(value instanceof Date) {
				value = ((Date)value).getTime();
			}
		}
		values[p.getOrdinal()] = value;
	}
	
	private Map<String,Object> writeDataEntityState(DataEntityState state){
		Map<String,Object> ret = new HashMap<String,Object>();
		boolean isfromdb = state.getFromDatabase();
		ret.put(DataEntitySerializer.STATE_PROPERTY_ISFROMDB, isfromdb);
		ret.put(DataEntitySerializer.STATE_PROPERTY_BIZCHANGED, state.getBizChangeFlags());
		ret.put(DataEntitySerializer.STATE_PROPERTY_DIRTYPROPERTIES, state.getDirtyFlags());
		ret.put(DataEntitySerializer.STATE_PROPERTY_INSTANCEID, state.getInstanceId());
		// The removed-items flag is written only when it is true.
		if(state.getRemovedItems()) {
			ret.put(DataEntitySerializer.STATE_PROPERTY_REMOVEDITEMS, state.getRemovedItems());
		}
		PkSnapshotSet pksnapshots = state.getPkSnapshotSet();
		if(pksnapshots != null && (!pksnapshots.Snapshots.isEmpty())) {
			Map<String,Object> mapPk = new HashMap<String,Object>(pksnapshots.Snapshots.size());
			// Each snapshot maps its table name to [Oids], or to [Oids, Opids] when Opids is set;
			// a later snapshot with the same table name replaces an earlier one.
			for(PkSnapshot pk : pksnapshots.Snapshots) {
				if(pk.Opids == null) {
					mapPk.put(pk.TableName, new Object[] {pk.Oids});
				}else {
					mapPk.put(pk.TableName, new Object[] {pk.Oids,pk.Opids});
				}
			}
			ret.put(DataEntitySerializer.STATE_PROPERTY_PKSNAPSHOT, mapPk);
		}
		Map<String, EntryInfo> entryInfos = state.getEntryInfos();
		if(entryInfos != null)
			ret.put(DataEntitySerializer.STATE_PROPERTY_ENTRYINFOS, entryInfos);
		return ret;
	}
	
	/**
	 * Serializes each item with the same item type and keeps list order, so a list of 3 items
	 * gives a 3-element array of property arrays.
	 */
	public Object[] writeCollectionProperty(List<?> objs, IDataEntityType dt) {
		Object[] collection = new Object[objs.size()];
		int index = 0;
		for(Object dataEntity : objs) {
			collection[index] = writeObject(dataEntity, dt);
			index++;
		}
		return collection;
	}
	
	/**
	 * Returns the referenced entity's primary key, or null when there is no entity. The entity's
	 * array is written only the first time that key appears under its extended type name, so
	 * repeated references share one entry.
	 */
	private Object writeComplexProperty(Object dataEntity,IDataEntityType dt) {
		if(dataEntity == null) return null;
		String extendName = getExtendName(dt);
		Map<Object,Object[]> refObj = refComplexPropertys.get(extendName);
		if(refObj == null) {
			refObj = new HashMap<Object,Object[]>();
			refComplexPropertys.put(extendName, refObj);
		}
		Object id = dt.getPrimaryKey().getValue(dataEntity);
		if(!refObj.containsKey(id)) {
			Object[] values = writeObject(dataEntity, dt);
			refObj.put(id, values);
		}
		return id;
	}
	
}
