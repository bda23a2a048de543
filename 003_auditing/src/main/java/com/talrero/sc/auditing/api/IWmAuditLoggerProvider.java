package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.api.logger.IWmAuditLogger;

/**
 * Provides access to the defined Audit Loggers by name.
 */
public interface IWmAuditLoggerProvider
{
	/**
	 * Return the names of any defined Audit Loggers.
	 * @return an array of String names or null 
	 */
	public String[] getLoggerNames();
	
	/**
	 * Return the Audit Logger named by the provided parameter or null 
	 *   if there is none.
	 * @param name the name of the requested Audit Logger
	 * @return the requested Audit Logger or null if it is not defined
	 */
	public IWmAuditLogger getAuditLogger(String name);
}
