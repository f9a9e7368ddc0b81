package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A getter marked with {@link SimplePropertyAttribute}: a plain value.
 */
class SimpleProperty extends DataEntityProperty implements ISimpleProperty {

    SimpleProperty(String name, Method getter) {
        super(name, getter);
    }

    /**
     * Whether the getter's attribute marks the primary key.
     */
    @Override
    public boolean isPrimaryKey() {
        // The attribute is always present, since DataEntityType builds a SimpleProperty only for a
        // getter that carries it.
        return getter.getAnnotation(SimplePropertyAttribute.class).isPrimaryKey();
    }

    /**
     * Row lengths are estimated for dynamic types only.
     */
    @Override
    public int getEstimatedLen() {
        throw new UnsupportedOperationException(getName() + " does not support getEstimatedLen");
    }

    /**
     * Sets the value a field of the type starts with: null, or zero/false for a primitive.
     */
    @Override
    public void resetValue(Object dataEntity) {
        Class<?> type = getPropertyType();
        // A one-element primitive array holds the type's zero: int gives 0, boolean false. Passing
        // null to a primitive setter would fail.
        setValue(dataEntity, type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null);
    }
}
