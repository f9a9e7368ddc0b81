package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * A getter marked with {@code ComplexPropertyAttribute}: another entity, whose type is that of the
 * getter's return type.
 */
class ComplexProperty extends DataEntityProperty implements IComplexProperty {

    /**
     * Taken from the attribute as it stands; never checked against the type's properties.
     */
    private final String refIdPropName;

    ComplexProperty(String name, Method getter, String refIdPropName) {
        super(name, getter);
        this.refIdPropName = refIdPropName;
    }

    /**
     * Looked up on first use, so a type may refer to itself.
     */
    @Override
    public IDataEntityType getComplexType() {
        // A getter declared to return a supertype gives the supertype's entity type, not that of
        // the object it holds.
        return OrmUtils.getDataEntityType(getPropertyType());
    }

    @Override
    public String getRefIdPropName() {
        return refIdPropName;
    }
}
