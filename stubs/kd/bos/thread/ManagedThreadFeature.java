/*
 * Stand-in for the platform's kd.bos.thread.ManagedThreadFeature: a per-thread managed mark;
 * start() sets it and end() restores the state before start().
 */
package kd.bos.thread;

public class ManagedThreadFeature {

    private static final ThreadLocal<Boolean> MANAGED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private final boolean inherit;
    private Boolean previous;

    public ManagedThreadFeature(boolean inherit) {
        this.inherit = inherit;
    }

    public static boolean isManaged() {
        return MANAGED.get();
    }

    public void start() {
        previous = MANAGED.get();
        MANAGED.set(Boolean.TRUE);
    }

    public void end() {
        MANAGED.set(previous);
    }

    /**
     * Whether the managed context was asked to take over the caller's context.
     */
    public boolean isInherit() {
        return inherit;
    }
}
