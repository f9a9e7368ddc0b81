/*
 * Stand-in for the platform's kd.bos.cache.CacheFactory: one local memory cache per region and
 * type.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return caches.computeIfAbsent(region + "/" + type, key -> new LocalMemoryCache(config));
    }
}
