/*
 * Converts one value to a requested class through a chain of checks. Nulls and blank strings give
 * null or the type's default, a value of the right type passes through, and otherwise a
 * target-specific branch runs, using the toNumber and toDate helpers. Any pair without a branch
 * throws ClassCastException.
 */
package kd.bos.dataentity.entity;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts a property value to the type a caller asks for.
 */
public final class ObjectConverter {

    /**
     * Tried in this order; the date-only pattern comes last.
     */
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

    private ObjectConverter() {
    }

    /**
     * The value as it is when it already has the type; else converted between strings, numbers,
     * booleans and dates. A null stays null with enableNull, else it becomes the type's default
     * (zero or false; null for other types).
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean enableNull) {
        // wrap maps a primitive to its wrapper, e.g. int.class to Integer.class, so isInstance and
        // the == checks below also work for primitive targets.
        Class<?> target = MethodType.methodType(type).wrap().returnType();
        if (value == null) {
            return enableNull ? null : (T) defaultValue(target);
        }
        if (target.isInstance(value)) {
            return (T) value;
        }
        // Any value becomes a String through toString, untrimmed.
        if (target == String.class) {
            return (T) value.toString();
        }
        String text = value.toString().trim();
        // Blank text counts as null, e.g. "  " to Integer gives 0 without enableNull; for
        // ILocaleString it falls through and is kept as the GLang item.
        if (value instanceof String && text.isEmpty() && target != ILocaleString.class) {
            return enableNull ? null : (T) defaultValue(target);
        }
        if (target == Integer.class) {
            // intValue truncates, e.g. "12.7" gives 12.
            return (T) Integer.valueOf(toNumber(value, text).intValue());
        }
        if (target == Long.class) {
            return (T) Long.valueOf(toNumber(value, text).longValue());
        }
        if (target == BigDecimal.class) {
            return (T) toNumber(value, text);
        }
        if (target == Boolean.class) {
            if (value instanceof Number) {
                return (T) Boolean.valueOf(((Number) value).intValue() != 0);
            }
            // Only "true" in any case or "1" gives true; "yes" gives false.
            return (T) Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text));
        }
        if (target == Date.class) {
            return (T) toDate(value, text);
        }
        if (target == ILocaleString.class && value instanceof String) {
            LocaleString localeString = new LocaleString();
            localeString.setItem("GLang", (String) value);
            return (T) localeString;
        }
        throw new ClassCastException(String.format("can not convert %s to %s", value.getClass().getName(), type.getName()));
    }

    /**
     * Receives wrapper classes only, because the target is already wrapped; e.g. Date gets null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == Integer.class) {
            return 0;
        }
        if (type == Long.class) {
            return 0L;
        }
        if (type == Boolean.class) {
            return Boolean.FALSE;
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    private static BigDecimal toNumber(Object value, String text) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            // A date becomes its epoch milliseconds.
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        // Text that is not a number makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(text);
    }

    private static Date toDate(Object value, String text) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        // All-digit text is read as epoch milliseconds before any pattern is tried, e.g. "12345".
        if (text.matches("\\d+")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                // A new SimpleDateFormat for each try, so no formatter state is shared between
                // calls.
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                // the next pattern may fit
            }
        }
        throw new ClassCastException("can not convert " + text + " to a date");
    }
}
