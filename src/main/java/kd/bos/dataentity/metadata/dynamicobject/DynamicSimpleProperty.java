package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * A property holding a plain value, possibly the primary key of its type.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private static final long serialVersionUID = -1207046186924787418L;

    /**
     * False unless setPrimaryKey is called; the constructors do not set it.
     */
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue, false);
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public void resetValue(Object dataEntity) {
        // The entity must be a DynamicObject.
        resetDTValue((DynamicObject) dataEntity);
    }

    /**
     * Bytes per row by the property type: 1 for a boolean, 4 for an int, 8 for a long or a date, 16
     * for a decimal, 50 for a string and 8 for anything else.
     */
    @Override
    public int getEstimatedLen() {
        Class<?> type = getPropertyType();
        // Boxed and primitive forms count alike.
        if (type == Boolean.class || type == boolean.class) {
            return 1;
        }
        if (type == Integer.class || type == int.class) {
            return 4;
        }
        if (type == BigDecimal.class) {
            return 16;
        }
        if (type == String.class) {
            return 50;
        }
        return 8;
    }

    /**
     * Empty when the value is null, blank or the default value.
     */
    @Override
    public boolean isEmpty(Object dataEntity) {
        Object value = getValue(dataEntity);
        // isBlank takes any object and is true for null, so value is non-null at equals. An int
        // property defaulting to 0 is empty at 0.
        return StringUtils.isBlank(value) || value.equals(getDefaultValue());
    }
}
