package com.talrero.sc.calendar;

import com.talrero.caf.common.StringTools;
import com.talrero.sc.calendar.impl.CalendarSystem;
import com.talrero.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;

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
 * Calendar System factory for OSGi and non-OSGi Java applications. The Transport (INPROC, UM, REST) selects the implementation of ICalendarSystem.
 * 
 * In OSGi environments, ICalendarSystem services are bound to this component, and the INPROC transport is used.
 * 
 * Otherwise, the implementations registered through ServiceLoader (META-INF/services/) are used, trying the transports listed in the
 * system property com.talrero.cds.remote.transport.protocols (by default INPROC, UM, and then REST).
 */

@Component(immediate = true)
public class CalendarSystemFactory {

    private static final String SYSTEM_PROP_REMOTE_TRANSPORT_PROTOCOLS = "com.talrero.cds.remote.transport.protocols";
    private static WmJournalLogger journalLogger;
    /*
     * Calendar systems keyed by their transport.
     */
    private static Map<Transport, ICalendarSystem> calendarSystemMap = new HashMap<Transport, ICalendarSystem>();

    static {

        // The logger is built once at class load and writes messages looked up in the
        // CalendarResources bundle.
        LoggerFactoryContext ctx = LoggerFactoryContext.getGlobalInstance();
        WmLoggerFactory factory = WmLoggerFactory.getInstance(ctx);
        journalLogger = factory.create("com.talrero.sc.calendar.CalendarResources", CalendarSystemFactory.class.getClassLoader(), "CommonLib", "CAL");
    }

