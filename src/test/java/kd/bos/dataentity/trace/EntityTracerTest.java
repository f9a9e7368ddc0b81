/*
 * Tests EntityTracer: nested spans and the callbacks listeners get, unwinding and throwException,
 * a throwing listener that is logged while later listeners still run, realtime reports of
 * DynamicObject writes, and linking spans to Tracer by the reporter types setting. Recorder
 * appends one string per callback to the list that run() installs in REC on a new thread. calls()
 * then strips the setup entries, and run() rethrows any error from that thread as an
 * AssertionError.
 */
package kd.bos.dataentity.trace;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

/**
 * Listeners are loaded once per thread at its first root span, so each case runs on a fresh thread.
 * Failing (registered first) throws from every callback while a case runs; Recorder comes next.
 */
class EntityTracerTest {

    /**
     * REC is null on every thread but the one run() starts, so callbacks made elsewhere are
     * dropped.
     */
    static final ThreadLocal<List<String>> REC = new ThreadLocal<>();

    /**
     * The setup callbacks call seen directly, not rec. Failing therefore records its setup calls
     * too and throws only from span callbacks.
     */
    static void seen(String s) {
        if (REC.get() != null) {
            REC.get().add(s);
        }
    }

    public static class Recorder implements EntityTraceListener {
        void rec(String s) {
            seen(s);
        }

        public void create(EntityTraceSpanInfo s) { rec("create " + s.getType()); }
        public void event(EntityTraceSpanInfo s, String e) {
            // The entry is the event name, the call stack's "type" values from the root, the tags
            // and the locale tags, for example "e1 [Root, Child]{k=v}{}".
            rec(e + " " + s.getCallStack().stream().map(m -> m.get("type")).collect(Collectors.toList())
                    + s.getTags() + s.getLocaleTags());
        }
        public void throwException(EntityTraceSpanInfo s, String msg, Throwable e) { rec("throw " + msg + s.getLocaleTags()); }
        public void close(EntityTraceSpanInfo s) { rec("close " + s.getType()); }
        public void setWriterManager(WriterManager w) { seen("writer"); }
        public void setConfig(EntityTraceConfig c) { seen("config"); }
        public void setParam(ListenSchemeParam p) { seen("param"); }
        public Set<String> getListenTypes() { return null; }
    }

    public static class Failing extends Recorder {
        @Override
        void rec(String s) {
            // The exception message is the entry that would have been recorded, so the logged
            // failure can be matched to "create A".
            if (REC.get() != null) {
                throw new IllegalStateException(s);
            }
        }
    }

    /** Runs the case on a fresh thread and returns what Recorder saw after it was set up. */
    static List<String> run(Runnable body) throws InterruptedException {
        List<String> rec = new ArrayList<>();
        // The array lets the thread pass its failure out, and join makes the write visible before
        // it is read.
        Throwable[] err = new Throwable[1];
        Thread t = new Thread(() -> {
            REC.set(rec);
            try {
                body.run();
            } catch (Throwable e) {
                err[0] = e;
            }
        });
        t.start();
        t.join();
        if (err[0] != null) {
            throw new AssertionError(err[0]);
        }
        return rec;
    }

    /** The callbacks Recorder saw, without the setup calls. */
    static List<String> calls(Runnable body) throws InterruptedException {
        List<String> rec = run(body);
        // The last setup call is "config", so the sublist starts at the first span callback. With
        // no "config", lastIndexOf gives -1 and the whole list is kept.
        return rec.subList(rec.lastIndexOf("config") + 1, rec.size());
    }

    @Test
    void listenerSeesNestedSpanWithCallStackFromRoot() throws Exception {
        List<String> rec = calls(() -> {
            try (EntityTraceSpan root = EntityTracer.create("Root", "r")) {
                try (EntityTraceSpan child = EntityTracer.create("Child", "c")) {
                    EntityTracer.addTag("k", "v");
                    EntityTracer.logEvent("e1");
                }
            }
        });
        // Creates run from outer to inner and closes from inner to outer. The event carries the
        // stack from the root.
        assertEquals(Arrays.asList("create Root", "create Child", "e1 [Root, Child]{k=v}{}", "close Child",
                "close Root"), rec);
    }

