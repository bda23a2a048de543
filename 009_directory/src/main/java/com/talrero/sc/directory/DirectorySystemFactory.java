package com.talrero.sc.directory;

import com.talrero.caf.common.StringTools;
import com.talrero.portal.system.PortalSystem;
import com.talrero.portal.system.cluster.IClusterProvider;
import com.talrero.portal.system.cluster.IServer;
import com.talrero.sc.directory.impl.DirectorySystem;
import com.talrero.sc.directory.logging.CDSLoggingHelper;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Created immediately by OSGi. Bound services go into a static map that the static lookups below
 * also read.
 */
@Component(immediate = true)
public class DirectorySystemFactory
{
	private static final String SYSTEM_PROP_REMOTE_TRANSPORT_PROTOCOLS = "com.talrero.cds.remote.transport.protocols";

	// Registered directory systems (IDirectorySystem), keyed by their transport.
	private static Map<Transport, IDirectorySystem> directorySystemMap = new HashMap<>();
	
	private static WmJournalLogger journalLogger;

	static
	{
		journalLogger = CDSLoggingHelper.getJournallogger();
	}

	@Reference(policy = ReferencePolicy.DYNAMIC,
		cardinality = ReferenceCardinality.MULTIPLE)
	protected void bindDirectorySystem(IDirectorySystem service)
	{
		// Keeps one system per transport; a later binding for the same transport replaces the
		// earlier one.
		synchronized (DirectorySystemFactory.class)
		{
			directorySystemMap.put(service.getTransport(), service);
		}
	}

	protected void unbindDirectorySystem(IDirectorySystem service)
	{
		// Removes the entry only if it still maps to this service. Unbinding a system that was
		// already replaced therefore keeps its replacement.
		synchronized (DirectorySystemFactory.class)
		{
			IDirectorySystem ds = directorySystemMap.get(service.getTransport());
			if (service.equals(ds))
			{
				directorySystemMap.remove(service.getTransport());
			}
		}
	}

	@Activate
	protected void activate(Map<String, Object> config)
	{
	}

	@Deactivate
	protected void deactivate()
	{
		// Once the map is cleared, the next lookup refills it through ServiceLoader.
		synchronized (DirectorySystemFactory.class)
		{
			directorySystemMap.clear();
		}
	}

	public synchronized static IDirectorySystem getDirectorySystem(Transport transport) throws DirectoryException 
	{
		// ServiceLoader is used only when the map is completely empty, for example when no OSGi
		// bindings exist.
		if (directorySystemMap.isEmpty())
		{
			initDirSystemMap();
		}
	    IDirectorySystem ds = directorySystemMap.get(transport);

	    // In library mode no OSGi service is available, so create the in-process directory system directly.
	    if (ds == null && Transport.INPROC.equals(transport) &&
	    	System.getProperty("com.talrero.library.mode") != null)
	    {
			ds = new DirectorySystem();
			// The entry is keyed by the new system's own transport.
			directorySystemMap.put(ds.getTransport(), ds);
	    }
	    
	    // Validate required resources are available. If any are not, it is not a valid IDirectorySystem.
	    if (ds != null)
	    	ds.checkPrerequisites();
	    
	    // Returns null when no system exists for the transport.
	    return ds;
	}

	/**
	 * @return the journalLogger
	 */
	public static WmJournalLogger getJournalLogger()
	{
		return journalLogger;
	}
	
	/**
	 * Here the first provider for a transport wins, whereas bindDirectorySystem keeps the last. A
	 * provider that fails to load is logged and skipped.
	 */
	private static void initDirSystemMap()
    {
        ServiceLoader<IDirectorySystem> load = ServiceLoader.load(IDirectorySystem.class);
        
        Iterator<IDirectorySystem> iterator = load.iterator();
        while (iterator.hasNext())
        {
            try
            {
                IDirectorySystem next = iterator.next();
                if (!directorySystemMap.containsKey(next.getTransport()))
                {
                    directorySystemMap.put(next.getTransport(), next);
                }
            }
            catch (Throwable e)
            {
                journalLogger.warn("001", e);
            }
            
        }
    }
	
