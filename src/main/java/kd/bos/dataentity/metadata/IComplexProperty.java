package kd.bos.dataentity.metadata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

/**
 * A property whose value is another entity.
 */
public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();

    /**
     * The sibling property holding the referenced entity's primary key; blank when there is none.
     */
    String getRefIdPropName();

    /**
     * The non-null values of this property on the entities, grouped by the property and the
     * values' concrete type.
     */
    Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> getDataEntityWalkerItems(List<Object> dataEntities);
}
