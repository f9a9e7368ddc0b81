/*
 * Backs the public EntityTracer facade. Most static calls act on the thread's current span and do
 * nothing when none is open. The class also builds each thread's listener proxy the first time a
 * root span asks for it. It keeps a set of span types, read from a system property and reread when
 * that configuration changes; a span made without a hint links to APM only if its type is in the
 * set.
 */
package kd.bos.dataentity.trace.internal;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public final class EntityTracerImpl {
    private static final Log LOG = LogFactory.getLog(EntityTracerImpl.class);

    /**
     * One proxy per thread, reused by every later root span on that thread.
     */
    private static ThreadLocal<EntityTraceListenerProxy> lp = new ThreadLocal<>();
    /**
     * Set before building and never cleared, so the build runs at most once per thread, even if it
     * failed.
     */
    private static ThreadLocal<Boolean> init = new ThreadLocal<>();

    private static String GOV_TRACE_REPORTER_TYPES = "gov.trace.reporter.types";

    /**
     * Replaced with a whole new set on each read rather than changed in place.
     */
    private static Set<String> trace_report_types = new HashSet<>(0);

    static {
        // Read at class load and again on each change of the key; the reread goes back to
        // System.getProperty and ignores newValue.
        readTraceReporterTypes();
        ConfigurationUtil.observeChange(GOV_TRACE_REPORTER_TYPES, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                readTraceReporterTypes();
            }
        });
    }

    private EntityTracerImpl() {
    }

    public static EntityTraceSpanImpl create(String type, String name) {
        // Without a hint the type decides: with the property "a, b", type "b" links to APM and any
        // other type does not.
        return new EntityTraceSpanImpl(type, name, buildHint(type, name));
    }

    public static EntityTraceSpanImpl create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpanImpl(type, name, hint);
    }

    public static EntityTraceSpanImpl getCurrent() {
        return EntityTraceSpanImpl.getCurrent();
    }

    public static void close() {
        EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
        if (span != null) {
            span.close();
        }
    }

    public static void addTag(String key, String value) {
        EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
        if (span != null) {
            span.addTag(key, value);
        }
    }

    public static void addLocaleTag(String key, String value) {
        EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
        if (span != null) {
            span.addLocaleTag(key, value);
        }
    }

    public static void addLocaleTag(String key, Object value) {
        EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
        if (span != null) {
            span.addLocaleTag(key, value);
        }
    }

    public static void logEvent(String event) {
        EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
        if (span != null) {
            span.logEvent(event);
        }
    }

    public static void throwException(String msg, Throwable e) {
        EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
        if (span != null) {
            span.throwException(msg, e);
        }
    }

    /**
     * 当前执行线程内可能无链路信息，需要新建Span
     */
    public static void throwException(String type, String name, String msg, Throwable e, Map<String, Object> tags) {
        // A failure while closing is attached to the original error as suppressed instead of
        // replacing it.
        try (EntityTraceSpan span = new EntityTraceSpanImpl(type, name, null)) {
            // A new span is opened even when one is current, so it nests under it;
            // try-with-resources closes it and restores the previous span. The tags are added
            // before the exception is reported, so listeners see them on the span.
            if (tags != null) {
                for (Map.Entry<String, Object> tag : tags.entrySet()) {
                    span.addLocaleTag(tag.getKey(), tag.getValue());
                }
            }
            span.throwException(msg, e);
        }
    }

    public static void ignoreException() {
        EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
        if (span != null) {
            span.ignoreException();
        }
    }

    public static void error(String msg, Throwable e) {
        EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
        if (span != null) {
            span.error(msg, e);
        }
    }

    public static EntityTraceListenerProxy getEntityTraceListenerProxy() {
        EntityTraceListenerProxy proxy = lp.get();
        Boolean isInit = init.get();
        // Builds only when this thread has neither started a build nor holds a proxy.
        if (isInit == null && proxy == null) {
            try { //增加TL避免递归调用
                init.set(true);
                proxy = new EntityTraceListenerProxy();
                // Gives the proxy a default config before listeners load, so isRealtime on spans
                // created meanwhile reads this instead of null.
                proxy.setConfig(new EntityTraceConfig());
                // Stored before the initializer runs, so a span created during init gets this
                // still-empty proxy instead of starting another build.
                lp.set(proxy);
                EntityTraceInitializer entityTraceInitializer = EntityTraceInitializer.get();
                List<EntityTraceListener> listeners = entityTraceInitializer.init();
                proxy.addListener(listeners);
                //entityTraceConfig实例更换，之前的监听器中的实例变换
                proxy.setConfig(entityTraceInitializer.getConfig());
            } catch (RuntimeException e) {
                // After a failure, lp keeps whatever proxy was stored, possibly none, and the
                // build is not retried on this thread.
                LOG.error("entity trace listeners failed to initialize", e);
            }
        }
        return proxy;
    }

    /**
     * 是否与APM链路建立
     */
    private static EntityTraceHint buildHint(String type, String name) {
        if (trace_report_types.contains(type)) {
            return EntityTraceHint.getHintLinkAPM();
        } else {
            return EntityTraceHint.getHintDisLinkAPM();
        }
    }

    /**
     * 读取进apm链路的类型
     */
    private static void readTraceReporterTypes() {
        // Any RuntimeException is swallowed and the previous set stays in use.
        try {
            // Reads only the JVM system property. A missing or empty value gives an empty set, so
            // no type links to APM when no hint is given.
            String property = System.getProperty(GOV_TRACE_REPORTER_TYPES);
            if (StringUtils.isEmpty(property)) {
                trace_report_types = new HashSet<>(0);
            } else {
                // Each comma-separated entry is trimmed before being added, so "a, b" yields types
                // "a" and "b".
                String[] split = property.split(",");
                Set<String> types = new HashSet<>(split.length);
                for (String name : split) {
                    types.add(name.trim());
                }
                trace_report_types = types;
            }
        } catch (RuntimeException e) {

        }
    }

}
