/*
 * Finds a reachable server for the REST directory client by invoking the remote "ping" command,
 * first on the front-end URL from the system property and then on each cluster server, until one
 * answers. startServerDetector clears the current base URL and schedules this Runnable at a fixed
 * rate on a one-thread executor. Each run reloads the cluster settings and probes again; the first
 * URL that answers is published in currentBaseUrl and the schedule is cancelled. All state is
 * static and shared between the scheduling caller, the executor thread and readers of
 * getCurrentBaseUrl. In clustered library mode no probing happens.
 */
package com.talrero.sc.directory.rest.impl;

import com.talrero.caf.common.ServerCommon;
import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.IContextProvider;
import com.talrero.portal.bizPolicy.command.ICommand;
import com.talrero.portal.bizPolicy.command.ICommandManager;
import com.talrero.portal.system.IComponentData;
import com.talrero.portal.system.IComponentProvider;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.PortalSystem;
import com.talrero.portal.system.cluster.IClusterProvider;
import com.talrero.portal.system.cluster.IClusterRole;
import com.talrero.portal.system.cluster.ISegment;
import com.talrero.portal.system.cluster.IServer;
import com.talrero.portal.system.init.InitializationException;
import com.talrero.sc.directory.DirectorySystemFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * A scheduled task that keeps on pinging the front-end url
 * (system-property com.talrero.sc.mws.frontEndUrl) and the servers
 * of the cluster, until one of them replies.
 * The url of the first reachable server becomes the current base url
 * and the task is cancelled.
 */
public class OnlineServerDetector implements Runnable {
	/**
	 * Seconds between the starts of successive runs, read once when the class loads; the default
	 * is 60.
	 */
	public static final Integer DETECTOR_THREAD_INTERVAL = 
			Integer.getInteger("com.talrero.sc.directory.rest.check.interval", 60);

	/**
	 * Filled on first use by getClusterProvider and then reused by every run and by
	 * startServerDetector.
	 */
	private static IClusterProvider cp;
	// scheduled feature object, helps in controlling the thread
	private static volatile ScheduledFuture<?> schFuture = null;
	// makes sure only one thread for detector is running
	private static ScheduledExecutorService schService = Executors.newScheduledThreadPool(1);
	// currenturl on which one of the CDS REST web-app was reachable
	// this is the backing for REST CDS client
	private static volatile String currentBaseUrl = null;

	/**
	 * Null until a run succeeds, and reset to null each time startServerDetector restarts the
	 * search.
	 */
	public static String getCurrentBaseUrl() {
		return currentBaseUrl;
	}
	
	public static ScheduledFuture<?> getScheduledFuture() {
		return schFuture;
	}

	// waits for startServerDetector to finish assigning schFuture before cancelling it
	private static synchronized void cancelDetector() {
		if (schFuture != null) {
			// Passing false lets a run that is already executing finish, while later runs are
			// suppressed. Run itself calls this after setting the URL.
			schFuture.cancel(false /* allow it to finish */);
		}
	}
	
	private static IClusterProvider getClusterProvider() {
		// lazy intialization. Since during startup ClusterProvider may not be up
		if (cp == null) {
			cp = (IClusterProvider) PortalSystem.getComponentProvider(IClusterProvider.class);
		}
		return cp;
	}
	
	@Override
	public void run() {
		// Exceptions are only logged, so the next scheduled run still happens. An escaping
		// exception would end the schedule without cancelling the future, and isDetectorStopped
		// would then keep returning false.
		try {
			// Reloading first means the server list and JNDI URL used below reflect the cluster as
			// it is now, not as it was when the search started.
			reloadClusterSettings();
			// In clustered library mode the search ends at once and currentBaseUrl stays null.
			if (getClusterProvider().isClustered()
					&& ServerCommon.isLibraryMode()) {
				// cancel subsequent thread calls
				cancelDetector();
				return;
			}

			String newUrl = getOnlineServerUrl();
			if (newUrl != null) {
				DirectorySystemFactory.getJournalLogger().infoString("REST CDS is back online using: " + newUrl );
				// Published before cancelling; the field is volatile, so readers on other threads
				// see the new URL.
				currentBaseUrl = newUrl;
				// we found our url; stop the service
				cancelDetector();
			}
		} catch (Exception e) {
			DirectorySystemFactory.getJournalLogger().warn("001", e);
		}
	}

