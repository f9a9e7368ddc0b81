/*
 * Stand-in for the platform's kd.bos.thread.ManagedThreadFeature: a per-thread managed mark;
 * start() sets it and end() restores the state before start().
 */
package kd.bos.thread;

public class ManagedThreadFeature {

    private static final ThreadLocal<Boolean> MANAGED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private Boolean previous;

    /**
     * The platform's flag of what the managed context takes over from the caller has no effect here.
     */
    public ManagedThreadFeature(boolean inherit) {
        previous = MANAGED.get();
    }

    public static boolean isManaged() {
        return MANAGED.get();
    }

    public void start() {
        MANAGED.set(Boolean.TRUE);
    }

    public void end() {
        MANAGED.set(previous);
    }
}
