package com.talrero.sc.auditing.config;

/**
 * convenience class allowing getLogger() to be called
 * like so: "_pjl.getLogger().info(...);
 */
class PackageJournalLogger
	extends com.talrero.sc.auditing.PackageJournalLogger
	{
	/**
	 * Subcomponent name handed to the shared package logger.
	 */
	private static final String SUBCOMPNENT_ID = "config"; //$NON-NLS-1$

	PackageJournalLogger()
		{
		super(SUBCOMPNENT_ID);
		}
	}
