package com.talrero.sc.auditing.api.queue;

import com.pcbsys.nirvana.client.nSession;

/**
 * Thin wrapper exposing the underlying nirvana client nSession.
 */
public interface IWmAuditUMSession {

	
	/**
	 * Return the nSession object associated with our session.
	 * 
	 * @return 	nSession object
	 */
	public nSession getSession();
}
