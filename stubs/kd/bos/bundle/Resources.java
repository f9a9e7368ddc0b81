/*
 * Stand-in for the platform's kd.bos.bundle.Resources: a project's messages read from the
 * classpath bundle resources/<project>_<locale>.properties (UTF-8), formatted with their
 * arguments.
 */
package kd.bos.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

public final class Resources {

    private Resources() {
    }

    /**
     * The bundle's text for the key, formatted; the description, formatted, when the bundle or the
     * key is missing.
     */
    public static String get(Locale locale, String project, String key, String desc, Object... args) {
        String name = "resources/" + project + "_" + locale + ".properties";
        try (InputStream in = Resources.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                Properties bundle = new Properties();
                bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                String text = bundle.getProperty(key);
                if (text != null) {
                    return format(text, args);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + name, e);
        }
        return format(desc, args);
    }

    /**
     * "%s" and "%1$s" placeholders go through String.format, others through MessageFormat ("{0}").
     */
    public static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return text.contains("%s") || text.contains("%1$s") ? String.format(text, args) : MessageFormat.format(text, args);
    }

    public static String missBundle(String text) {
        return "[missing translation] " + (text == null ? "" : text);
    }

    public static String missBundleKey(String key) {
        return "[missing key] " + key;
    }
}
