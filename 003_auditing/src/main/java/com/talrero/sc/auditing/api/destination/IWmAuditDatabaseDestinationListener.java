package com.talrero.sc.auditing.api.destination;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Defines the <code>IWmAuditDatabaseDestinationListener</code> callback 
 * interface. 
 * <p>
 * Applications that need to be notified of specific database error 
 * conditions during logging of <code>IWmAuditRecord</code>s should implement 
 * this interface and register their implementation with a database destination
 * administrator object via <code>addDatabaseDestinationListener()</code> method
 * <P>
 */
public interface IWmAuditDatabaseDestinationListener {

	/**
	 * called to indicate that the specified <code>sql</code> audit record insertion statement
	 * failed 
	 * 
	 * @param sql
	 * @param con
	 * @param sqlErr
	 */
	public void logInvokeSQLError (
			String sql,
			Connection con, 
			SQLException sqlErr
			);
}
