package com.talrero.sc.auditing.api.ws;

/**
 * Define an interface describing the functionality necessary to manage
 * storage and retrieval of a list of audit log servers.
 * 
 */
public interface ILogServerList 
{
	/**
	 * return array of type <code>LogServerBean</code> containing all records necessary for
	 * audit review access
	 * 
	 */
	public LogServerBean[] getLogServers() throws WmAuditServiceException;

	
	/** 
	 * add specified <code>LogServerBean</code> to internally managed list of
	 * remote audit log servers 
	 * 
	 * @param bean - server record to add
	 * @return
	 * @throws WmAuditServiceException if unable to store specified server
	 **/
	public boolean addLogServer(LogServerBean bean) throws WmAuditServiceException;
	

	/** 
	 * remove specified <code>LogServerBean</code> from internally managed list of
	 * remote Audit Log servers 
	 * 
	 * @param bean - server record to remove
	 * @return
	 * @throws WmAuditServiceException if unable to remove specified server
	 **/
	public boolean deleteLogServer(LogServerBean bean) throws WmAuditServiceException;

}
