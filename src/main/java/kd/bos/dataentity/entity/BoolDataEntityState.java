/*
 * Tracks which properties of a data entity are dirty in a BitSet, where bit i stands for the
 * property at position i, or ordinal i, of the shared property collection. A property change event
 * sets that property's bit, and for a simple property it also sets the business-change flag
 * inherited through setBizChanged. An event flagged as error-raised leaves both sets of flags
 * untouched. The dirty-property queries scan positions up to the property count, and a geo-point
 * property counts as dirty when its latitude or longitude bit is set. Flags can be exported and
 * restored as long arrays. The no-arg constructor leaves both fields null, so they must be filled
 * before any method runs.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDirtyProperty;
import kd.bos.dataentity.metadata.IGeoPointProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 使用可变长度状态数组记录脏标记
 *
 */
public final class BoolDataEntityState extends DataEntityState {
	private static final long serialVersionUID = -4830865708467289020L;

	/**
	 * The scans read _properties.get(i) and _dirtyArray.get(i) together, so position i here has to
	 * be the property whose ordinal is i.
	 */
	private DataEntityPropertyCollection _properties;
	private BitSet _dirtyArray;

	public BoolDataEntityState() {

	}

	/**
	 * Creates a new data entity state
	 * 
	 * @param properties the properties to use
	 * @param dirtyArray the dirty array to use
	 */
	public BoolDataEntityState(DataEntityPropertyCollection properties, BitSet dirtyArray) {
		assert properties != null;
		assert dirtyArray != null;

		_properties = properties;
		_dirtyArray = dirtyArray;
	}

	/**
	 * Gets the dirty flag for this property state
	 * 
	 * @return 脏标记.
	 */
	public BitSet getDirtyFlag() {

		return _dirtyArray;
	}

	// region IDataEntityState Members

	@Override
	public void setPropertyChanged(PropertyChangeEvent e) {

		// A typed event carries the property object and an error flag, while a plain event has to
		// be resolved by its property name.
		DataEntityPropertyChangedEventArgs eventArgs = (e instanceof DataEntityPropertyChangedEventArgs)
				? (DataEntityPropertyChangedEventArgs) e : null;

		if (eventArgs == null) {
			if (e == null || StringUtils.isBlank(e.getPropertyName())) {
				return;
			}

			IDataEntityProperty property = null;
			RefObject<IDataEntityProperty> propertyRef = new RefObject<IDataEntityProperty>(property);
			// A name that is not in the collection is ignored, so an unknown property changes no
			// flags.
			boolean found = _properties.tryGetValue(e.getPropertyName(), propertyRef);
			property = propertyRef.argvalue;
			if (found) {
				_dirtyArray.set(property.getOrdinal(), true);
				// 判斷是否是簡單屬性,保存有效的changed信息
				if (property instanceof ISimpleProperty) {
					setBizChanged(property.getOrdinal(), true);
				}
			}
		} else {
			// 出错的属性变更不记录脏标记
			if (!eventArgs.getIsErrorRaise()) {
				_dirtyArray.set(eventArgs.getProperty().getOrdinal(), true);

				if (eventArgs.getProperty() instanceof ISimpleProperty) {
					setBizChanged(eventArgs.getProperty().getOrdinal(), true);
				}
			}

		}
	}

	@Override
	public boolean getDataEntityDirty() {
		// BitSet.length() is one past the highest set bit, so an all-clear set gives length 0 and
		// returns false at once.
		for (int i = 0; i < _dirtyArray.length(); i++) {
			if (_dirtyArray.get(i)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void setDirty(boolean newValue) {
		// This sets bits 0 to size-1 only, so any bit at or beyond the property count keeps its
		// value.
		_dirtyArray.set(0, _properties.size(), newValue);
	}

	@Override
	public void setDirty(ISimpleProperty prop, boolean newValue) {
		_dirtyArray.set(prop.getOrdinal(), newValue);
	}

	@Override
	public List<IDataEntityProperty> GetDirtyProperties() {

		return GetDirtyProperties(false);

	}

	@Override
	public List<IDataEntityProperty> GetDirtyProperties(boolean includehasDefault) {

		ArrayList<IDataEntityProperty> list = new ArrayList<IDataEntityProperty>();

		IDataEntityProperty prop = null;
		boolean bDirty = false;

		// Without defaults the scan stops after the highest set bit. For example, with bits 2 and
		// 5 set and 10 properties, count is 6, so properties 6 to 9 are never visited, not even
		// for the IDirtyProperty check.
		int count = (includehasDefault) ? _properties.size() : _dirtyArray.length();

		if (count > _properties.size()) {
			count = _properties.size(); // 不超过属性个数
		}

		for (int i = 0; i < count; i++) {
			prop = _properties.get(i);
			bDirty = _dirtyArray.get(i);

			// A geo-point property's own bit is replaced by the OR of its latitude and longitude
			// bits.
			if (prop instanceof IGeoPointProperty) {
				IGeoPointProperty gProp = (IGeoPointProperty) prop;
				bDirty = (_dirtyArray.get(gProp.getLatitudeProperty().getOrdinal())
						|| _dirtyArray.get(gProp.getLongitudeProperty().getOrdinal()));
			}

			if (bDirty || (includehasDefault && prop.hasDefaultValue())) {
				list.add(prop);
			} else {
				// A property whose bit is clear can still report itself dirty through
				// IDirtyProperty.
				if (prop instanceof IDirtyProperty) {
					IDirtyProperty dirp = (IDirtyProperty) prop;
					if (dirp.isDirty()) {
						list.add(prop);
					}
				}
			}

		}
		return list;

	}

	@Override
	public Iterable<IDataEntityProperty> getBizChangedProperties() {
		ArrayList<IDataEntityProperty> list = new ArrayList<IDataEntityProperty>();
		IDataEntityProperty prop = null;

		int count = _bizChanged.length();

		if (count > _properties.size()) {
			count = _properties.size(); // 不超过属性个数
		}

		// The loop starts at 1, so the property at position 0 is never reported as
		// business-changed.
		for (int i = 1; i < count; i++) {
			prop = _properties.get(i);
			if (_bizChanged.get(i)) {
				list.add(prop);
			}
		}
		return list;
	}

	@Override
	public long[] getDirtyFlags() {
		int n = _dirtyArray.length();
		if (n <= 0) {
			return new long[] {};
		}
		return _dirtyArray.toLongArray();
	}

	@Override
	public void setDirtyFlags(long[] values) {
		// This swaps in a new BitSet, so a reference obtained earlier from getDirtyFlag keeps the
		// old flags.
		_dirtyArray = BitSet.valueOf(values);
	}
	// endregion

}
