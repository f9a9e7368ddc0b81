package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * A getter marked with {@code ComplexPropertyAttribute}: another entity, whose type is that of the
 * getter's return type.
 */
class ComplexProperty extends DataEntityProperty implements IComplexProperty {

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
        return OrmUtils.getDataEntityType(getPropertyType());
    }

    @Override
    public String getRefIdPropName() {
        return refIdPropName;
    }

    /**
     * A value of a subclass of the declared type is grouped under its own class's type.
     */
    @Override
    public Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> getDataEntityWalkerItems(
            List<Object> dataEntities) {
        Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> items = new LinkedHashMap<>();
        for (Object dataEntity : dataEntities) {
            Object value = getValue(dataEntity);
            if (value == null) {
                continue;
            }
            IDataEntityType type = value instanceof IDataEntityBase
                    ? ((IDataEntityBase) value).getDataEntityType()
                    : OrmUtils.getDataEntityType(value.getClass());
            items.computeIfAbsent(new Tuple<>(this, type), key -> new ArrayList<>()).add(value);
        }
        return items;
    }
}
