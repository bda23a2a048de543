/*
 * Adds no behavior to WmJournalLogger; the protected no-argument constructor passes null for both
 * the message factory context and the log4j categories.
 */
package com.talrero.sc.directory.impl;

import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.message.MessageFactoryContext;

/**
  *  Marker class identifying a journal logger used by CDS.
  */
public class CDSJournalLogger extends WmJournalLogger {
 
    protected CDSJournalLogger() {
        super(null, null);
    }

    public CDSJournalLogger(MessageFactoryContext factoryCtx, String[] log4jCategories) {
        super(factoryCtx, log4jCategories);
    }
}