	private void reloadClusterSettings() throws PortalException {
		getClusterProvider().reloadClusterServers();

		getClusterProvider().reloadJNDIProviderURL();
	}

	/**
	 * Returns the first URL that answers a ping, or null. The property is tried only when it
	 * starts with "http", which also admits "https" URLs.
	 */
	private String getOnlineServerUrl() {
		// first check the system property
		String feUrl = System.getProperty(DirectorySystem.SYSTEM_PROP_MWS_FRONTENDURL);
		if (feUrl != null && feUrl.startsWith("http")) {
			try {
				// Throws when the ping fails; the failure is logged at debug level and the cluster
				// servers are tried next.
				establishConnection(feUrl);
				// success
				return feUrl;
			} catch (Exception e) {
				DirectorySystemFactory.getJournalLogger().debug("002", e);
			}
		}

		try {
			// then try all servers in the cluster
			IContext context = ((IContextProvider) PortalSystem.getComponentProvider(IContextProvider.class))
					.acquireContext(true);
			ICommandManager cm = (ICommandManager) PortalSystem.getComponentProvider(ICommandManager.class);
			ICommand command = cm.getCommand(context, "ping");

			IServer targetServer = null;
			// Servers are tried in the order the provider returns them; the loop stops at the
			// first one whose ping does not throw.
			for(IServer server:getClusterProvider().getServers()) {
				try {
					cm.invokeRemoteCommand(context, command, command.createBean(context, new HashMap<>()), server);
					targetServer = server; // success
					break;
				} catch (Exception e) {
					DirectorySystemFactory.getJournalLogger().debug("002", e);
				}
			}
			if (targetServer != null) {
				if (targetServer.getHttpPort() > 0) {
					return "http://" + targetServer.getHttpHost() + ":" + targetServer.getHttpPort();
				} else {
					return "https://" + targetServer.getHttpsHost() + ":" + targetServer.getHttpsPort();
				}
			} else {
				// no server replied
				return null;
			}
		} catch (Exception e) {
			// A failure to get the context, command manager or command gives null, so the next
			// interval tries again.
			DirectorySystemFactory.getJournalLogger().error("001", e);
			return null;
		}
	}

