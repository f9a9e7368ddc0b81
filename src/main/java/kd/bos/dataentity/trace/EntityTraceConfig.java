package kd.bos.dataentity.trace;

/**
 * The tracing configuration. Realtime tracing, where writes report their old and new values, is on
 * when the system property {@value #REALTIME} is true.
 */
public class EntityTraceConfig {

    public static final String REALTIME = "dataentity.trace.realtime";

    /**
     * Read once per config; only the value true, in any case, turns it on.
     */
    private final boolean realtime = Boolean.getBoolean(REALTIME);

    public boolean isRealtime() {
        return realtime;
    }
}
