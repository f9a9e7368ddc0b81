package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/**
 * Entity types of plain Java classes.
 */
public final class OrmUtils {

    /**
     * One type per class, built on first use.
     */
    private static final Map<Class<?>, IDataEntityType> clrTypes = new ConcurrentHashMap<>();

    private OrmUtils() {
    }

    /**
     * The type of a plain (non-DynamicObject) entity class, from its annotated getters.
     */
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        // Builds at most one type per class and keeps it for the life of the process; types are
        // never removed.
        return clrTypes.computeIfAbsent(cls, DataEntityType::new);
    }
}
