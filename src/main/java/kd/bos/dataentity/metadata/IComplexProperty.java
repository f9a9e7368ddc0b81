package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * A property whose value is another entity.
 */
public interface IComplexProperty extends IDataEntityProperty {

    /**
     * The declared type; values may have other concrete types, which getDataEntityWalkerItems
     * groups apart.
     */
    IDataEntityType getComplexType();

    /**
     * The sibling property holding the referenced entity's primary key; blank when there is none.
     */
    String getRefIdPropName();

    /**
     * The non-null values of this property on the entities, grouped by the property and the
     * values' concrete type.
     */
    default Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> getDataEntityWalkerItems(
            List<Object> dataEntities) {
        // A linked map keeps the groups in order of first appearance.
        Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> items = new LinkedHashMap<>();
        for (Object dataEntity : dataEntities) {
            Object value = getValue(dataEntity);
            if (value == null) {
                continue;
            }
            // Uses the value's own type rather than getComplexType, so each subtype gets its own
            // group.
            IDataEntityType type = value instanceof IDataEntityBase
                    ? ((IDataEntityBase) value).getDataEntityType()
                    : OrmUtils.getDataEntityType(value.getClass());
            // Tuple equality makes equal property and type pairs share one list.
            items.computeIfAbsent(new Tuple<>(this, type), key -> new ArrayList<>()).add(value);
        }
        return items;
    }
}
