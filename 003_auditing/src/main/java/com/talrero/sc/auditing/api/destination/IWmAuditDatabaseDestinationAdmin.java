package com.talrero.sc.auditing.api.destination;

/**
 * Define the <code>IWmAuditDatabaseDestinationAdmin</code> interface. 
 * 
 */
public interface IWmAuditDatabaseDestinationAdmin extends IWmAuditDestinationAdmin {

	/**
	 * add specified <code>IWmAuditDatabaseDestinationListener</code> to this object's list
	 * of interested listeners
	 * <P>
	 * <code>IWmAuditDatabaseDestinationListener</code>s are notified of 
	 * database error conditions through callback methods
	 * 
	 * @param listener
	 */
	public void addDatabaseDestinationListener(IWmAuditDatabaseDestinationListener listener);
}
