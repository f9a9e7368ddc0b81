/*
 * A HashMap from locale id to text; getItem and setItem wrap get and put.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * A text per locale id.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 7361849735476598447L;

    public LocaleString() {
    }

    @Override
    public String getItem(String localeId) {
        // Null when the locale has no entry.
        return get(localeId);
    }

    public void setItem(String localeId, String value) {
        put(localeId, value);
    }
}
