package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * A getter marked with {@code CollectionPropertyAttribute}: a list of entities of the attribute's
 * item class.
 */
class CollectionProperty extends DataEntityProperty implements ICollectionProperty {

    private final Class<?> itemClass;

    CollectionProperty(String name, Method getter, Class<?> itemClass) {
        super(name, getter);
        this.itemClass = itemClass;
    }

    /**
     * Looked up on first use, so a type may hold rows of itself.
     */
    @Override
    public IDataEntityType getItemType() {
        return OrmUtils.getDataEntityType(itemClass);
    }

    /**
     * The live list; when the getter gives null and there is a setter, an empty one of the
     * getter's type is set first, so rows can be added to it.
     */
    @Override
    public Object getValue(Object dataEntity) {
        Object rows = super.getValue(dataEntity);
        if (rows == null && !getReadOnly()) {
            rows = TypesContainer.createInstance(getPropertyType());
            // Handed to the setter before it is returned, so rows are added to the list given to
            // the entity.
            setValue(dataEntity, rows);
        }
        return rows;
    }
}
