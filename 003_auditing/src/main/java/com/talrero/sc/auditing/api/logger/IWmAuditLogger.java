package com.talrero.sc.auditing.api.logger;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.WmAuditException;

import java.util.UUID;

/**
 * Define the <code>IWmAuditLogger</code> interface, as required by <code>IWmAuditRecord</code>
 * generating components/classes and other logging elements
 * 
 */
public interface IWmAuditLogger {

	/**
	 * indicate whether or not audit logger is "open" in terms of
	 * logging of <code>IWmAuditRecord</code>s
	 * 
	 * @return - true if logger is available for logging audit records, otherwise false
	 */
	public boolean isStarted();

	/**
	 * log specified audit record
	 * 
	 * @param rec - audit record to log
	 * 
	 * @throws WmAuditException on an errors encountered during attempted logging of
	 * record
	 */
	public void logRecord(IWmAuditRecord rec) throws WmAuditException;

	/**
	 * log specified set of audit records
	 * 
	 * @param recs - array containing audit records to log
	 * 
	 * @throws WmAuditException on an errors encountered during attempted logging of
	 * any record
	 */
	public void logRecord(IWmAuditRecord[] recs) throws WmAuditException;

	/**
	 * handle a record that could not be logged immediately, if possible
	 * 
	 * @param rec
	 * @return
	 */
	public boolean failRecord(IWmAuditRecord rec);

	/**
	 * handle a set of records that could not be logged immediately, if possible
	 * 
	 * @param recs
	 * @return
	 */
	public boolean failRecord(IWmAuditRecord[] recs);

	/**
	 * save current context id and create a new one, attaching new one to current context
	 * as its parent
	 */
	public void pushContext();

	/**
	 * save current context id and create a new one with a specifically supplied new parent
	 * context id
	 * 
	 * @param pctx
	 * @throws WmAuditLoggerException
	 */
	public void pushContext(UUID pctx) throws WmAuditLoggerException;

	/**
	 * pop a context id off the current context stack of <code>UUID</code> vals 
	 * 
	 * @return
	 */
	public UUID popContext();

	/**
	 * return currently set context stack of <code>UUID</code> vals 
	 * 
	 * @return
	 */
	public UUID[] getContextStack();

	/**
	 * set log context to specified stack of <code>UUID</code> vals 
	 * <p>
	 * invoking this is strongly discouraged unless neither <code>pushContext()</code>
	 * nor <code>popContext()</code> can be used to create/maintain the desired context  
	 * 
	 * @param stk
	 */
	public void setContextStack(UUID[] stk) throws WmAuditLoggerException;

	/**
	 * create new <code>UUID</code> for use in context/thread/process-related fields of 
	 * <code>IWmAuditRecord</code>s
	 * 
	 * @return
	 */
	public UUID createContextId();
}
