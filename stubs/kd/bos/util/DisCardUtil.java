/*
 * Stand-in for the platform's kd.bos.util.DisCardUtil: marks an exception as deliberately ignored
 * by counting it per thread.
 */
package kd.bos.util;

public final class DisCardUtil {

    private static final ThreadLocal<int[]> DISCARDED = ThreadLocal.withInitial(() -> new int[1]);

    private DisCardUtil() {
    }

    public static void discard() {
        DISCARDED.get()[0]++;
    }

    /**
     * How many exceptions the current thread ignored.
     */
    public static int getDiscardCount() {
        return DISCARDED.get()[0];
    }
}
