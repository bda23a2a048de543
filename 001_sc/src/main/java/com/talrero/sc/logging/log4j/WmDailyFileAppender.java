package com.talrero.sc.logging.log4j;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;

/**
 * A FileAppender derivative that provides date based file rolling.
 */
public class WmDailyFileAppender extends WmTimeOrSizeAppender {

    /**
     * Ten attempts with a 6 s nap after each failure can hold the synchronized rollover for about
     * 60 s.
     */
    protected static final long NAP_BETWEEN_ATTEMPTS = 6000;
    protected static final int MAX_ROLLOVER_ATTEMPTS = 10;
    
    /**
     * Default constructor.
     */
    public WmDailyFileAppender() {
        setType("FILE");
    }
    
    /**
     * Instantiate a WmDailyFileAppender and open the
     * file designated by <code>filename</code>. The opened filename will become
     * the ouput destination for this appender.
     */
    public WmDailyFileAppender( Layout layout, String filename, String datePattern )
            throws IOException {
        super( layout, filename, datePattern );
        setType("FILE");
    }

    /**
     * Prepares WmDailyFileAppender for use.
     */
    @Override
    public void activateOptions() {
        super.activateOptions();
    }

    /**
     * Rollover the current file to a new file.
     */
    @Override
    protected synchronized void rollOverFile( boolean timeBasedRollover ) {
        
        // Figure out a name for the file to roll to
        String datedFilename = fileName + buildFileTimestamp(nextCheckDate);
        
        if (alreadyRolled(datedFilename)) {
            return;
        }

        boolean rollWorked = false;
        for(int attempts = 0; attempts < MAX_ROLLOVER_ATTEMPTS; attempts++) {
            // The roll uses scheduledFilename. That name only advances to datedFilename after a
            // successful roll, so a failed rollover keeps the previous target for the next try.
            rollWorked = attemptToRoll(scheduledFilename);
            if (rollWorked) {
                break;
            }
            // A nap also follows the last failed attempt.
            nap();
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        
        if (rollWorked) {
            scheduledFilename = datedFilename;
        } else 
        {
            LogLog.error("Unable to rollover, keep previous log contents");
        }
    }
    
    /**
     * Creates the timestamp we use in the name of the rolled file.
     * @param inDate the date to format with the date pattern
     */
    @Override
    protected String buildFileTimestamp(Date inDate) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the default time zone, unlike the GMT probing in TimePeriod.
        return new SimpleDateFormat(datePattern).format(inDate);
    }

    private static void nap() {
        try {
            Thread.sleep(NAP_BETWEEN_ATTEMPTS);
        } catch (InterruptedException ie) {
            // The interrupt status is restored so the retry loop can stop.
            Thread.currentThread().interrupt();
            LogLog.error("Sleep between rollover attempts was interrupted");
        }
    }
    
    // rollforsize functionality is disabled for this Appender.
    @Override
    protected void rollForSize() {
    }    
    
}
