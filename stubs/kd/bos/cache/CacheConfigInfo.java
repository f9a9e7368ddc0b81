/*
 * Stand-in for the platform's kd.bos.cache.CacheConfigInfo: the size and time limits of a cache.
 */
package kd.bos.cache;

public class CacheConfigInfo {

    private int maxItemSize = Integer.MAX_VALUE;
    private int timeout;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    /**
     * Seconds an entry is kept; 0 keeps it until it is evicted.
     */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
