package kd.bos.dataentity.metadata;

/**
 * A property whose value is the list of an entity's rows.
 */
public interface ICollectionProperty extends IDataEntityProperty {

    /**
     * The type of each row; a PropertyStockNode steps into it.
     */
    IDataEntityType getItemType();
}
