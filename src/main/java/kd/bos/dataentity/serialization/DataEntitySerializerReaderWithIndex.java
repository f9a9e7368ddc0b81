/*
 * Reads rows whose column order is given by an "index" list in the input map rather than by
 * property ordinals. Each index element is a property name or, for a collection, a list of the
 * name followed by the item type's own index; the map for element i reads position i. Item type
 * indexes are stored in mapIndexes when the parent's maps are built, and complex types are stored
 * without one. For example, the index ["id", "name", ["entries", "seq", "qty"]] reads id from slot
 * 0, and reads entries rows with seq at 0 and qty at 1.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;

class DataEntitySerializerReaderWithIndex extends DataEntitySerializerReader {
	/**
	 * Null until a map with "index" is read; while null, ordinal maps are used.
	 */
	protected List<Object> indexes;

	DataEntitySerializerReaderWithIndex(DataEntityDeserializerOption option) {
		super(option);
	}

	private Map<IDataEntityType, List<Object>> mapIndexes = new HashMap<>(16);

	@SuppressWarnings("unchecked")
	@Override
	public Object readObject(IDataEntityType dt, Map<String, Object> mapObj) {
		indexes = (List<Object>) mapObj.get("index");
		return super.readObject(dt, mapObj);
	}

	@Override
	protected boolean isHasState(IDataEntityType currentDataEntityType, List<Object> values) {
		// Nothing is inferred from the row length; the state element is read only when a flag asks
		// for it.
		return includeDataEntityState || option.isIncludeDataEntityState();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<PropertyMap> getPropertyMaps(IDataEntityType dt) {
		if (indexes == null) {
			return super.getPropertyMaps(dt);
		}

		// A type stored in mapIndexes uses its own entry, and any other type, including the
		// top-level one, uses indexes.
		List<Object> currentIndexes = indexes;
		if (mapIndexes.containsKey(dt)) {
			currentIndexes = mapIndexes.get(dt);
		}
		// A referenced type is recorded without an index: its rows are in ordinal order.
		if (currentIndexes == null) {
			return super.getPropertyMaps(dt);
		}

		List<PropertyMap> propMaps = new ArrayList<>();
		for (int i = 0; i < currentIndexes.size(); i++) {
			Object o = currentIndexes.get(i);
			String name;
			if (o instanceof String) {
				name = (String) o;
			} else {
				List<Object> cols = (List<Object>) currentIndexes.get(i);
				name = (String) cols.get(0);
			}
			IDataEntityProperty p = dt.getProperties().get(name);
			if (p instanceof ILocaleProperty) {
				GLangLocalePropertyMap prop = new GLangLocalePropertyMap(i, (ILocaleProperty) p);
				propMaps.add(prop);
			} else if (p instanceof ISimpleProperty) {
				SimplePropertyMap prop = new SimplePropertyMap(i, p);
				propMaps.add(prop);
			} else if (p instanceof IComplexProperty && includeComplexProperty) {
				IComplexProperty cmp = (IComplexProperty) p;
				int index = i;
				if (!StringUtils.isBlank(cmp.getRefIdPropName())) {
					RefObject<IDataEntityProperty> refIdProperty = new RefObject<>(null);
					if (dt.getProperties().tryGetValue(cmp.getRefIdPropName(), refIdProperty)) {
						// The id slot is the position of the ref id property's name in this index.
						index = currentIndexes.indexOf(refIdProperty.argvalue.getName());
					}
				}
				mapIndexes.put(cmp.getComplexType(), null);
				ComplexPropertyMap prop = new ComplexPropertyMap(index, cmp);
				propMaps.add(prop);
			} else if (p instanceof ICollectionProperty) {
				// Must be recorded before item rows are read, since CollectionPropertyMap builds
				// the item type's maps only when it reads them. The first element is the name.
				List<Object> cols = (List<Object>) currentIndexes.get(i);
				mapIndexes.put(((ICollectionProperty) p).getItemType(), cols.subList(1, cols.size()));
				CollectionPropertyMap prop = new CollectionPropertyMap(i, (ICollectionProperty) p);
				propMaps.add(prop);
			}
		}
		return propMaps;
	}

}
