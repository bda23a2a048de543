package com.talrero.sc.auditing.sampling;

/**
 * The package private journal logger.
 */
class PackageJournalLogger extends com.talrero.sc.auditing.PackageJournalLogger
{
    /**
     * The constant for the subcomponent ID.
     */
    private static final String SUBCOMPNENT_ID = "sampling";
    
    /**
     * The Constructor.
     */
    PackageJournalLogger()
    {
        // Every journal logger created in this package uses the same "sampling" subcomponent ID.
        super(SUBCOMPNENT_ID);
    }
}
