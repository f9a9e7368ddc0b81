package kd.bos.dataentity.trace;

/**
 * A listener's own parameters: parameter {@code key} of listener class {@code a.b.MyListener} is
 * the system property {@code a.b.MyListener.key}.
 */
public class ListenSchemeParam {

    private final String prefix;

    public ListenSchemeParam(Class<?> listenerClass) {
        // The binary class name is used, so a nested listener's prefix holds a $, as in
        // a.b.Outer$Inner.key.
        this.prefix = listenerClass.getName() + ".";
    }

    public String get(String key) {
        // Null when the property is not set.
        return System.getProperty(prefix + key);
    }
}
