/*
 * OSGi component for the UM transport that serves calendar managers, builders and evaluators, and
 * declares the system property keys the UM code reads. Each getCalendarManager call builds a new
 * CalendarManager with its own connection and conversation state. checkPrerequisites requires the
 * cluster ID and JNDI provider URL properties.
 */
package com.talrero.sc.calendar.um.impl;

import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.ICalendarBuilder;
import com.talrero.sc.calendar.ICalendarEvaluator;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.ICalendarSystem;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.Transport;
import com.talrero.sc.calendar.impl.CalendarEvaluator;
import com.talrero.sc.calendar.remote.impl.CalendarBuilder;

import java.util.Date;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * OSGi service implementation of {@link ICalendarSystem}. Singleton object. It provides {@link ICalendarManager},
 * {@link ICalendarBuilder}, and a factory for {@link ICalendarEvaluator} implementation objects.
 */
@Component(service = ICalendarSystem.class, immediate = true)
public class CalendarSystem extends com.talrero.sc.calendar.impl.CalendarSystem {

    /**
     * Every key starts with "com.talrero.sc.mws." (19 characters), which
     * CalendarManager.toEnvKey strips to form JNDI environment keys. A new key passed through
     * toEnvKey must keep this prefix.
     */
    public static final String SYSTEM_PROP_MWS_CLUSTERID = "com.talrero.sc.mws.clusterId"; //$NON-NLS-N$
    public static final String SYSTEM_PROP_MWS_JNDIPROVIDERURL = "com.talrero.sc.mws.jndiProviderUrl"; //$NON-NLS-N$
    public static final String SYSTEM_PROP_UM_PRINCIPAL = "com.talrero.sc.mws.um.principal"; //$NON-NLS-N$
    /**
     * Encrypted value; getInitialContext decrypts it and supplies a built-in encrypted default
     * when the property is absent.
     */
    public static final String SYSTEM_PROP_UM_PASSWORD = "com.talrero.sc.mws.um.password"; //$NON-NLS-N$
    /**
     * Whole seconds; CalendarManager parses the value as an int, uses 15 when it is absent and
     * converts it to milliseconds.
     */
    public static final String SYSTEM_PROP_UM_REMOTE_COMMAND_TIMEOUT = "com.talrero.sc.mws.um.remote.command.timeout"; //$NON-NLS-N$
    /**
     * Defaults to TLS when absent; it is always put into the JNDI environment.
     */
    public static final String SYSTEM_PROP_UM_SSLPROTOCOL = "com.talrero.sc.mws.nirvana.ssl.protocol"; //$NON-NLS-N$
    /**
     * Comma-separated list, split by CalendarManager.getCipherSuite without trimming.
     */
    public static final String SYSTEM_PROP_UM_CIPHERSUITE = "com.talrero.sc.mws.nirvana.ssl.ciphersuite"; //$NON-NLS-N$
    public static final String SYSTEM_PROP_UM_KEYSTORECERT = "com.talrero.sc.mws.nirvana.ssl.keystore.cert"; //$NON-NLS-N$
    /**
     * Encrypted like the keystore password; it is decrypted before it goes into the JNDI
     * environment.
     */
    public static final String SYSTEM_PROP_UM_CAKEYSTOREPASSWD = "com.talrero.sc.mws.nirvana.ssl.truststore.pass"; //$NON-NLS-N$
    public static final String SYSTEM_PROP_UM_CAKEYSTORE = "com.talrero.sc.mws.nirvana.ssl.truststore.path"; //$NON-NLS-N$
    public static final String SYSTEM_PROP_UM_CKEYSTOREPASSWD = "com.talrero.sc.mws.nirvana.ssl.keystore.pass"; //$NON-NLS-N$
    public static final String SYSTEM_PROP_UM_CKEYSTORE = "com.talrero.sc.mws.nirvana.ssl.keystore.path"; //$NON-NLS-N$

    /**
     * Lifecycle is handled entirely by the superclass; immediate = true activates the component as
     * soon as it is resolved.
     */
    @Activate
    @Override
    protected void activate(Map<String, Object> config) {
	super.activate(config);
    }

    @Deactivate
    @Override
    protected void deactivate() {
	super.deactivate();
    }

    public Transport getTransport() {
	return Transport.UM;
    }

    /**
     * Uses the fixed user ID "dir.admin.user".
     */
    public ICalendarManager getCalendarManager() throws CalendarException {
	return getCalendarManager("dir.admin.user");
    }

    /**
     * A new manager is created for each call, so connections and conversation state are never
     * shared between managers from this method.
     */
    public ICalendarManager getCalendarManager(String userID) throws CalendarException {
	return new CalendarManager(userID, this.getJournalLogger());

    }

    public ICalendarBuilder getCalendarBuilder() {
	return new CalendarBuilder();
    }

    /**
     * Passes null for the user calendar, so only the business calendar is given.
     */
    public ICalendarEvaluator getCalendarEvaluator(Date baseDate, IWorkdayCalendar businessCalendar) {
	return new CalendarEvaluator(baseDate, businessCalendar, null);
    }

    public ICalendarEvaluator getCalendarEvaluator(Date baseDate, IWorkdayCalendar businessCalendar,
	    IWorkdayCalendar userCalendar) {
	return new com.talrero.sc.calendar.impl.CalendarEvaluator(baseDate, businessCalendar, userCalendar);
    }

    /**
     * Checks only the cluster ID and the JNDI provider URL; a missing or empty value throws key
     * "008" with the property name.
     */
    public void checkPrerequisites() throws CalendarException {
	// required system properties
	String val = System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_CLUSTERID);
	if (val == null || val.isEmpty()) {
	    throw new CalendarException("008", new Object[] { CalendarSystem.SYSTEM_PROP_MWS_CLUSTERID }); //$NON-NLS-N$
	}

	val = System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_JNDIPROVIDERURL);
	if (val == null || val.isEmpty()) {
	    throw new CalendarException("008", new Object[] { CalendarSystem.SYSTEM_PROP_MWS_JNDIPROVIDERURL }); //$NON-NLS-N$
	}
    }
}
