/*
 * Two caching modes with fixed integer codes, 0 for Share and 1 for Copy, which forValue maps
 * back.
 */
package kd.bos.dataentity.metadata;

/**
 * How an entity type is cached.
 */
public enum DataEntityCacheType {
    Share(0),
    Copy(1);

    private final int value;

    DataEntityCacheType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DataEntityCacheType forValue(int value) {
        for (DataEntityCacheType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // An unknown code, e.g. 2, throws.
        throw new IllegalArgumentException("DataEntityCacheType: " + value);
    }
}
