package com.talrero.sc.l10n;

/**
 * String helpers for the exception printing in {@link ExceptionUtils}.
 */
public class StringUtils {
    public static final String LINE_SEP = System.getProperty("line.separator");

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Fills the placeholders {1}, {2}, ... of the pattern with the values, counting from one. */
    public static String ripple(String pattern, String... values) {
        String result = pattern;
        for (int i = 0; i < values.length; i++) {
            result = result.replace("{" + (i + 1) + "}", String.valueOf(values[i]));
        }
        return result;
    }

    /** Joins the non-blank parts with a line separator. */
    public static String smartConcat(String prev, String next) {
        if (isBlank(prev)) {
            return next;
        }
        if (isBlank(next)) {
            return prev;
        }
        return prev + LINE_SEP + next;
    }
}
