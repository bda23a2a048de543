/*
 * Registers the REST calendar transport as an OSGi ICalendarSystem component that activates
 * immediately. It hands out CalendarManager instances that reach the remote front end, along with
 * builders and evaluators. It also defines the system property names those managers read for the
 * URL, the SSL settings and the client login. checkPrerequisites reports a missing property as
 * CalendarException code 008, while activation and deactivation are left to the parent class.
 */
package com.talrero.sc.calendar.rest.impl;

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

@Component(
		service=ICalendarSystem.class,
		immediate=true
)
public class CalendarSystem extends com.talrero.sc.calendar.impl.CalendarSystem {
	
	public static final String SYSTEM_PROP_MWS_FRONTENDURL =
			"com.talrero.sc.mws.frontEndUrl";
	public static final String SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH =
			"com.talrero.sc.mws.ssl.keyStorePath";
	public static final String SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE =
			"com.talrero.sc.mws.ssl.keyStoreType";
	public static final String SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD =
			"com.talrero.sc.mws.ssl.keyStorePassword";
	public static final String SYSTEM_PROP_MWS_SSL_SUPPORTED_PROTOCOLS =
			"com.talrero.sc.mws.ssl.supportedProtocols";
	/**
	 * Protocols enabled when the supported-protocols property is absent or empty.
	 */
	public static final String[] DEFAULT_MWS_SSL_CLIENT_ENABLED_PROTOCOLS = {
			"TLSv1", "TLSv1.1", "TLSv1.2" };
	/**
	 * Optional comma-separated list; when it is unset, the socket factory's default suites apply.
	 */
	public static final String SYSTEM_PROP_MWS_SSL_SUPPORTED_CIPHER_SUITES =
			"com.talrero.sc.mws.ssl.supportedCipherSuites";
	public static final String SYSTEM_PROP_MWS_CLIENT_USERNAME=
			"com.talrero.sc.mws.clientUser";
	
	public static final String SYSTEM_PROP_MWS_CLIENT_PASSWORD=
			"com.talrero.sc.mws.clientPassword";
	

	@Override
	@Activate
	protected void activate(Map<String, Object> config) {
		super.activate(config);
	}

	@Override
	@Deactivate
	protected void deactivate() {
		super.deactivate();
	}

	public Transport getTransport() {
		return Transport.REST;
	}
	
	public ICalendarManager getCalendarManager() throws CalendarException {
		return getCalendarManager(null);
	}
	
	/**
	 * Each call builds a new manager, which connects lazily on its first command; a null userID
	 * makes it impersonate sysadmin.
	 */
	public ICalendarManager getCalendarManager(String userID) throws CalendarException {
		return new CalendarManager(userID, this.getJournalLogger());
	}

	public ICalendarBuilder getCalendarBuilder() {
		return new CalendarBuilder();
	}
	
	/**
	 * Same as the three-argument form with a null user-days calendar.
	 */
	public ICalendarEvaluator getCalendarEvaluator(Date baseDate, IWorkdayCalendar businessDaysCalendar) {
		return new CalendarEvaluator(baseDate, businessDaysCalendar, null);
	}
	
	public ICalendarEvaluator getCalendarEvaluator(Date baseDate, IWorkdayCalendar businessDaysCalendar, IWorkdayCalendar userDaysCalendar) {
		return new CalendarEvaluator(baseDate, businessDaysCalendar, userDaysCalendar);
	}

	/**
	 * Checks only that the properties are present and non-empty. The password is decrypted, and
	 * the keystore opened, only when a manager connects.
	 */
	public void checkPrerequisites() throws CalendarException {
		String property;
		
		// Make sure the following are defined to use the REST transport
		// 	- com.talrero.sc.mws.frontEndUrl
		//  -  if https:// is used, then:
		//  	- com.talrero.sc.mws.ssl.keyStorePath
		//  	- com.talrero.sc.mws.ssl.keyStoreType
		//  	- com.talrero.sc.mws.ssl.keyStorePassword
		
		property = System.getProperty(SYSTEM_PROP_MWS_FRONTENDURL);
		if (property == null || property.isEmpty()) {
			throw new CalendarException("008", new Object[] 
					{ SYSTEM_PROP_MWS_FRONTENDURL });
		}
		if (property.startsWith("https://")) {
			property = System.getProperty(SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH);
			if (property == null || property.isEmpty()) {
				throw new CalendarException("008", 
						new Object[] {SYSTEM_PROP_MWS_SSL_KEYSTORE_PATH});
			}
			property = System.getProperty(SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE);
			if (property == null || property.isEmpty()) {
				throw new CalendarException("008", new Object[] 
						{ SYSTEM_PROP_MWS_SSL_KEYSTORE_TYPE });
			}
			property = System.getProperty(SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD);
			if (property == null || property.isEmpty()) {
				throw new CalendarException("008", new Object[] 
						{ SYSTEM_PROP_MWS_SSL_KEYSTORE_PASSWORD });
			}
		}
	}
	
}
