/*
 * Acts as the in-process directory system: it creates directory sessions, keeps principal caches
 * in step with portal principal events, and plugs registered directory role resolvers into the
 * portal's role system. Construction registers the instance both as a principal event listener and
 * as a role resolver, so events and role queries can call back into it from then on. Principal
 * events invalidate the cached principal and are then forwarded to directory listeners. Role
 * queries are a two-step exchange: canResolvePrincipal picks resolvers into a per-thread list,
 * which getRoleMembership then consumes.
 */
package com.talrero.sc.directory.impl;

import com.talrero.caf.common.StringTools;
import com.talrero.portal.PortalException;
import com.talrero.portal.event.dir.IDirPrincipalEvent;
import com.talrero.portal.event.dir.IDirPrincipalLifecycleEvent;
import com.talrero.portal.event.dir.IDirPrincipalModifyEvent;
import com.talrero.portal.service.dir.IDirCache;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.dir.IDirPrincipalList;
import com.talrero.portal.service.dir.IDirService;
import com.talrero.portal.service.dir.IDirSystem;
import com.talrero.portal.service.dir.IRoleResolver;
import com.talrero.portal.service.dir.IRoleSystem;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryPrincipalListener;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryRoleResolver;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;
import com.talrero.sc.directory.logging.CDSLoggingHelper;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class DirectorySystem implements IDirectorySystem, IDirPrincipalEvent.IListener, IRoleResolver {

	private static final String SYSTEM_PROP_CDS_LOG_PROPERTIES_FILE = "com.talrero.cds.log4j.propertyfile";

    /**
     * Holds, per thread, the resolvers chosen by the latest canResolvePrincipal call on that
     * thread. getRoleMembership reads it back, so the two calls must happen in that order on the
     * same thread.
     */
    private ThreadLocal<List<IDirectoryRoleResolver>> currentResolver = new ThreadLocal<List<IDirectoryRoleResolver>>(){
        @Override
        protected List<IDirectoryRoleResolver> initialValue() {
            return new ArrayList<IDirectoryRoleResolver>();
        }
    };
    protected List<IDirectoryPrincipalListener> listeners;
    private List<IDirectoryRoleResolver> resolvers;
    /**
     * Shared sysadmin session used to look up the role IDs returned by resolvers; it is created
     * lazily on first need.
     */
    private IDirectorySession roleResolverSession;
	protected WmJournalLogger journalLogger;

    public DirectorySystem() throws DirectoryException {

		journalLogger = CDSLoggingHelper.getJournallogger();

		// When the system property names a file, log4j is reconfigured from it. A failure is only
		// logged, so construction goes on with the existing configuration.
		final String customLogging = System.getProperty(SYSTEM_PROP_CDS_LOG_PROPERTIES_FILE);
		if (customLogging != null) {
			try {
				LoggerContext context = (LoggerContext) LogManager.getContext();
				context.setConfigLocation(new File(customLogging).toURI());
			} catch (Exception e) {
				journalLogger.warn("002",
						String.format("Failed to initialize custom CDS logging, configuration: %s", customLogging), e);
			}
		}

        // Both lists are created before this object is registered, so a callback arriving right
        // after registration finds them in place.
        listeners = new ArrayList<IDirectoryPrincipalListener>();
        IDirPrincipalEvent.Listeners.add(this);

        resolvers = new ArrayList<IDirectoryRoleResolver>();
        IRoleSystem roleSystem = ((IDirSystem) PortalSystem.getDirectoryProvider()).getRoleSystem();
        roleSystem.registerResolver(this);
    }
    
    
    @Override
    public void close()
    {
    	// NOOP
    }

    /**
     * Passes when the library-mode property is unset or empty, or when the portal reports state 3;
     * otherwise it throws with code 007.
     */
    @Override
    public void checkPrerequisites() throws DirectoryException {
        //is mws lib initialized?
        boolean isMwsLibraryIntialized = StringTools.isEmpty(System.getProperty("com.talrero.library.mode")) || PortalSystem.getState() == 3;
        if (isMwsLibraryIntialized == false) {
            throw new DirectoryException("007");
        }

    }

    /**
     * Lifecycle events supply their own action. Modify events always use action 5, even if the
     * event is also a lifecycle event. Events with no positive action are ignored.
     */
    public void onEvent(IDirPrincipalEvent ev) {

        int action = -1;

        if (ev instanceof IDirPrincipalLifecycleEvent) {
            action = ((IDirPrincipalLifecycleEvent) ev).getAction();
        }
        if (ev instanceof IDirPrincipalModifyEvent) {
            action = 5;
        }
        if (action > 0) {
            IURI principalURI = ev.getPrincipalURI();
            // A missing URI, directory system, principal or directory service ends handling early,
            // and in that case no listener is notified.
            if (null == principalURI) return;

            try {
                boolean needsToInvalidPrincipal = true;
                if (ev instanceof IDirPrincipalModifyEvent) {
                    IDirPrincipalModifyEvent mev = (IDirPrincipalModifyEvent) ev;
                    IDirSystem dirSystem = (IDirSystem) PortalSystem.getComponentProvider(IDirSystem.class);
                    if (null == dirSystem) return;
                    IDirPrincipal dirPrincipal = (IDirPrincipal) dirSystem.lookup(principalURI);
                    if (dirPrincipal == null) {
                        return;
                    }
                    IDirService dirService = dirSystem.getDirectoryServiceFromThingID(dirPrincipal.getDirectoryServiceThingID());
                    if (dirService == null) {
                        return;
                    }
                    // for ldap and sys directories, we'll skip updating principal from disk only when this system attribute changes
                    // otherwise, we'll just invoke refreshPrincipal(URI) for all
                    if ((dirService.isLdapDirectory() || dirService.isSystemDirectory()) && (mev.getPrincipalAttributeProviderID() != null)) {
                        needsToInvalidPrincipal = false;
                    }
                }
                if (needsToInvalidPrincipal) {
                    refreshPrincipal(principalURI);
                }
            } catch (PortalException e) {
                // A failed lookup or cache invalidation is only logged, and the listeners below
                // are still notified.
                journalLogger.warn("001", e);
            }

            // Notification holds the same lock as add and remove, so a listener registered or
            // removed meanwhile waits until every listener has been called.
            synchronized (listeners) {
                for (IDirectoryPrincipalListener listener : listeners) {
                    listener.onAction(principalURI.toString(), action);
                }
            }
        }
    }

    /**
     * Invalidates the principal in the cache of the directory service that owns it. An unknown
     * principal or service leaves every cache untouched.
     */
    void refreshPrincipal(IURI principalURI) throws PortalException {
        IDirSystem ds = (IDirSystem) PortalSystem.getComponentProvider(IDirSystem.class);
        IDirPrincipal principal = (IDirPrincipal) ds.lookup(principalURI);
        if (principal != null) {
            IDirService dirService = ds.getDirectoryServiceFromThingID(principal.getDirectoryServiceThingID());
            if (dirService != null) {
                IDirCache dirCache = dirService.getDirCache();
                dirCache.invalidatePrincipal(principal);
            }
        }
    }

	/**
	 * Turns the string ID into a URI first; a null URI makes the call a no-op.
	 */
	@Override
    public void refreshPrincipal(String principalID)
        throws DirectoryException {

        try {
            IURI principalURI = PortalSystem.getPortalSystem().acquireURI(principalID);
            if (principalURI != null) {
                refreshPrincipal(principalURI);
            }

        } catch (PortalException e) {
            throw new DirectoryException(e);
        }
    }

    @Override
    public void addDirectoryPrincipalListener(IDirectoryPrincipalListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeDirectoryPrincipalListener(IDirectoryPrincipalListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Sessions created without a user run as sysadmin.
     */
    @Override
    public IDirectorySession createSession()
        throws DirectoryException {
        return new DirectorySession(this, "sysadmin");
    }

    @Override
    public IDirectorySession createSession(IDirectoryUser directoryUser) {
        return new DirectorySession(this, directoryUser);
    }

	/**
	 * Close failures are logged, not thrown.
	 */
	@Override
	@Deprecated
    public void destroySession(IDirectorySession session) {
        try {
            session.close();
        } catch (Exception e) {
        	journalLogger.warn("001", e.getMessage(), e);
        }
    }

    protected void activate(Map<String, Object> config){
    	if (journalLogger.isInfoEnabled())
        	journalLogger.info("002", "Activating service");
    }

    protected void deactivate(){
    	if (journalLogger.isInfoEnabled())
    		journalLogger.info("002", "Deactivating service");
    }
    
	@Override
	public Transport getTransport() {
		return Transport.INPROC;
	}

	public WmJournalLogger getJournalLogger() {
        return journalLogger;
    }

    /**
     * Clears this thread's list and refills it with each resolver that claims the principal. The
     * copy is made under the resolvers lock so that getRoleMembership can later walk it without
     * locking. Returns true when at least one resolver matched.
     */
    @Override
    public boolean canResolvePrincipal(IDirPrincipal dirPrincipal) throws PortalException {
        List<IDirectoryRoleResolver> list = currentResolver.get();
        list.clear();
        String principalID = dirPrincipal.getDirectoryURI().toString();
        synchronized (resolvers) {
            for (IDirectoryRoleResolver resolver : resolvers) {
                if (resolver.canResolvePrincipal(principalID)) {
                    list.add(resolver);
                }
            }
        }
        if (list.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Walks the resolvers picked for this thread by the preceding canResolvePrincipal and looks up
     * each returned ID through the shared session. IDs that are not found, are not roles, or are
     * not DirectoryPrincipal instances are dropped; the rest are added as their underlying portal
     * principals. With an empty per-thread list the result is empty.
     */
    @Override
    public IDirPrincipalList getRoleMembership(IDirPrincipal dirPrincipal) throws PortalException {
        String principalID = dirPrincipal.getDirectoryURI().toString();
        DirPrincipalListView resultList = new DirPrincipalListView();
        for (IDirectoryRoleResolver resolver : currentResolver.get()) {
            String[] results = resolver.getRoleMembership(principalID);
            if (results != null) {
                for (String id : results) {
                    // Locking on this yields a single shared session even when several threads get
                    // here first at the same time.
                    synchronized (this) {
                        if (roleResolverSession == null) {
                            roleResolverSession = createSession();
                        }
                    }
                    IDirectoryPrincipal principal = roleResolverSession.lookupPrincipalByID(id);
                    if (principal != null && principal instanceof IDirectoryRole) {
                        if (principal instanceof DirectoryPrincipal) {
                            DirectoryPrincipal dp = (DirectoryPrincipal) principal;
                            resultList.add(dp.principal);
                        }
                    }
                }
            }
        }
        return resultList;
    }

    @Override
    public void addDirectoryRoleResolver(IDirectoryRoleResolver resolver) {
        synchronized (resolvers) {
            resolvers.add(resolver);
        }
    }

    @Override
    public void removeDirectoryRoleResolver(IDirectoryRoleResolver resolver) {
        synchronized (resolvers) {
            resolvers.remove(resolver);
        }
    }


}
