/*
 * Maps type names to the entity types given at construction, so a reader can turn the name written
 * in an element back into a type.
 */
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Finds the entity type written under {@link DcJsonSerializer#ExtAttributes}, among the types it
 * was built from.
 */
public class DcBinder {

    private final Map<String, IDataEntityType> types = new HashMap<>();

    public DcBinder(Iterable<IDataEntityType> dts) {
        if (dts != null) {
            for (IDataEntityType dt : dts) {
                // When two types share a name, the one iterated last wins. A null list leaves the
                // map empty.
                types.put(getTypeName(dt), dt);
            }
        }
    }

    public String getTypeName(IDataEntityType dt) {
        return dt.getName();
    }

    public IDataEntityType bindToType(String typeName) {
        IDataEntityType dt = types.get(typeName);
        // An unknown name fails here instead of returning null.
        if (dt == null) {
            throw new ORMArgInvalidException("??????", "unknown entity type: " + typeName);
        }
        return dt;
    }
}
