/*
 * Checks that events logged on the log4j2 logger "directory" reach the logger behind
 * CDSLoggingHelper's journal. A capturing appender records each event's level, formatted message
 * and the message of any throwable. It is attached to the journal logger only for the two log
 * calls and then detached, after which exactly two entries must have been recorded.
 */
package com.talrero.sc.directory.logging;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;

/** What a host logs on the log4j2 logger "directory" reaches the directory's journal. */
public class CDSLoggingTest {

    @Test
    public void directoryLoggerWritesToTheJournal() {
        List<String> journal = new ArrayList<>();
        // Named capture, with no filter or layout; true lets exceptions from append propagate.
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent e) {
                journal.add(e.getLevel() + " " + e.getMessage().getFormattedMessage()
                        + (e.getThrown() != null ? " " + e.getThrown().getMessage() : ""));
            }
        };
        capture.start();
        Logger journalLog = (Logger) CDSLoggingHelper.getJournallogger().getLog4jLogger();
        journalLog.addAppender(capture);
        // TRACE makes sure the journal logger's own level doesn't drop the WARN and ERROR events.
        journalLog.setLevel(Level.TRACE);
        try {
            LogManager.getLogger("directory").warn("disk low");
            LogManager.getLogger("directory").error("lookup failed", new IllegalStateException("boom"));
        } finally {
            // Detached in finally so later logging in the JVM doesn't land in this list.
            journalLog.removeAppender(capture);
        }
        assertEquals(2, journal.size());
        assertTrue(journal.get(0), journal.get(0).startsWith("WARN") && journal.get(0).contains("disk low"));
        // The second entry must end with the thrown exception's message, which append adds after a
        // space.
        assertTrue(journal.get(1), journal.get(1).contains("lookup failed") && journal.get(1).endsWith("boom"));
    }
}
