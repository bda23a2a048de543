// Stand-in for the globalization library's bundle loader (outside code): java.util.ResourceBundle, .properties read as UTF-8.
package com.softwareag.g11n.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class wmResourceBundleLoader {
    public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader) {
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        return ResourceBundle.getBundle(baseName, locale, loader);
    }
}
