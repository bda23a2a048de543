package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.WmAuditTypeManager;
import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.config.WmAuditingConfigurator;

/**
 * This is essentially a factory class for creating various aspects of the
 *   Audit Record Management component.
 * @see IWmAuditingAdministrator
 */
public class WmAuditingComponent
{
	/**
	 * Return the default implementation of the Audit Logger Provider, creating
	 *   the shared Audit Manager on first use.
	 * @return a reference to the current Audit Logger provider (or a new one)
	 * @throws WmAuditException if the Audit Manager cannot be instantiated
	 */
	public static synchronized IWmAuditLoggerProvider getLoggerProvider() throws WmAuditException
	{
		// Both getters share one lazily created manager. Both methods are static synchronized on
		// this class, so concurrent first calls cannot create two managers.
		if (_theOnlyAuditMgr == null) {
		    WmAuditingImpl mgr = new WmAuditingImpl();
		    _theOnlyAuditMgr = (WmAuditingImpl) mgr;
		}
		return _theOnlyAuditMgr;
	}
	
	/**
	 * Return the Auditing Administrator, creating the shared Audit Manager
	 *   on first use.
	 * @return a reference to the administrator
	 * @throws WmAuditException if the Audit Manager cannot be instantiated
	 * @see IWmAuditingAdministrator
	 */
	public static synchronized IWmAuditingAdministrator getAdministrator() throws WmAuditException
	{
		if (_theOnlyAuditMgr == null) {
	    	WmAuditingImpl mgr = new WmAuditingImpl();
		    _theOnlyAuditMgr = (WmAuditingImpl) mgr;
		}
		return _theOnlyAuditMgr;
	}

	/**
	 * Returns a real implementation for the Auditing Type Manager
	 * @return a valid Audit Type Manager
	 * @throws WmAuditException if the implementation cannot be created
	 * @see IWmAuditTypeManager
	 */
	public static IWmAuditTypeManager getTypeManager() throws WmAuditException
	{
		// Not synchronized, because the type manager comes from its own getInstance, independent
		// of the audit manager.
		return WmAuditTypeManager.getInstance();
	}
	
	/**
	 * Return an instance of the configurator that is used for communicating
	 *   the (Auditing) configuration to the IS Audit Logging component.
	 * @return a reference to the configurator
	 * @throws WmAuditException if the configurator cannot be instantiated
	 * @see IWmAuditingConfigurator
	 */
	public static IWmAuditingConfigurator getConfigurator() throws WmAuditException
	{
		// Returns a new configurator on every call; instances are not shared between callers.
		return new WmAuditingConfigurator();
	}
	
	/**
	 * The single manager returned by both getLoggerProvider and getAdministrator. It is only read
	 * or written inside those class-locked methods.
	 */
	private static WmAuditingImpl _theOnlyAuditMgr = null;
}
