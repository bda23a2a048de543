package com.talrero.sc.auditing.api.destination;

import java.util.Hashtable;

/**
 * Define the <code>IWmAuditDirectoyDestinationAdmin</code> interface.
 * 
 */
public interface IWmAuditDirectoyDestinationAdmin extends IWmAuditDestinationAdmin {

	/**
	 * [Re-]obtain list of file-based logs managed by the directory audit 
	 * destination
	 * 
	 * @return
	 */
	public Hashtable getCurrentFileList();
}
