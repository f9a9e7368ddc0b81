package kd.bos.dataentity.utils;

/**
 * Null-safe string checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * Null, an empty string or one of white space only; any other object is not blank.
     */
    public static boolean isBlank(Object obj) {
        // trim drops only characters up to U+0020, so a string of other Unicode spaces is not
        // blank.
        return obj == null || (obj instanceof String && ((String) obj).trim().isEmpty());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
