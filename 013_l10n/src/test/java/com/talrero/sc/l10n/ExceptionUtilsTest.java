/*
 * Checks how ExceptionUtils prints exception chains. Detailed exceptions print the innermost error
 * type, each level's detail and then the outer message. A localized exception at the bottom prints
 * only its message, and the stack form adds the thread and the innermost trace. The tests also
 * check that the innermost search passes through initializer, invocation and cause wrappers, and
 * that null prints as an empty string.
 */
package com.talrero.sc.l10n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import org.junit.Test;

public class ExceptionUtilsTest {
    private static final String BUNDLE = "com.talrero.sc.l10n.testmessages";
    private static final String NL = System.lineSeparator();

    /**
     * Each DetailedException formats Test.Failed with copy and Test.Detail with the given step,
     * both taken from the test bundle through this class's loader.
     */
    private DetailedException detailed(String step, Throwable cause) {
        return new DetailedException(BUNDLE, "Test.Failed", new Object[] {"copy"}, "Test.Detail",
                new Object[] {step}, cause, getClass().getClassLoader());
    }

    @Test
    public void detailedChainPrintsTypeDetailsAndOuterMessage() {
        DetailedException outer = detailed("1", detailed("2", new IOException("disk")));
        String out = ExceptionUtils.print(outer, true);
        // The outer detail comes before the inner one, and a blank line separates the details from
        // the outer message.
        assertEquals("Error type: java.io.IOException" + NL + "Step 1 of the task" + NL
                + "Step 2 of the task" + NL + NL + "Task copy failed" + NL, out);
        assertEquals("Schritt 1 der Aufgabe", outer.getLocalizedDetail("de"));
    }

    @Test
    public void withStackPrintsThreadAndInnermostTrace() {
        String out = ExceptionUtils.print(new RuntimeException(new IOException("disk")));
        assertTrue(out.contains("Thread: "));
        assertTrue(out.contains("Stack trace:" + NL + "java.io.IOException: disk"));
    }

    @Test
    public void localizedExceptionAtTheBottomPrintsOnlyItsMessage() {
        LocalizedException inner = new LocalizedException("Test.Failed", (Object) "copy", BUNDLE,
                getClass().getClassLoader());
        String out = ExceptionUtils.print(new InvocationTargetException(inner), false);
        assertEquals("Task copy failed" + NL, out);
        assertFalse(out.contains("Stack trace"));
    }

    @Test
    public void innermostFollowsEveryWrapperKind() {
        IOException root = new IOException("disk");
        Throwable chain = new ExceptionInInitializerError(
                new InvocationTargetException(new RuntimeException(root)));
        assertSame(root, ExceptionUtils.getInnerMostException(chain));
        assertEquals("", ExceptionUtils.print(null));
    }
}
