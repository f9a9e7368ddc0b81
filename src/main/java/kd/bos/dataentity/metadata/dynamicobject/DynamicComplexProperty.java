/*
 * Holds a reference to another dynamic entity. When a ref-id property name is given, every write
 * through setValuePrivate keeps that sibling property in step with the referenced entity's primary
 * key. Once a value is present, the complex type itself decides whether it is empty.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * A property whose value is an entity of the complex type, such as a referenced customer. When a
 * ref-id property is named, the referenced entity's primary key is kept in that sibling property.
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private static final long serialVersionUID = 2830958357305843329L;

    IDataEntityType _dynamicComplexPropertyType;
    private String refIdPropName;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, IDataEntityType complexType) {
        // Gives no ref-id property, so writes copy no key.
        this(name, complexType, null);
    }

    public DynamicComplexProperty(String name, IDataEntityType complexType, String refIdPropName) {
        super(name, DynamicObject.class, null, false);
        this._dynamicComplexPropertyType = complexType;
        this.refIdPropName = refIdPropName;
    }

    @Override
    public IDataEntityType getComplexType() {
        return _dynamicComplexPropertyType;
    }

    public IDataEntityType getDynamicComplexPropertyType() {
        return _dynamicComplexPropertyType;
    }

    @Override
    public String getRefIdPropName() {
        return refIdPropName;
    }

    @Override
    protected void setValuePrivate(DynamicObject dataEntity, Object newValue) {
        super.setValuePrivate(dataEntity, newValue);
        // Stores the entity first, then the key. Setting a customer whose primary key holds 1001
        // writes 1001 into the ref-id property, while setting null, or an entity whose type has no
        // primary key, writes null.
        if (!StringUtils.isBlank(refIdPropName)) {
            // The new value must be an IDataEntityBase for its type to be found.
            ISimpleProperty pk = newValue == null ? null
                    : ((IDataEntityBase) newValue).getDataEntityType().getPrimaryKey();
            dataEntity.set(refIdPropName, pk == null ? null : pk.getValue(newValue));
        }
    }

    @Override
    public boolean isEmpty(Object dataEntity) {
        Object value = getValue(dataEntity);
        return value == null || _dynamicComplexPropertyType.isEmpty(value);
    }
}
