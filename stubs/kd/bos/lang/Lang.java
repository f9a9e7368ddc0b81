/*
 * Stand-in for the platform's kd.bos.lang.Lang: the languages, and the current thread's one
 * (zh_CN until a caller sets another).
 */
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    en_US(Locale.US),
    zh_TW(Locale.TRADITIONAL_CHINESE);

    private static final ThreadLocal<Lang> CURRENT = ThreadLocal.withInitial(() -> zh_CN);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Lang get() {
        return CURRENT.get();
    }

    public static void set(Lang lang) {
        CURRENT.set(lang);
    }

    public static Lang from(String id) {
        return valueOf(id);
    }
}
