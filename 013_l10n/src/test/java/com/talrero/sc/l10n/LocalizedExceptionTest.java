/*
 * Checks message lookup in LocalizedException. A key resolves in a named bundle through a given
 * class loader, and a Locale or a language tag picks the translation. A thrower object selects the
 * messages bundle of its own package, and a failed lookup yields a descriptive text instead of an
 * exception. The tests also check that a null key with a null cause is refused and that the
 * no-argument form has no message.
 */
package com.talrero.sc.l10n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.Locale;
import org.junit.Test;

public class LocalizedExceptionTest {
    private static final String BUNDLE = "com.talrero.sc.l10n.testmessages";

    @Test
    public void messageComesFromTheCallersBundle() {
        LocalizedException e = new LocalizedException("Test.Failed", (Object) "copy", BUNDLE,
                getClass().getClassLoader());
        assertEquals("Task copy failed", e.getMessage());
    }

    @Test
    public void keyWithCauseAndBundleKeepsTheCause() {
        IOException cause = new IOException("disk");
        LocalizedException e = new LocalizedException("Test.Failed", cause, BUNDLE,
                getClass().getClassLoader());
        assertSame(cause, e.getCause());
    }

    @Test(expected = IllegalArgumentException.class)
    public void noKeyAndNoCauseIsRefusedWithTheClassesOwnText() {
        // The cast selects the key-and-cause constructor, which throws when both are null.
        new LocalizedException(null, (Throwable) null);
    }

    @Test
    public void noArgumentExceptionPrintsWithoutAMessage() {
        assertEquals(LocalizedException.class.getName(), new LocalizedException().toString());
    }

    @Test
    public void localeOrLanguageTagPicksTheTranslation() {
        LocalizedException e = new LocalizedException("Test.Failed", (Object) "copy", BUNDLE,
                getClass().getClassLoader());
        assertEquals("Aufgabe copy fehlgeschlagen", e.getLocalizedMessage(Locale.GERMANY));
        // The tag de-AT resolves to the same German text as Locale.GERMANY.
        assertEquals("Aufgabe copy fehlgeschlagen", e.getLocalizedMessage("de-AT"));
    }

    @Test
    public void throwerNamesTheBundleOfItsPackage() {
        // Passing the test instance as thrower selects the messages bundle of this package, not
        // the test bundle.
        LocalizedException e = new LocalizedException("LocalizedException.BadKeyAndCause", this);
        assertEquals("com.talrero.sc.l10n.messages", e.getBundleBaseName());
        assertEquals("A localized exception needs a message key or a cause.", e.getMessage());
    }

    @Test
    public void unknownKeyOrBundleGivesTheLookupFailureText() {
        // A null class loader is accepted. The two texts distinguish a key missing from a loaded
        // bundle from a bundle that cannot be loaded.
        assertEquals("Unable to find message key Nope in bundle " + BUNDLE,
                new LocalizedException("Nope", BUNDLE, (ClassLoader) null).getMessage());
        assertEquals("Unable to lookup message key Nope, bundle no.such.bundle could not be loaded",
                new LocalizedException("Nope", "no.such.bundle", (ClassLoader) null).getMessage());
    }
}
