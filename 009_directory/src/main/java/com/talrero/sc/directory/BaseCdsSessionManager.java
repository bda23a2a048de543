package com.talrero.sc.directory;

import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.BizException;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.IContextProvider;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.dir.IDirSystemBizPolicy;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.impl.DirectoryUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches one directory session per server session id. Subclasses supply the current user and the
 * session id, and register the expiry hook that leads to removeSession.
 */
public abstract class BaseCdsSessionManager
{
	protected Map<String, IDirectorySession> sessions = new ConcurrentHashMap<>();

	public BaseCdsSessionManager()
	{
		// This runs inside the base constructor, so a subclass override runs before that
		// subclass's own field initializers have run.
		addSessionExpireListener();
	}

	// Lazily looked up from the portal component providers.
	private static IDirSystemBizPolicy dirSystemPolicy = null;
	private static IContext adminCtx = null;

	private static IDirSystemBizPolicy getDirSystemBizPolicy() throws BizException
	{
		if (dirSystemPolicy == null)
			dirSystemPolicy = (IDirSystemBizPolicy)((IBizPolicyManager)PortalSystem.getComponentProvider(IBizPolicyManager.class))
				.getBizPolicy("directorysystem");
		return dirSystemPolicy;
	}

	private static IContext getAdminContext() throws PortalException
	{
		if (adminCtx == null)
			adminCtx = ((IContextProvider)PortalSystem.getComponentProvider(IContextProvider.class))
				.acquireAdminContext();
		return adminCtx;
	}

	/**
	 * get directory session
	 * @param trans - transport
	 * @return session
	 * @throws DirectoryException if directory session could not be created
	 */
	public IDirectorySession getSession(Transport trans) throws DirectoryException
	{
		// A cached session is returned as it is; the current user is not checked again for an id
		// that is already cached.
		IDirectorySession session = sessions.get(getServerSessionId());
		if (session != null)
			return session;

		IDirectorySystem dirSys = trans != null ? DirectorySystemFactory.getDirectorySystem(trans) :
			DirectorySystemFactory.getDirectorySystem();
		// Only the directory system is closed when this block ends. The created session outlives
		// it and is closed later by removeSession.
		try (IDirectorySystem dirSys1 = dirSys)
		{
			String userId = getCurrentUserId();
			// A null user id means anonymous, so the session is created without a user.
			if (userId == null)
				session = dirSys.createSession();
			else
			{
				try
				{
					IDirPrincipal dp = getDirSystemBizPolicy().lookupPrincipalByURI(getAdminContext(), PortalSystem.getPortalSystem().acquireURI(userId));
					session = dirSys.createSession(new DirectoryUser(null, dp));
				}
				catch (Exception e)
				{
					// Any lookup failure is wrapped. The DirectoryException(Throwable) constructor
					// keeps only the innermost cause.
					throw new DirectoryException(e);
				}
			}
		}
		IDirectorySession existing = sessions.putIfAbsent(getServerSessionId(), session);
		if (existing != null)
		{
			session.close();
			return existing;
		}
		return session;
	}
	
	/**
	 * Hook to add the Servlet session expiry listener
	 */
	protected abstract void addSessionExpireListener();
    
	/**
	 * Get current user id to use. Return null if anonymous user.
	 * THe implementation will be up to client.
	 * @return current user id
	 */
	public abstract String getCurrentUserId();
    
	/**
	 * Get the server session id under which the directory session is cached.
	 * @return server session id
	 */
	public abstract String getServerSessionId();

	/**
	 * Remove the session from map, and then close session with directory service
	 * @param ssnid server session id
	 */
	protected void removeSession(String ssnid)
	{
		// Removing before closing means later getSession calls create a new session and do not get
		// the closed one. An unknown id does nothing.
		IDirectorySession session = sessions.remove(ssnid);
		if (session != null)
		{
			session.close();
		}
	}
}
