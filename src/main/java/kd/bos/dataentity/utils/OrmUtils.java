package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * TODO(orm helper)
 */
public final class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        throw new UnsupportedOperationException();
    }
}
