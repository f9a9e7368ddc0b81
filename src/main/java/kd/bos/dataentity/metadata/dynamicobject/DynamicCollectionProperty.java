package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property whose value is the entity's rows of the item type. The collection is created empty on
 * its first read and kept in the entity, which owns it.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private static final long serialVersionUID = -3458392155519580632L;

    IDataEntityType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, IDataEntityType itemType) {
        super(name, DynamicObjectCollection.class, null, false);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public IDataEntityType getItemType() {
        return _collectionItemPropertyType;
    }

    public IDataEntityType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    @Override
    public Object getDTValueFast(DynamicObject dataEntity) {
        Object rows = dataEntity.getDataStorage().getLocalValue(this);
        if (rows == null) {
            // The item type must be a DynamicObjectType, or the first read throws
            // ClassCastException. The entity is passed to the new collection.
            rows = new DynamicObjectCollection((DynamicObjectType) _collectionItemPropertyType, dataEntity);
            // Stored so every later read returns this same collection.
            dataEntity.getDataStorage().setLocalValue(this, rows);
        }
        return rows;
    }

    /**
     * The item type is a child of the type that first takes this property.
     */
    @Override
    void setParent(IDataEntityType parent) {
        super.setParent(parent);
        // Only the first type keeps the item type: a later parent leaves an item type that already
        // has one unchanged.
        if (_collectionItemPropertyType instanceof DynamicObjectType
                && ((DynamicObjectType) _collectionItemPropertyType)._parent == null) {
            ((DynamicObjectType) _collectionItemPropertyType)._parent = parent;
        }
    }

    @Override
    public boolean isEmpty(Object dataEntity) {
        // The value must be a DynamicObjectCollection.
        return ((DynamicObjectCollection) getValue(dataEntity)).isEmpty();
    }
}
