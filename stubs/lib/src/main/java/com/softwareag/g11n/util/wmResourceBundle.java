// Stand-in for the globalization library's bundle lookup (outside code): java.util.ResourceBundle with fall-back class loaders.
package com.softwareag.g11n.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class wmResourceBundle {
    /** Tries the given loader, then this class's loader, then the thread's context loader. */
    public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader) {
        MissingResourceException miss = null;
        for (ClassLoader l : new ClassLoader[] {loader, wmResourceBundle.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader()}) {
            if (l == null) {
                continue;
            }
            try {
                return ResourceBundle.getBundle(baseName, locale, l);
            } catch (MissingResourceException e) {
                miss = e;
            }
        }
        throw miss != null ? miss
                : new MissingResourceException("No bundle " + baseName, baseName, "");
    }

    public static ResourceBundle getBundle(String baseName) {
        return getBundle(baseName, Locale.getDefault(), null);
    }
}
