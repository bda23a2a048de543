package com.talrero.sc.auditing.api.config;

/**
 * Configuration of one audit logger. It names the queue and the destination it writes to by their
 * config names, not by object references. isAsynchronous and isSynchronous are complements, so
 * exactly one is true. When getValidate is true, audited objects are checked before being sent,
 * and an object that fails is not audited. Passing null to setAltOutputConfig removes alternate
 * output. getAltOutputConfig then describes no alternate format at all.
 */
public interface IWmLoggerConfig{
	/**
	 * Checks logger configuration to be sure the config is semantically
	 *   sound and complete.
	 */
	public void validate() throws WmAuditConfigException;
	
	/**
	 * Returns the logger name
	 * @return the logger name
	 */
	public String getName();

	/**
	 * Method for setting the logger's name
	 * @param name the logger name
	 */
	public void setName(String name) throws WmAuditConfigException;

	/**
	 * Returns the destination of the logger
	 * @return the Destination name
	 */
	public String getDestination();

	/**
	 * Method for setting the destination
	 * @param destination the Logger's destination (Audit Destination name)
	 */
	public void setDestination(String destination) throws WmAuditConfigException;

	/**
	 * Returns the queue of the logger
	 * @return the Queue name
	 */
	public String getQueue();

	/**
	 * Method for setting the queue
	 * @param queue the Logger's queue (Audit Queue name)
	 */
	public void setQueue(String queue) throws WmAuditConfigException;

	/**
	 * Checks to see if the logger is composite
	 * @return true if composite, false otherwise
	 */
	public boolean isComposite();

	/**
	 * Checks to see if the logger is asynchronous
	 * @return true if asynchronous, false if it is synchronous
	 */
	public boolean isAsynchronous();

	/**
	 * Checks to see if the logger is synchronous
	 * @return true if synchronous, false if it is asynchronous
	 */
	public boolean isSynchronous();

	/**
	 * Checks to see if validation should be performed for this log config
	 * (objects being auditied must implement com.talrero.lwq.IWmValidate
	 *   and this is the mechanism to tell the Auditor to perform validation
	 *   before sending the object off for auditing - if the object fails the
	 *	 validation check it is NOT audited.
	 * @return a boolean denoting whether to validate
	 */
	public boolean getValidate();
	
	/**
	 * Set whether this log config should perform validation (i.e. call
	 *   IWmValidated.validate()) prior to sending the object off for auditing
	 * (objects being auditied must implement com.talrero.lwq.IWmValidate
	 *   and this is the mechanism to tell the Auditor to perform validation
	 *   before sending the object off for auditing - if the object fails the
	 *	 validation check it is NOT audited.
	 * @param validate a boolean to set whether or not to perform validation.
	 */
	public void setValidate(boolean validate);

	/**
	 * Return the Alternate Output configuration of this log config.
	 * @return the Alt Output configuration
	 */
	public IWmAltOutputConfig getAltOutputConfig();
	
	/**
	 * Call this method to enable Alternate Output.  Passing null causes
	 *   the contained Alt Output configuration to be removed.
	 * @param altOutput an object containing the Alt Output configuration
	 */
	public void setAltOutputConfig(IWmAltOutputConfig altOutput);
}
