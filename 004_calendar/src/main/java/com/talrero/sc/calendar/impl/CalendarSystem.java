/*
 * In-process calendar service entry point. It hands out builders, evaluators and managers, and
 * owns the journal logger that each CalendarManager installs around its portal calls. The
 * constructor creates that logger. If a system property names a log4j configuration file, it
 * points the current log4j context at that file; a failure there is logged as a warning, not
 * thrown. A static initializer sets the ical4j loggers to WARN through setLoggerLevel before any
 * instance is built.
 */
package com.talrero.sc.calendar.impl;

import com.talrero.caf.common.StringTools;
import com.talrero.portal.PortalException;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.ICalendarBuilder;
import com.talrero.sc.calendar.ICalendarEvaluator;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.ICalendarSystem;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.Transport;
import com.talrero.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class CalendarSystem implements ICalendarSystem {

	private static final String SYSTEM_PROP_CDS_LOG_PROPERTIES_FILE = "com.talrero.cds.log4j.propertyfile";
	/**
	 * Created in the constructor and handed out by getJournalLogger to managers, which swap it in
	 * per call.
	 */
	private WmJournalLogger journalLogger;

	public CalendarSystem()
	{
		LoggerFactoryContext ctx = LoggerFactoryContext.getGlobalInstance();
		WmLoggerFactory factory = WmLoggerFactory.getInstance(ctx);
		this.journalLogger = factory.create("com.talrero.sc.calendar.CalendarResources", getClass().getClassLoader(), "CommonLib", "CAL");

		String customLogging = System.getProperty(SYSTEM_PROP_CDS_LOG_PROPERTIES_FILE);
		if (customLogging != null)
		{
			try
			{
				org.apache.logging.log4j.core.LoggerContext ctx2 = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext();
				ctx2.setConfigLocation(new File(customLogging).toURI());
			}
			catch (Exception e)
			{
				this.journalLogger.warn("002", String.format("Failed to initialize custom CDS logging, configuration: %s", customLogging), e);
			}
		}
	}

	static
	{
		setLoggerLevel("net.fortuna.ical4j", Level.WARN);
	}

	@Override
	public ICalendarBuilder getCalendarBuilder()
	{
		return new CalendarBuilder();
	}

	@Override
	public ICalendarEvaluator getCalendarEvaluator(final Date baseDate, final IWorkdayCalendar businessCalendar, final IWorkdayCalendar userCalendar)
	{
		return new CalendarEvaluator(baseDate, businessCalendar, userCalendar);
	}

	@Override
	public ICalendarEvaluator getCalendarEvaluator(final Date baseDate, final IWorkdayCalendar businessCalendar)
	{
		// Same as the three-argument form, but with no user calendar.
		return new CalendarEvaluator(baseDate, businessCalendar, null);
	}

	@Override
	public ICalendarManager getCalendarManager() throws CalendarException
	{
		try {
			// A null user makes the manager acquire its context with acquireContext(true) instead
			// of for a named user.
			return new CalendarManager(this, null);
		} catch (PortalException ex) {
			throw new CalendarException(ex);
		}
	}

	@Override
	public ICalendarManager getCalendarManager(final String userID) throws CalendarException
	{
		try {
			return new CalendarManager(this, userID);
		} catch (PortalException ex) {
			throw new CalendarException(ex);
		}
	}

	public WmJournalLogger getJournalLogger()
	{
		return this.journalLogger;
	}

	@Override
	public Transport getTransport()
	{
		return Transport.INPROC;
	}

	@Override
	public void checkPrerequisites() throws CalendarException
	{
		// The check passes when the library-mode property is unset or empty, or when the portal
		// system's state equals 3. Otherwise it fails with error 006.
		boolean isMwsLibraryIntialized = StringTools.isEmpty(System.getProperty("com.talrero.library.mode")) || (PortalSystem.getState() == 3);
		if (!isMwsLibraryIntialized)
			throw new CalendarException("006");
	}

	/**
	 * getLoggerConfig returns the nearest ancestor's config when there is no exact entry, so the
	 * name comparison shows whether a dedicated config exists. If none exists, one is created with
	 * no appenders of its own but marked additive, so its events reach the parent's appenders at
	 * the given level. If one exists, only its level changes.
	 */
	public static void setLoggerLevel(final String inLoggerName, final Level inLevel)
	{
		LoggerContext log4jCtx = (LoggerContext) LogManager.getContext(false);
		Configuration config = log4jCtx.getConfiguration();
		LoggerConfig logCfg = config.getLoggerConfig(inLoggerName);
		if (logCfg.getName().equals(inLoggerName) == false)
		{
			// no such logger yet -> create
			// use parent's appenders (additive !)
			AppenderRef[] refs = new AppenderRef[] {};
			logCfg = LoggerConfig.createLogger(false, inLevel, inLoggerName, "true", refs, null, config, null);
			config.addLogger(inLoggerName, logCfg);
			logCfg.start();
			logCfg.setAdditive(true);
		}
		else
		{
			// exists already -> update
			logCfg.setLevel(inLevel);
		}
		// Without this call, loggers already handed out keep their old configuration.
		log4jCtx.updateLoggers();
	}

	// -----------------------------------------------------------------------
	// Lifecycle methods
	// -----------------------------------------------------------------------

	/**
	 * Activates this service.
	 *
	 * @param config the configuration parameters
	 */
	protected void activate(final Map<String, Object> config)
	{
		if (journalLogger.isInfoEnabled())
		{
			journalLogger.info("002", "Activating service");
		}
	}

	/**
	 * Deactivates this service.
	 *
	 */
	protected void deactivate()
	{
		if (journalLogger.isInfoEnabled())
		{
			journalLogger.info("002", "Deactivating service");
		}
	}
}
