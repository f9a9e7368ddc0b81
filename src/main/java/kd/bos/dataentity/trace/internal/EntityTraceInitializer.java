package kd.bos.dataentity.trace.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.ListenSchemeParam;
import kd.bos.dataentity.trace.WriterManager;

/**
 * TODO(trace helper)
 */
public final class EntityTraceInitializer {

    private final EntityTraceConfig config = new EntityTraceConfig();

    public static EntityTraceInitializer get() {
        return new EntityTraceInitializer();
    }

    public List<EntityTraceListener> init() {
        List<EntityTraceListener> listeners = new ArrayList<>();
        for (EntityTraceListener listener : ServiceLoader.load(EntityTraceListener.class)) {
            listener.setConfig(config);
            listener.setWriterManager(new WriterManager());
            listener.setParam(new ListenSchemeParam());
            listeners.add(listener);
        }
        return listeners;
    }

    public EntityTraceConfig getConfig() {
        return config;
    }
}
