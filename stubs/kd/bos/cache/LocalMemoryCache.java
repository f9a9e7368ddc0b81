/*
 * Stand-in for the platform's kd.bos.cache.LocalMemoryCache: an in-process cache holding at most
 * maxItemSize entries (the least recently used goes first) that drops entries older than the
 * timeout.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final CacheConfigInfo config;
    private final LinkedHashMap<String, Object[]> entries;

    public LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
        this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > LocalMemoryCache.this.config.getMaxItemSize();
            }
        };
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        long timeout = config.getTimeout() * 1000L;
        if (timeout > 0 && System.currentTimeMillis() - (Long) entry[1] > timeout) {
            entries.remove(key);
            return null;
        }
        return (T) entry[0];
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[] { value, System.currentTimeMillis() });
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