    // called by the scr
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MULTIPLE)
    protected void bindCalendarSystem(ICalendarSystem service) {
        // The map is static and shared with ServiceLoader discovery. A later service with the same
        // transport replaces the earlier one.
        synchronized (CalendarSystemFactory.class) {
            calendarSystemMap.put(service.getTransport(), service);
        }
    }

    protected void unbindCalendarSystem(ICalendarSystem service) {
        // The entry is removed only if it still holds this exact service, so unbinding an already
        // replaced service keeps its successor.
        synchronized (CalendarSystemFactory.class) {
            ICalendarSystem ds = calendarSystemMap.get(service.getTransport());
            if (service.equals(ds)) {
                calendarSystemMap.remove(service.getTransport());
            }
        }
    }

    // called by the scr (immediate=true)
    @Activate
    protected void activate(Map<String, Object> config) {

    }

    @Deactivate
    protected void deactivate() {
        // Once the map is empty, the next getCalendarSystem call falls back to ServiceLoader
        // discovery.
        synchronized (CalendarSystemFactory.class) {
            calendarSystemMap.clear();
        }
    }

    /**
     * Will 1st check the global calendarSystemMap for the key (Transport.XX). If the map is empty, it will then use the ServiceLoader to instantiate the transport specific
     * implementation classes for ICalendarSystem.
     *
     * @param transport the requested transport
     * @return the calendar system for the transport, or null if none is available
     * @throws CalendarException if the prerequisites of the calendar system are not met
     */
    public static synchronized ICalendarSystem getCalendarSystem(final Transport transport) throws CalendarException {
        // Discovery runs only while the map is empty, so any bound or cached system suppresses it.
        if (calendarSystemMap.isEmpty()) {
            calendarSystemMap.clear();
            ServiceLoader<ICalendarSystem> load = ServiceLoader.load(ICalendarSystem.class);
            /**
             * Implementations that fail to load are skipped and a warning is logged.
             */
            Iterator<ICalendarSystem> iterator = load.iterator();
            while (iterator.hasNext()) {
                try {
                    // Provider instantiation errors are caught as Throwable, so one failing
                    // provider is logged rather than aborting the lookup.
                    ICalendarSystem next = iterator.next();

                    /**
                     * We are always taking the first implementation found for a transport
                     */
                    if (!calendarSystemMap.containsKey(next.getTransport())) {
                        calendarSystemMap.put(next.getTransport(), next);
                    }
                } catch (Throwable e) {
                    journalLogger.warn(Messages.ERROR_KEY, e);
                }
            }
        }
        ICalendarSystem cs = calendarSystemMap.get(transport);

        /**
         * For INPROC, the in-process CalendarSystem is created when none is registered, as long as the runtime property
         * "com.talrero.library.mode" is set
         */
        if (cs == null && Transport.INPROC.equals(transport) && System.getProperty("com.talrero.library.mode") != null) {
            // Cached so that later calls reuse this instance and skip discovery.
            cs = new CalendarSystem();
            calendarSystemMap.put(cs.getTransport(), cs);
        }
        if (cs != null) {
            // Prerequisites are checked on every lookup, including cached systems. A
            // CalendarException here reaches the caller.
            cs.checkPrerequisites();
        }
        return cs;
    }

    /**
     * The primary entry point for getting a CalendarSystem instance according to available CalendarSystem objects for OSGi or non-OSGi. When bundles are available, then the map should
     * be populated.
     * 
     * @return ICalendarSystem implementation object according to 1st available transport, or null if none is available
     * @throws CalendarException - if the prerequisites of the INPROC calendar system are not met
     */
    public static synchronized ICalendarSystem getCalendarSystem() throws CalendarException {

        // Library mode is tested first, so it takes precedence over the configuration directory
        // property.
        boolean isOsgi = false;

        if (System.getProperty("com.talrero.library.mode") != null) {

            // This is non-OSGi and it is a library usage (i.e. no envelope available)
            isOsgi = false;

        } else if (System.getProperty("com.softwareag.mws.configDir") != null) {
            // the MWS configuration directory indicates an OSGi environment
            isOsgi = true;
        }

        ICalendarSystem cs = null;

        if (!isOsgi) {

            // no "library" mode and no OSGi is the point where we need to decide upon "environment to use"
            String protocolsCsv = System.getProperty(SYSTEM_PROP_REMOTE_TRANSPORT_PROTOCOLS);
            // Default order: INPROC, then UM, then REST.
            if (protocolsCsv == null) {
                // this is the default value of the property - constructed in order how we shall try a protocol
                protocolsCsv = String.format("%s,%s,%s", Transport.INPROC.name(), Transport.UM.name(), Transport.REST.name());
            }

            List<String> protocolList = StringTools.getListFromCsv(protocolsCsv, false);
            for (String protocol : protocolList) {
                try {
                    // A name that is not exactly an enum constant makes valueOf throw
                    // IllegalArgumentException; that protocol is skipped.
                    cs = getCalendarSystem(Transport.valueOf(protocol));
                } catch (IllegalArgumentException e) {
                    journalLogger.warn(Messages.MESSAGE_KEY, e.getMessage());
                } catch (CalendarException e) {
                    // ok, we tried, it didn't work: go to next protocol
                    journalLogger.warn(Messages.MESSAGE_KEY, e.getMessage());
                    if (journalLogger.isDebugEnabled()) {
                        journalLogger.debug(Messages.ERROR_KEY, e);
                    }
                }
                if (cs != null) {
                    break;
                }
            }

            // INPROC is tried again outside the loop, and a CalendarException from it propagates
            // to the caller.
            if (cs == null) {
                // no protocol in the protocol list was usable
                cs = getCalendarSystem(Transport.INPROC);
            }

        } else {

            // In OSGi only INPROC is tried, and the protocols property is ignored.
            cs = getCalendarSystem(Transport.INPROC);
        }

        // After logging, null is returned to the caller.
        if (cs == null) {

            // no permitted usable protocol and INPROC does not provide any support ...
            journalLogger.error(Messages.NoTransportFound);
        } else {
            journalLogger.trace(Messages.TransportSelected, cs.getTransport());
        }

        return cs;
    }

}
