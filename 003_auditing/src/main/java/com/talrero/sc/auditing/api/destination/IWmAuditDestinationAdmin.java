package com.talrero.sc.auditing.api.destination;

import com.talrero.sc.auditing.api.config.IWmDestinationConfig;

/**
 * Define the <code>IWmAuditDestinationAdmin</code> interface.
 * 
 */
public interface IWmAuditDestinationAdmin {

	/**
	 * return a configuration object describing the current class-specific 
	 * configuration of the destination
	 * 
	 * @return IWmDestinationConfig containing current configuration data
	 */
	public IWmDestinationConfig getConfiguration();

	/**
	 * apply the configuration settings contained by the specified 
	 * <code>IWmDestinationConfig</code> object to this destination 
	 * 
	 * @param cfg - new  <code>IWmDestinationConfig</code> settings to apply
	 * 
	 * @throws WmAuditDestinationException if unable to configure destination 
	 * instance
	 */
	public void configure(IWmDestinationConfig cfg) throws WmAuditDestinationException;

	/**
	 * obtain current operational target of destination instance, based
	 * on existing configuration settings  
	 * 
	 * @return
	 */
	public String getActualDestinationUri();

	/**
	 * indicate whether or not audit destination is "open" for
	 * logging of <code>IWmAuditRecord</code>s
	 *  
	 * @return - true if destination is available for logging audit records, otherwise false
	 */
	public boolean isOpen();

	/**
	 * make destination available for logging of <code>IWmAuditRecord</code>s.
	 * <p>
	 * once open, this destination will receive <code>IWmAuditRecord</code> logging
	 * requests
	 * 
	 * @throws WmAuditDestinationException if unable to access log target
	 */
	public void open() throws WmAuditDestinationException;

	/**
	 * make destination unavailable for logging of <code>IWmAuditRecord</code>s.
	 * <p>
	 * once closed, this destination will no longer receive <code>IWmAuditRecord</code> logging
	 * requests
	 */
	public void close() throws WmAuditDestinationException;

	/**
	 * 
	 * return total number of <code>IWmAuditRecord</code>s logged by this destination object 
	 * since it became available via <code>open()</code>
	 * <p>
	 * counter is reset whenever this destination is closed via <code>close()</code>
	 * <p>
	 * for compound messages, events within all contained submessages are counted
	 * 
	 * @return total number of logged audit records
	 */
	public long getNumberOfRecordsLogged();

	/**
	 * 
	 * return total number of events logged by this destination object since it became
	 * available via <code>open()</code>
	 * <p>
	 * counter is reset whenever this destination is closed via <code>close()</code>
	 * <p>
	 * for compound messages, events within all contained submessages are counted
	 * 
	 * @return total number of logged audit events
	 */
	public long getNumberOfEventsLogged();

}
