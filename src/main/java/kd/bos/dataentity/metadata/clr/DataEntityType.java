package kd.bos.dataentity.metadata.clr;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The entity type of a plain Java class: one property per public getter carrying
 * {@link SimplePropertyAttribute}, {@link ComplexPropertyAttribute} or
 * {@link CollectionPropertyAttribute}, written back through the setter of the same name. The
 * properties are ordered by name, so the positions do not depend on the order reflection lists
 * the methods in.
 */
public class DataEntityType implements IDataEntityType {

    private final Class<?> clrType;
    private final String name;
    private final boolean dbIgnore;
    private final DataEntityPropertyCollection properties;

    public DataEntityType(Class<?> clrType) {
        this.clrType = clrType;
        DataEntityTypeAttribute typeAttr = clrType.getAnnotation(DataEntityTypeAttribute.class);
        this.name = typeAttr == null || StringUtils.isBlank(typeAttr.name()) ? clrType.getSimpleName() : typeAttr.name();
        this.dbIgnore = typeAttr != null && typeAttr.isDbIgnore();

        List<IDataEntityProperty> list = new ArrayList<>();
        // getMethods gives public methods only, inherited ones included; an annotated non-public
        // getter gives no property.
        for (Method getter : clrType.getMethods()) {
            // A covariant override appears twice in getMethods, once as a bridge; skipping the
            // bridge keeps one property per getter. Methods with parameters are not getters.
            if (getter.isBridge() || getter.getParameterCount() != 0) {
                continue;
            }
            DataEntityProperty property = null;
            ComplexPropertyAttribute cmpAttr = getter.getAnnotation(ComplexPropertyAttribute.class);
            CollectionPropertyAttribute colAttr = getter.getAnnotation(CollectionPropertyAttribute.class);
            // When a getter carries several attributes, simple wins over complex, and complex over
            // collection.
            if (getter.isAnnotationPresent(SimplePropertyAttribute.class)) {
                // A simple property always takes its name from the getter.
                property = new SimpleProperty(getPropertyName(getter, ""), getter);
            } else if (cmpAttr != null) {
                property = new ComplexProperty(getPropertyName(getter, cmpAttr.name()), getter, cmpAttr.refIdPropertyName());
            } else if (colAttr != null) {
                property = new CollectionProperty(getPropertyName(getter, colAttr.name()), getter,
                        colAttr.collectionItemPropertyType());
            }
            if (property != null) {
                // Parent and setter are set before the property is listed, since invoke's messages
                // name the parent.
                property.parent = this;
                property.setter = findSetter(getter);
                list.add(property);
            }
        }
        // String order puts capitals first: DBRouteKey sorts before displayName. Ordinals follow
        // this order, so renaming a getter may shift later ordinals.
        list.sort(Comparator.comparing(IDataEntityProperty::getName));
        for (int i = 0; i < list.size(); i++) {
            ((DataEntityProperty) list.get(i)).ordinal = i;
        }
        // Of two equally named properties, which comes first follows getMethods order, which is
        // not fixed.
        this.properties = new DataEntityPropertyCollection(list, this, true);
    }

    /**
     * The attribute's name, else the getter's without "get" or "is": getDisplayName gives
     * displayName, getDBRouteKey gives DBRouteKey.
     */
    private static String getPropertyName(Method getter, String attrName) {
        if (!StringUtils.isBlank(attrName)) {
            return attrName;
        }
        return Introspector.decapitalize(getter.getName().replaceFirst("^(get|is)", ""));
    }

    /**
     * The public one-argument set method named after the getter that takes what the getter
     * returns; null for a read-only property.
     */
    private Method findSetter(Method getter) {
        // isActive looks for setActive, getName for setName.
        String setterName = getter.getName().replaceFirst("^(get|is)", "set");
        for (Method m : clrType.getMethods()) {
            // The parameter must accept the getter's type: setName(Object) fits a getName
            // returning String, but setCount(int) does not fit an Integer getter. The first match
            // wins.
            if (m.getName().equals(setterName) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(getter.getReturnType())) {
                return m;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getExtendName() {
        return name;
    }

    /**
     * A plain type is never nested in another type.
     */
    @Override
    public IDataEntityType getParent() {
        return null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * The simple property whose attribute marks the primary key; null when none is marked.
     */
    @Override
    public ISimpleProperty getPrimaryKey() {
        for (ISimpleProperty property : properties.getSimpleProperties(false)) {
            if (property.isPrimaryKey()) {
                return property;
            }
        }
        return null;
    }

    /**
     * Sets the dirty flag of an entity that keeps a state; one that keeps none has no flag.
     */
    @Override
    public void setDirty(Object dataEntity, boolean newValue) {
        // Other entities are left as they are, without error.
        if (dataEntity instanceof DataEntityBase) {
            ((DataEntityBase) dataEntity).getDataEntityState().setDirty(newValue);
        }
    }

    /**
     * A new instance through the class's no-argument constructor.
     */
    @Override
    public Object createInstance() {
        try {
            // A non-public no-argument constructor is found but refused with
            // IllegalAccessException; a runtime error thrown inside the constructor surfaces as it
            // is.
            return clrType.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            throw new OrmException("DataEntityType.createInstance",
                    String.format("%s cannot be instantiated: %s", clrType.getName(), e));
        } catch (InvocationTargetException e) {
            throw DataEntityProperty.rethrow(e, clrType.getName());
        }
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    @Override
    public String toString() {
        return name;
    }
}
