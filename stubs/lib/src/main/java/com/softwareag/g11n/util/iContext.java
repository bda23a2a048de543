// Stand-in for the globalization library's locale context (outside code): parses an RFC 3066 tag over java.util.Locale.
package com.softwareag.g11n.util;

import java.util.Locale;

public class iContext {
    private final Locale locale;

    public iContext(String rfc3066Tag) {
        Locale l = null;
        if (rfc3066Tag != null && !rfc3066Tag.trim().isEmpty()) {
            l = Locale.forLanguageTag(rfc3066Tag.trim().replace('_', '-'));
            if (l.getLanguage().isEmpty()) {
                l = null;
            }
        }
        this.locale = l;
    }

    /** The tag's locale; with useDefault, an empty or unparseable tag gives the default locale. */
    public Locale getJavaLocale(boolean useDefault) {
        return locale == null && useDefault ? Locale.getDefault() : locale;
    }
}
