/*
 * A linked path of properties from a root entity type. Each node points back to its previous node
 * and holds the property that led to it and the type reached, and getPropertyPath joins the names,
 * e.g. Order.entries.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * One step of the path of properties from the root type, such as Order.entries.
 */
public class PropertyStockNode {

    public PropertyStockNode Previous;
    public IDataEntityProperty Property;
    public IDataEntityType DataEntityType;

    public PropertyStockNode(IDataEntityType dataEntityType) {
        this.DataEntityType = dataEntityType;
    }

    private PropertyStockNode(PropertyStockNode previous, IDataEntityProperty property,
            IDataEntityType dataEntityType) {
        this(dataEntityType);
        this.Previous = previous;
        this.Property = property;
    }

    /**
     * For a collection, the next type is the type of its rows.
     */
    public PropertyStockNode CreateNextNode(ICollectionProperty property) {
        return new PropertyStockNode(this, property, property.getItemType());
    }

    /**
     * For a complex property, the caller supplies the reached type.
     */
    public PropertyStockNode CreateNextNode(IComplexProperty property, IDataEntityType dataEntityType) {
        return new PropertyStockNode(this, property, dataEntityType);
    }

    public String getPropertyPath() {
        // The root has no previous node; it yields its type's name, or "" when the type is null.
        if (Previous == null) {
            return DataEntityType == null ? "" : DataEntityType.getName();
        }
        return Previous.getPropertyPath() + "." + Property.getName();
    }
}
