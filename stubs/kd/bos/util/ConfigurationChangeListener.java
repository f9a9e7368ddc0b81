/*
 * Stand-in for the platform's kd.bos.util.ConfigurationChangeListener: told of a setting's new
 * value.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
