/*
 * Checks that LocalizedMessage reads its text from the caller's bundle in the requested locale and
 * falls back to its own bundle for an unknown key.
 */
package com.talrero.sc;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;

public class LocalizedMessageTest {
    private static final String BUNDLE = "com.talrero.sc.testmsgs";

    @Test
    public void messageComesFromTheCallersBundleInTheAskedLocale() {
        // The bundle is looked up through the given class loader, here the test's own.
        LocalizedMessage m = new LocalizedMessage("Greet", new Object[] {"Ann"}, BUNDLE,
                getClass().getClassLoader());
        assertEquals("Hello Ann", m.getMessage(LocalizedMessage.NULL_LOCALE));
        assertEquals("Hallo Ann", m.getMessage(Locale.GERMAN));
        // "de-CH" has no Swiss form, so the German text is used.
        assertEquals("Hallo Ann", m.getMessage("de-CH"));
    }

    @Test
    public void unknownKeyIsReportedInTheClassesOwnBundle() {
        // With a null loader and a missing key, the text comes from LocalizedMessage's own bundle.
        assertEquals("Unknown message key: Nope",
                new LocalizedMessage("Nope", null, BUNDLE, null).getMessage());
    }
}
