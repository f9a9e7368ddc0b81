package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Chooses the properties a serializer writes.
 */
public interface IDataEntityBinder {

    /**
     * Complex properties only with includeComplexProperty, collections only with
     * includeCollectionProperty, simple properties always.
     */
    default boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
        // This is checked before the collection test, so a property that is both follows the
        // complex-property option.
        if (prop instanceof IComplexProperty) {
            return option.isIncludeComplexProperty();
        }
        if (prop instanceof ICollectionProperty) {
            return option.isIncludeCollectionProperty();
        }
        // Simple properties are written whatever the option says.
        return true;
    }
}
