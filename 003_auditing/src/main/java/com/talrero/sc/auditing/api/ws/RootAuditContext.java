package com.talrero.sc.auditing.api.ws;

import java.io.Serializable;

/**
 * Define a type containing information about a root (top-level), audit context
 * type.  Records of this type are returned by calls to 
 * <code>IAuditLogServer.getRootAuditContexts()</code> 
 * 
 * 
 */
public class RootAuditContext implements Serializable {

	private static final long serialVersionUID = 480L;
	private String _contextId;
	private String _auditType;
	private String _auditTime;
	/**
	 * Stays 0 after the no-arg constructor; only the value constructor sets it.
	 */
	private int    _rowNumber = 0;

	/**
	 * Default constructor.
	 **/
	public RootAuditContext() { }

	
	/**
	 * Value preset constructor allows instance to be used as webservice
     * return type.
     * <p>
	 * a row number field is included for use in scroll update operations
	 * in clients via webservices
	 * 
	 * @param type
	 * @param id
	 * @param timestamp
	 * @param row
	 **/
	public RootAuditContext(String type, String id, String timestamp, int row){
		// Parameter order is type, id, timestamp, whereas AuditContextNode takes the id first.
		// Swapping them compiles silently because all three are Strings.
		_auditType = type;
		_contextId = id;
		_auditTime = timestamp;
		_rowNumber = row;
	}


	/**
	 * return this <code>RootAuditContext</code>'s audit time attribute
	 * 
	 * @return
	 **/
	public String getAuditTime() { return _auditTime; }

	
	/**
	 * return this <code>RootAuditContext</code>'s type attribute
	 * 
	 * @return
	 **/
	public String getAuditType() { return _auditType; }

	
	/**
	 * return this <code>RootAuditContext</code>'s context id attribute
	 * 
	 * @return
	 **/
	public String getContextId() { return _contextId; }

	/**
	 * return this <code>RootAuditContext</code>'s row number attribute
	 * 
	 * @return
	 **/
	public int getRowNumber() { return _rowNumber; }

}
