/*
 * Stand-in for the platform's kd.bos.util.ConfigurationUtil: settings are system properties;
 * setProperty changes one and notifies its observers.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps settings as system properties; setProperty clears one on null and then notifies that key's
 * listeners.
 */
public final class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> OBSERVERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        for (ConfigurationChangeListener listener : OBSERVERS.getOrDefault(key, new CopyOnWriteArrayList<>())) {
            listener.onChange(key, value);
        }
    }
}
