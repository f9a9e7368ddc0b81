/*
 * Extends the base writer so the serialized map also carries an index: a name layout of the root
 * type that mirrors how writeObject nests property arrays. serializerToMap runs the base
 * serialization first, resolves the root type the same way the base does, and stores writeIndex's
 * result under "index".
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

class DataEntitySerializerWriterWithIndex extends DataEntitySerializerWriter {
	DataEntitySerializerWriterWithIndex(DataEntitySerializerOption option){
		super(option);
	}
	
	@Override	
	public Map<String, Object> serializerToMap(Object dataEntity){
		Map<String, Object> objMap = super.serializerToMap(dataEntity);
		IDataEntityType dt;
		if(dataEntity instanceof DynamicObject) {
			dt = ((DynamicObject)dataEntity).getDataEntityType();
		}else {
			dt = OrmUtils.getDataEntityType(dataEntity.getClass());
		}
		objMap.put("index", writeIndex(dt));
		return objMap;
	}
	
	/**
	 * Lists property names in the type's iteration order. Simple and complex properties contribute
	 * their name. Any other property is treated as a collection and contributes an array holding
	 * its name followed by its item type's index. For example, id, name and entries(seq, qty) give
	 * ["id","name",["entries","seq","qty"]]. No slot is reserved for entity state.
	 */
	public Object[] writeIndex(IDataEntityType dt) {
		Object[] indexes = new Object[dt.getProperties().size()];
		Object value;
		int i = 0;
		for(IDataEntityProperty p : dt.getProperties()) {
			if(p instanceof ISimpleProperty){
				value = p.getName();
			}else if(p instanceof IComplexProperty){
	            value = p.getName();
			} else {
				IDataEntityType itemType = ((ICollectionProperty)p).getItemType();
				Object[] cols = writeIndex(itemType);
				Object[] newCols = new Object[cols.length + 1];
				newCols[0] = p.getName();
				System.arraycopy(cols, 0, newCols, 1, cols.length);
				value = newCols;
			}
			indexes[i++] = value;
		}
		return indexes;
	}
	
	@Override
	protected void writeSimpleValue(Object[] values, IDataEntityProperty p, Object value) {
		super.writeSimpleValue(values, p, value);
	}
}