	// throws exception if web-container is not available on this URL
	private void establishConnection(String feUrl) throws PortalException {
		// Pings a synthetic server built from feUrl. Only its host, port and name getters return
		// data; each other member does nothing or returns null or false.
		IContext context = ((IContextProvider) PortalSystem.getComponentProvider(IContextProvider.class))
				.acquireContext(true);
		ICommandManager cm = (ICommandManager) PortalSystem.getComponentProvider(ICommandManager.class);
		ICommand command = cm.getCommand(context, "ping");
		try {
			URL url = new URL(feUrl);
			cm.invokeRemoteCommand(context, command, command.createBean(context, new HashMap<>()),
					new IServer() {

						@Override
						public void shutdown() {
						}

						@Override
						public void init(IComponentData data, String arg1) throws InitializationException {
						}

						@Override
						public void setComponentProvider(IComponentProvider arg0) {
						}

						@Override
						public void setComponentData(IComponentData data) {
						}

						@Override
						public boolean isInitialized(int flags) {
							return false;
						}

						@Override
						public IURI getURI() {
							return null;
						}

						@Override
						public IComponentProvider getComponentProvider() {
							return null;
						}

						@Override
						public String getComponentName() {
							return null;
						}

						@Override
						public IComponentData getComponentData() {
							return null;
						}

						@Override
						public void setServerName(String arg0) throws PortalException {
						}

						@Override
						public void setMaintenanceMode(boolean arg0, String arg1, boolean arg2) throws PortalException {
						}

						@Override
						public void setMaintenanceMode(boolean arg0) throws PortalException {
						}

						@Override
						public void setHttpsPort(int arg0) throws PortalException {
						}

						@Override
						public void setHttpsHost(String arg0) throws PortalException {
						}

						@Override
						public void setHttpPort(int arg0) throws PortalException {
						}

						@Override
						public void setHttpHost(String arg0) throws PortalException {
						}

						@Override
						public void setAssignedRoles(String[] arg0) throws PortalException {
						}

						@Override
						public void setActive(boolean arg0) {
						}

						@Override
						public boolean removeRole(String arg0) throws PortalException {
							return false;
						}

						@Override
						public boolean isMaintenanceTemporary() {
							return false;
						}

						@Override
						public boolean isMaintenanceMode() {
							return false;
						}

						@Override
						public boolean isActive(boolean arg0) {
							return false;
						}

						@Override
						public boolean hasRole(String arg0) {
							return false;
						}

						@Override
						public IServer getStartupVersion() {
							return null;
						}

						@Override
						public String getServerName() {
							// A fixed name, since this server is not part of the cluster list.
							return "feURL";
						}

						@Override
						public Collection<ISegment> getSegments() {
							return null;
						}

						@Override
						public Collection<IClusterRole> getRoles(String arg0) {
							return null;
						}

						@Override
						public Collection<IClusterRole> getRoles() {
							return null;
						}

						@Override
						public ISegment getPrimarySegment() {
							return null;
						}

						@Override
						public String getMaintenanceReason() {
							return null;
						}

						@Override
						public int getHttpsPort() {
							if (feUrl.startsWith("https:")) {
								return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
							} else {
								return 0;
							}
						}

						@Override
						public String getHttpsHost() {
							if (feUrl.startsWith("https:")) {
								return url.getHost();
							} else {
								return null;
							}
						}

						@Override
						public int getHttpPort() {
							if (feUrl.startsWith("http:")) {
								return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
							} else {
								return 0;
							}
						}

						@Override
						public String getHttpHost() {
							if (feUrl.startsWith("http:")) {
								return url.getHost();
							} else {
								return null;
							}
						}

						@Override
						public IClusterProvider getClusterProvider() {
							return null;
						}

						@Override
						public String[] getAssignedRoles() {
							return null;
						}

						@Override
						public boolean getActive() {
							return false;
						}

						@Override
						public boolean addRole(String arg0) throws PortalException {
							return false;
						}

					});
		} catch (MalformedURLException e) {
			// A malformed URL surfaces as a PortalException; getOnlineServerUrl logs it and moves
			// on to the cluster servers.
			throw new PortalException(e);
		}
	}
	
	/**
	 * True when nothing was ever scheduled or the schedule was cancelled, which are the only
	 * states in which startServerDetector will schedule again.
	 */
	static boolean isDetectorStopped() {
		return (schFuture == null || schFuture.isCancelled());
	}
	
	/**
	 * Synchronized together with cancelDetector, so a cancel cannot act on a stale or
	 * not-yet-assigned future. Calls made while the detector is still running change nothing.
	 */
	public static synchronized void startServerDetector() {
		if (isDetectorStopped()) {
			if(currentBaseUrl != null) {
				DirectorySystemFactory.getJournalLogger().infoString("CDS falling back to 'INPROC' from 'REST'");
			}
			// Cleared on every restart, so callers stop using the old URL until a run finds a new
			// one.
			currentBaseUrl = null;
			// The first run starts with no delay; in clustered library mode nothing is scheduled,
			// and schFuture keeps its previous value.
			if (! getClusterProvider().isClustered() 
					|| ! ServerCommon.isLibraryMode()) {
				/*
				 * If detector was already stopped (completed-task), then its
				 * scheduled feature will reflect the same thing.
				 * Subsequent executions of a fixed-rate schedule are suppressed
				 * if one of its calls throws an exception.
				 */
				schFuture = schService.scheduleAtFixedRate(new OnlineServerDetector(), 
						0 /* no wait*/,
						DETECTOR_THREAD_INTERVAL,
						TimeUnit.SECONDS);
			}
		}
	}
}
