package com.talrero.sc.auditing.api.ws;

/**
 * declare services to be exposed for visibility of the audit record types known to
 * these services
 * 
 * 
 */
public interface IAuditTypeServer {

	/**
	 * return all audit types, both core and user-defined, that this service recognizes
	 */
	public String[] getAuditRecordTypes() throws WmAuditServiceException;
}
