/*
 * Checks that, with HandlerLogManager installed as the java.util.logging manager, JUL calls reach
 * both a handler on the JUL root logger and the Log4j2 output. The manager property is read when
 * the JUL LogManager first initializes. For that reason, the test starts a second JVM with the
 * property set, runs main there and checks that JVM's combined output.
 */
package com.talrero.sc.logging.jul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.junit.Test;

public class HandlerLogManagerTest {

    /** Runs in a JVM started with the manager selected: a JUL caller with a handler on the root. */
    public static void main(String[] args) {
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord r) {
                System.out.println("handler: " + new SimpleFormatter().formatMessage(r));
            }
            public void flush() {}
            public void close() {}
        });
        Logger log = Logger.getLogger("jul.demo");
        // The test expects LoggerWrap here, which shows that the manager supplies its own Logger
        // class.
        System.out.println(log.getClass().getSimpleName());
        log.log(Level.WARNING, "disk {0} low", "d1");
        // After the level is raised to INFO, the FINE message must appear in neither the handler
        // output nor the Log4j2 output.
        log.setLevel(Level.INFO);
        log.fine("below the level");
    }

    @Test
    public void julCallsReachHandlersAndLog4j2() throws Exception {
        // The child JVM uses the same java binary and classpath. redirectErrorStream merges stderr
        // into the stream read below, so output written to either stream is checked.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.util.logging.manager=" + HandlerLogManager.class.getName(),
                "-cp", System.getProperty("java.class.path"), getClass().getName()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full output pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.startsWith("LoggerWrap\nhandler: disk d1 low\n"));
        // This line is the Log4j2-formatted copy of the warning, where JUL's WARNING appears as
        // WARN.
        assertTrue(out, out.contains(" (jul.demo) [none.none.none] WARN: disk d1 low"));
        assertFalse(out, out.contains("below the level"));
    }
}
