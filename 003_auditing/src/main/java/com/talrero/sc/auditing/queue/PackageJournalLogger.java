package com.talrero.sc.auditing.queue;

/**
 * Journal logger for this package, fixed to the "queue" subcomponent.
 */
public class PackageJournalLogger extends com.talrero.sc.auditing.PackageJournalLogger {

    /**
     * The subcomponent identifier passed to the base journal logger.
     */
    private static final String SUBCOMPNENT_ID = "queue";

    public PackageJournalLogger() {
        super(SUBCOMPNENT_ID);
    }

}
