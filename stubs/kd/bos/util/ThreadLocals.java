/*
 * Stand-in for the platform's kd.bos.util.ThreadLocals: creates thread-local holders.
 */
package kd.bos.util;

public final class ThreadLocals {

    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
