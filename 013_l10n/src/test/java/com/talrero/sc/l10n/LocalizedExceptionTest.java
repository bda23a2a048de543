package com.talrero.sc.l10n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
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
        new LocalizedException(null, (Throwable) null);
    }
}
