package com.talrero.sc.auditing.api.ws;

/**
 * define the <code>IAuditLogServer</code> interface, as required by an audit
 * framework <code>AuditReview</code> portlet-serving class
 * <p>
 * implementations must provide all the functionality to support needs of the <code>AuditReview</code>
 * application, including paging and sorting controls
 * 
 * 
 */
public interface IAuditLogServer {
	
	/**
	 * return bean containing details of <code>IWmServiceAuditRecord</code> related to the 
	 * context id (internal record number) passed as string
	 * 
	 */
	public AuditRecordBean getAuditRecord(String ctx) throws WmAuditServiceException;
	
	/** return count of root audit nodes for given back-end logging destination
	 **/
	public int getRootAuditContextCount(String destination) throws WmAuditServiceException;
	
	/** return array of <code>RootAudtContext</code> types identifying all
	 * root (top-level) audit nodes in the log
	 **/
	public RootAuditContext[] getRootAuditContexts(String destination, int startRow, int rowCount) throws WmAuditServiceException;
	
	/**
	 * return defined audit log tree, starting at the audit node identified by
	 * the <code>RootAuditContext</code> param contextId 
	 **/
	public AuditContextNode getAuditTree(RootAuditContext ctxt) throws WmAuditServiceException;

	/**
	 * return names of all configured database-typed audit record destinations
	 **/	
	public String[] getDatabaseDestinations() throws WmAuditServiceException;
		
	/**
	 * return names of all columns in specified audit table
	 **/
	public String[] getAuditRecordColumnNames(String destination) throws WmAuditServiceException;
}
