/*
 * Declares a journal logger that adds no behavior of its own and hands its constructor arguments
 * straight to WmJournalLogger.
 */
package com.talrero.sc.mws;

import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.message.MessageFactoryContext;

public class CDSJournalLogger extends WmJournalLogger {

    /**
     * Subclasses can build one without arguments; both superclass arguments are then null.
     */
    protected CDSJournalLogger() {
        super(null, null);
    }

    public CDSJournalLogger(final MessageFactoryContext inFactoryCtx, final String[] inAddlLoggerNames) {
        super(inFactoryCtx, inAddlLoggerNames);
    }
}
