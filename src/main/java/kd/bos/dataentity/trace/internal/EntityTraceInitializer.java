package kd.bos.dataentity.trace.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.ListenSchemeParam;
import kd.bos.dataentity.trace.WriterManager;

/**
 * Loads the listeners the library's caller registers as services
 * (META-INF/services/kd.bos.dataentity.trace.EntityTraceListener) and hands each the config built
 * from the settings, the shared writer manager and its own parameters.
 */
public final class EntityTraceInitializer {

    /**
     * Built with the initializer, so the realtime flag is the system property's value when get()
     * is called.
     */
    private final EntityTraceConfig config = new EntityTraceConfig();
    private final WriterManager writerManager = new WriterManager();

    public static EntityTraceInitializer get() {
        // A new initializer on each call, so listeners from two calls share no config or writer
        // manager.
        return new EntityTraceInitializer();
    }

    public List<EntityTraceListener> init() {
        List<EntityTraceListener> listeners = new ArrayList<>();
        // Each call instantiates the listeners anew, and each is fully configured before it is
        // added.
        for (EntityTraceListener listener : ServiceLoader.load(EntityTraceListener.class)) {
            listener.setConfig(config);
            listener.setWriterManager(writerManager);
            // Parameters are keyed by the listener's concrete class.
            listener.setParam(new ListenSchemeParam(listener.getClass()));
            listeners.add(listener);
        }
        return listeners;
    }

    public EntityTraceConfig getConfig() {
        return config;
    }
}
