/*
 * Stand-in for the platform's APM tracer kd.bos.trace.Tracer: creates spans and keeps the ones
 * still open on the current thread.
 */
package kd.bos.trace;

import java.util.ArrayList;
import java.util.List;

public final class Tracer {

    private static final ThreadLocal<List<TraceSpan>> OPEN = ThreadLocal.withInitial(ArrayList::new);

    private Tracer() {
    }

    public static TraceSpan create(String type, String name, boolean inherit) {
        TraceSpan span = new TraceSpan(type, name);
        OPEN.get().add(span);
        return span;
    }

    /**
     * The spans of the current thread not closed yet, the oldest first.
     */
    public static List<TraceSpan> getOpenSpans() {
        return new ArrayList<>(OPEN.get());
    }

    static void closed(TraceSpan span) {
        OPEN.get().remove(span);
    }
}
