/*
 * Wraps one getter, and optionally a setter, of a plain Java class as an entity property, calling
 * both by reflection. DataEntityType fills in the setter, parent type and ordinal after
 * construction, which is why those fields are package-visible. Every read and write goes through
 * invoke, which turns reflection failures into an OrmException naming the type and property, while
 * rethrow unwraps what the called method itself threw.
 */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a plain Java class, read through its getter and written through its setter.
 */
abstract class DataEntityProperty implements IDataEntityProperty, Cloneable {

    private final String name;
    protected final Method getter;
    /**
     * Null means read-only, and setValue then throws instead of calling anything.
     */
    Method setter;
    IDataEntityType parent;
    int ordinal;

    DataEntityProperty(String name, Method getter) {
        this.name = name;
        this.getter = getter;
        // Lets invoke call the getter even when its declaring class is not public.
        getter.setAccessible(true);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * What the getter returns.
     */
    @Override
    public Class<?> getPropertyType() {
        return getter.getReturnType();
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    /**
     * Read-only when the class has no setter for it.
     */
    @Override
    public boolean getReadOnly() {
        return setter == null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return invoke(getter, dataEntity);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        // The fast variants take the same reflective path as the plain ones.
        return getValue(dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (setter == null) {
            throw new OrmException("DataEntityProperty.setValue",
                    String.format("%s.%s is read-only", parent.getName(), name));
        }
        invoke(setter, dataEntity, value);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so a copy shares its getter, setter and parent with this one.
        return super.clone();
    }

    private Object invoke(Method method, Object dataEntity, Object... args) {
        try {
            return method.invoke(dataEntity, args);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new OrmException("DataEntityProperty." + method.getName(),
                    String.format("%s.%s: %s", parent.getName(), name, e));
        } catch (InvocationTargetException e) {
            throw rethrow(e, parent.getName() + "." + name);
        }
    }

    /**
     * The unchecked error the method threw, else an OrmException naming where it happened.
     */
    static RuntimeException rethrow(InvocationTargetException e, String where) {
        // Returned rather than thrown so callers write throw rethrow(...), as
        // DataEntityType.createInstance also does: an IllegalStateException from a getter surfaces
        // unchanged, while a checked IOException becomes an OrmException naming the place and
        // cause.
        if (e.getCause() instanceof RuntimeException) {
            return (RuntimeException) e.getCause();
        }
        return new OrmException("DataEntityProperty.invoke", String.format("%s: %s", where, e.getCause()));
    }

    @Override
    public String toString() {
        return name;
    }
}