	private static boolean isSingleMwsCluster()
	{
		IClusterProvider cp = (IClusterProvider) PortalSystem.getComponentProvider(IClusterProvider.class);
		// True only when the server is not clustered and the first listed server is of type MWS.
		return (!cp.isClustered() && cp.getServers().size() > 0
				&& cp.getServers().get(0).getType() == IServer.ServerType.MWS);
	}
	
	/**
	 * The order is INPROC under OSGi, then REST for a single MWS server, otherwise the configured
	 * protocol list. A null result is logged as an error and still returned.
	 */
	public static synchronized IDirectorySystem getDirectorySystem() throws DirectoryException
	{
		IDirectorySystem ds = null;
		
		if (isOsgi())
		{
			// If running in OSGi, then use the directory system local to this SP.
			ds = getDirectorySystem(Transport.INPROC);
		}
		else if (isSingleMwsCluster())
		{
			// A single, non-clustered MWS server: use REST.
			ds = getDirectorySystem(Transport.REST);
		}
		else
		{
			// Try list of protocols to find first available.
			ds = selectFirstAvailable(ds, getProtocolList());
		}
		
		if (ds == null)
			journalLogger.error("012");
		else
			journalLogger.trace("011", ds.getTransport());
		
		return ds;
	}


	/**
	 * will return first available transport for the list of transport in
	 * transportList
	 *
	 * @param ds -
	 *            IDirectorySystem
	 * @param transportList -
	 *            list of available transport protocols
	 * @return IDirectorySystem - with transport protocol
	 */
	private static IDirectorySystem selectFirstAvailable(IDirectorySystem ds, List<Transport> transportList)
	{
		// A DirectoryException for one transport is logged and the next is tried. The final INPROC
		// fallback is not caught, so its exception reaches the caller.
		for (Transport transport : transportList)
		{
			try
			{
				ds = getDirectorySystem(transport);
			}
			catch (DirectoryException e)
			{
				journalLogger.warn("002", e.getMessage());
				if (journalLogger.isDebugEnabled())
					journalLogger.debug("001", e);
			}
			if (ds != null)
				break;
		}

		// Fall back to this service if not found elsewhere.
		if (ds == null)
			ds = getDirectorySystem(Transport.INPROC);
		return ds;
	}

	/**
	 * Get list of transport protocols.  Returns default (d) list {INPROC,UM,REST} if property 'com.talrero.cds.remote.transport.protocols' is not set.
	 * @return protocols in order specified in the property
	 */
	private static List<Transport> getProtocolList()
	{
		// For example, "UM,REST" tries UM, then REST, then the INPROC fallback. Names must match
		// the Transport constants exactly, because valueOf is case-sensitive.
		String protocolsCsv = System.getProperty(SYSTEM_PROP_REMOTE_TRANSPORT_PROTOCOLS);
		if (protocolsCsv == null)
			// Default preferred protocol order
			protocolsCsv = String.format("%s,%s,%s", Transport.INPROC.name(), Transport.UM.name(), Transport.REST.name());
		List<Transport> protocolList = new ArrayList<Transport>();

		for (String protocolName : StringTools.getListFromCsv(protocolsCsv, false))
		{
			try
			{
				// An unknown name is logged and skipped. If every name is invalid, the list is
				// empty and only INPROC is tried.
				protocolList.add(Transport.valueOf(protocolName));
			}
			catch (Exception e)
			{
				journalLogger.error("012", e);
			}
		}
		return protocolList;
	}

	// Indicator of the MWS OSGi configuration.
	private static boolean isOsgi()
	{
		// Library mode always wins: with that property set this returns false, even when a config
		// directory is present.
		if (System.getProperty("com.talrero.library.mode") != null)
			return false;
		
		return System.getProperty("com.softwareag.mws.configDir") != null;
	}
}
