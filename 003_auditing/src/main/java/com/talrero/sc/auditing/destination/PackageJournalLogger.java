/*
 * Journal logger for this package that passes the "destination" subcomponent id to its parent.
 */
package com.talrero.sc.auditing.destination;

class PackageJournalLogger extends com.talrero.sc.auditing.PackageJournalLogger {

	private static final String SUBCOMPNENT_ID = "destination";

	PackageJournalLogger() {
		super(SUBCOMPNENT_ID);
	}

}
