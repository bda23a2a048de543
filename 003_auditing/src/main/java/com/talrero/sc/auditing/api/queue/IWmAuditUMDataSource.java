package com.talrero.sc.auditing.api.queue;

/**
 * A session obtained from getAuditUMSession is given back through returnAuditUMSession. Both
 * methods declare plain Exception, so callers must catch broadly.
 */
public interface IWmAuditUMDataSource {
	
	/**
	 * Return an {@link IWmAuditUMSession} from the data source.
	 * 
	 * @param bReconnectOnFailure	Whether or not to reconnect the UM session on failure.
	 * @return IWmAuditUMSession	The session object.
	 * 
	 * @throws Exception	Any problem with acquiring the session.
	 */
	public IWmAuditUMSession getAuditUMSession(boolean bReconnectOnFailure) throws Exception;
	
	/**
	 * Return the {@link IWmAuditUMSession} back to the data source.
	 * 
	 * @param	session		Return the session object back to the data source.
	 * @throws Exception	Any problems with returning the session.
	 */
	public void returnAuditUMSession(IWmAuditUMSession session) throws Exception;
}