    @Test
    void spansUnwindAndFiveArgThrowExceptionClosesItsOwnSpan() throws Exception {
        List<String> rec = calls(() -> {
            EntityTraceSpan root = EntityTracer.create("Root", "r");
            EntityTraceSpan child = EntityTracer.create("Child", "c");
            assertSame(child, EntityTracer.getCurrent());
            // EntityTracer.close closes the current span, so the current span falls back to its
            // parent.
            EntityTracer.close();
            assertSame(root, EntityTracer.getCurrent());
            root.close();
            assertNull(EntityTracer.getCurrent());

            // With no open span, this call is expected to open a "DO" span, report the throw with
            // the map as locale tags, and close the span again. That leaves no current span and no
            // open Tracer span.
            EntityTracer.throwException("DO", "set", "bad", null, Collections.singletonMap("p", "name"));
            assertNull(EntityTracer.getCurrent());
            assertTrue(Tracer.getOpenSpans().isEmpty());
        });
        assertEquals(Arrays.asList("create Root", "create Child", "close Child", "close Root", "create DO",
                "throw bad{p=name}", "close DO"), rec);
    }

    @Test
    void failingListenerIsLoggedOnceAndTheNextStillRuns() throws Exception {
        List<LoggingEvent> logged = new ArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent e) { logged.add(e); }
            public void close() { }
            public boolean requiresLayout() { return false; }
        };
        // Attaching to this logger name captures what the listener proxy logs about the failing
        // listener.
        Logger logger = Logger.getLogger("kd.bos.dataentity.trace.internal.EntityTraceListenerProxy");
        logger.addAppender(appender);
        try {
            List<String> rec = run(() -> {
                try (EntityTraceSpan s = EntityTracer.create("A", "a")) {
                    s.logEvent("e");
                }
            });
            // Each listener is handed its config, writer manager and parameters, then the proxy's config.
            assertEquals(Arrays.asList("config", "writer", "param", "config", "writer", "param", "config", "config",
                    "create A", "e [A]{}{}", "close A"), rec);
        } finally {
            logger.removeAppender(appender);
        }
        // This check runs after the appender is removed, and it expects exactly one logged error,
        // the one from create.
        assertEquals(1, logged.size());
        assertEquals("create A", logged.get(0).getThrowableInformation().getThrowable().getMessage());
    }

    @Test
    void realtimeSettingReportsDynamicObjectWrites() throws Exception {
        String old = System.getProperty(EntityTraceConfig.REALTIME);
        // The property is set before run starts the case thread and is restored in finally, so
        // other cases keep their setting.
        System.setProperty(EntityTraceConfig.REALTIME, "true");
        try {
            List<String> rec = calls(() -> {
                DynamicObjectType t = new DynamicObjectType("Order");
                t.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
                DynamicObject o = new DynamicObject(t);
                // This first write happens outside any span, where isRealtime is false. Its value
                // later shows up as old=x.
                o.set("name", "x");
                assertFalse(EntityTracer.isRealtime());
                try (EntityTraceSpan s = EntityTracer.create("T", "t")) {
                    assertTrue(EntityTracer.isRealtime());
                    o.set("name", "y");
                }
            });
            // The write inside T is reported as a "before" event, with IDataStorage on the stack
            // and the property, old and new values as locale tags.
            assertTrue(rec.contains("before [T, IDataStorage]{}{property=name, old=x, value=y}"), rec.toString());
        } finally {
            if (old == null) {
                System.clearProperty(EntityTraceConfig.REALTIME);
            } else {
                System.setProperty(EntityTraceConfig.REALTIME, old);
            }
        }
    }

    @Test
    void reporterTypesLinkToApmAndFollowChanges() throws Exception {
        String key = "gov.trace.reporter.types";
        String old = System.getProperty(key);
        try {
            // B is one of the listed types (spaces around the comma included), so the span for B
            // is expected to open a Tracer span of type B.
            ConfigurationUtil.setProperty(key, "A, B");
            run(() -> {
                try (EntityTraceSpan s = EntityTracer.create("B", "b")) {
                    assertEquals("B", Tracer.getOpenSpans().get(0).getType());
                }
                // Changing the setting on the same thread takes effect for the next span, which no
                // longer opens a Tracer span.
                ConfigurationUtil.setProperty(key, "A");
                try (EntityTraceSpan s = EntityTracer.create("B", "b")) {
                    assertTrue(Tracer.getOpenSpans().isEmpty());
                }
            });
        } finally {
            ConfigurationUtil.setProperty(key, old);
        }
    }
}
