package com.talrero.sc.logging.log4j2.logger;

/**
 * Provides context information for the Log Manager about logger instances. Also,
 * allows global Log Manager-wide settings to be changed at runtime.
 */
public class LoggerFactoryContext
{

	//**************************************************
	// Public Constants
	//**************************************************

	// Miscellaneous constants
	/** Key for JVM property specifying the event source ID */
	public static final String SOURCE_ID_PROP_KEY = "webm.logger.source.id";

	/** Key for JVM property specifying the event source type */
	public static final String SOURCE_TYPE_PROP_KEY = "webm.logger.source.type";

	/** Key for JVM property specifying the base logger name */
	public static final String BASE_LOGGER_PROP_KEY = "webm.logger.base.name";

	/** Key for JVM property specifying if event string includes key */
	public static final String EVENT_KEY_PROP_KEY = "com.talrero.sc.logging.eventIncludesKey";

	/** Key for JVM property specifying the log directory */
	public static final String LOG_DIRECTORY_PROP_KEY = "webm.log.diretory";

	/** Default event source ID */
	public static final String SOURCE_ID_DEFAULT = "localhost:port";
	
	/** Default event source type */
	public static final String SOURCE_TYPE_DEFAULT = "WEBMETHODS";

	/** Default base logger name */
	public static final String BASE_LOGGER_DEFAULT = "WEBMETHODS.DEFAULT";

	/** Default logger event flag specifying whether or not a message key is generated as part of the message */
	public static final boolean EVENT_FLAG_DEFAULT = false;
	
	/** Default log directory path */
	static final String LOG_DIRECTORY_DEFAULT = "./logs";


	//**************************************************
	// Member Variables
	//**************************************************

	/** Default context to use for all new factory context instances */
	private static LoggerFactoryContext gDefaultContext;

	/**
	 * The constructors always assign these three, from the arguments or from the global context.
	 */
	private String sourceId;
	private String sourceType;
	private String loggerBaseName;

	/**
	 * Determines whether or not the <code>toString</code> method on the <code>WmLogEvent</code>
	 * object also returns the message key associated with the event.
	 */
	private boolean eventToStringIncludesMsgKey;

	/** Directory in which this implementation will create log files/output */
	private String logDir;

	// Logger name suffixes appended to the base logger name
	private static final String STARTUP = ".startup";
	private static final String SHUTDOWN = ".shutdown";
	private static final String ADMIN = ".admin";
	private static final String SECURITY = ".security";
	private static final String PERFORMANCE = ".performance";
	private static final String RESOURCE = ".resourceusage";
	private static final String MONITORING = ".monitoring";
	private static final String COMM = ".comm";
	/**
	 * HTTP, FTP, MAIL and MESSAGING spell out the COMM prefix themselves. Changing COMM alone does
	 * not move them.
	 */
	private static final String HTTP = ".comm.http";
	private static final String FTP = ".comm.ftp";
	private static final String MAIL = ".comm.mail";
	private static final String MESSAGING = ".comm.messaging";
	private static final String PERSISTENCE = ".persistence";
	private static final String TRANSACTION = ".transaction";
	private static final String CONFIGURATION = ".configuration";


	//**************************************************
	// Static Initializer
	//**************************************************

	static
	{
		// Initialize the global default context
		gDefaultContext = new LoggerFactoryContext();
		// The no-arg constructor ran while gDefaultContext was still null. It works only because
		// it passes three non-null defaults, so the fallback branches that read gDefaultContext
		// are never reached. This call then replaces those defaults with any JVM property values.
		gDefaultContext.refreshFromProps();
	}


	//**************************************************
	// Construction
	//**************************************************

	/**
	 * Create a logger factory context with default event source.
	 */
	private LoggerFactoryContext()
	{
		// These must stay non-null. From the static initializer gDefaultContext is still null, and
		// a null here would throw NullPointerException in the three-argument constructor.
		this(SOURCE_ID_DEFAULT, SOURCE_TYPE_DEFAULT, BASE_LOGGER_DEFAULT);
	}


	/**
	 * Create a logger factory context with specified event source.
	 *
	 * @param inSourceId Event source name.
	 * @param inSourceType Event source type.
	 * @param inLoggerName Log source name.
	 */
	private LoggerFactoryContext(final String inSourceId, final String inSourceType, final String inLoggerName)
	{
		// A null argument copies the global context's value at construction time; later changes to
		// the global context do not reach this instance. The log directory and the message-key
		// flag are not set here, so they stay null and false.
		String tempVal;

		// Set passed values (or use those from global context if null)
		tempVal = (inSourceId == null) ? gDefaultContext.getEventSourceId() : inSourceId;
		this.setEventSourceId(tempVal);

		tempVal = (inSourceType == null) ? gDefaultContext.getEventSourceType() : inSourceType;
		this.setEventSourceType(tempVal);

		tempVal = (inLoggerName == null) ? gDefaultContext.getBaseLoggerName() : inLoggerName;
		this.setBaseLoggerName(tempVal);
	}


	/**
	 * Create a logger factory context with specified event source and logging directory.
	 *
	 * @param inSourceId The source ID
	 * @param inSourceType The source type
	 * @param inLoggerName The base logger name
	 * @param inLogDirName The directory for log output
	 */
	private LoggerFactoryContext(final String inSourceId, final String inSourceType, final String inLoggerName, final String inLogDirName)
	{
		// The directory is taken as given. A null argument leaves it null, with no fallback to the
		// global context or to LOG_DIRECTORY_DEFAULT.
		this(inSourceId, inSourceType, inLoggerName);

		// Set log directory
		this.setLogDirectoryName(inLogDirName);
	}


	//**************************************************
	// Utility methods
	//**************************************************

	/**
	 * Returns the global logging context. <strong>Caution:</strong> Changing any values in the returned
	 * <code>LoggerFactoryContext</code> may cause issues.
	 *
	 * @return The global logging context.
	 */
	public static final LoggerFactoryContext getGlobalInstance()
	{
		// This is the shared, mutable instance. Setters called on it change the fallback values
		// for every later construction with null arguments.
		return gDefaultContext;
	}


	/**
	 * Returns a new logging context for the provided logger. The event source ID and type of this context are empty.
	 *
	 * @param inLoggerName The name of the new logger.
	 *
	 * @return A new logging context.
	 */
	public static final LoggerFactoryContext getInstance(final String inLoggerName)
	{
		// Empty strings are not null, so the source ID and type stay empty instead of taking the
		// global values. Only a null logger name falls back to the global base name.
		return new LoggerFactoryContext("", "", inLoggerName);
	}


	/**
	 * <p>
	 * Returns a new logging context for the provided logger and event source.
	 * </p>
	 *
	 * @param inId The event source ID.
	 * @param inType The event source type.
	 * @param inLoggerName The name of the new logger.
	 *
	 * @return A new logging context.
	 */
	public static final LoggerFactoryContext getInstance(final String inId, final String inType, final String inLoggerName)
	{
		// Each null argument takes the matching global value; the log directory stays null.
		return new LoggerFactoryContext(inId, inType, inLoggerName);
	}


	/**
	 * Returns a new logging context for the provided logger, event source and log output directory.
	 *
	 * @param inId The event source ID.
	 * @param inType The event source type.
	 * @param inLoggerName The name of the new logger.
	 * @param inLogDirName The directory for log output.
	 *
	 * @return A new logging context.
	 */
	public static final LoggerFactoryContext getInstance(final String inId, final String inType, final String inLoggerName,
		final String inLogDirName)
	{
		return new LoggerFactoryContext(inId, inType, inLoggerName, inLogDirName);
	}


	/**
	 * Returns the name of the source that produced the event.
	 * 
	 * @return The source id
	 */
	public final String getEventSourceId()
	{
		return this.sourceId;
	}


	/**
	 * Sets the event source ID that produced the log event.
	 * 
	 * @param inName The source id
	 */
	public final void setEventSourceId(final String inName)
	{
		this.sourceId = inName;
	}


	/**
	 * Returns the type of source that produced the event.
	 * 
	 * @return The source type
	 */
	public final String getEventSourceType()
	{
		return this.sourceType;
	}


	/**
	 * Sets the event source type that produced the event.
	 * 
	 * @param inType The source type
	 */
	public final void setEventSourceType(final String inType)
	{
		this.sourceType = inType;
	}


	/**
	 * Returns the name used by the WmLoggerFactory as the root name when constructing loggers.
	 * 
	 * @return The base logger name.
	 */
	public final String getBaseLoggerName()
	{
		return this.loggerBaseName;
	}


	/**
	 * Sets the root name to use when the <code>WmLoggerFactory</code> constructs loggers.
	 * 
	 * @param inName The new base logger name.
	 */
	public final void setBaseLoggerName(final String inName)
	{
		this.loggerBaseName = inName;
	}


	/**
	 * Returns whether or not the message key is included when the toString method on a log event for 
	 * this logger factory is used.
	 * 
	 * @return <code>true</code> if the message key is included when <code>toString()</code> is called on an event.
	 */
	public final boolean getEventToStringIncludesMessageKey()
	{
		return this.eventToStringIncludesMsgKey;
	}


	/**
	 * Sets the flag used to determine whether or not the message key is included when <code>toString()</code> is 
	 * called on an event.
	 * 
	 * @param inFlag The new guard flag
	 */
	public final void setEventToStringIncludesMessageKey(boolean inFlag)
	{
		this.eventToStringIncludesMsgKey = inFlag;
	}


	/**
	 * Returns the name of the log directory.
	 * 
	 * @return Returns the log directory for this context.
	 */
	public final String getLogDirectoryName()
	{
		return this.logDir;
	}


	/**
	 * Sets the directory for all log files generated by this log implementation.
	 * 
	 * @param inLogDirName New logging directory
	 */
	public final void setLogDirectoryName(final String inLogDirName)
	{
		this.logDir = inLogDirName;
	}


	/**
	 * Configure this factory instance based on system properties.  Values for this object are
	 * constrained as follows:
	 *
	 * <ul>
	 * <li><code>SOURCE_ID_PROP_KEY</code> - Defaults to <code>SOURCE_ID_DEFAULT</code>.
	 * <li><code>SOURCE_TYPE_PROP_KEY</code> - Defaults to <code>SOURCE_TYPE_DEFAULT</code>.
	 * <li><code>BASE_LOGGER_PROP_KEY</code> - Defaults to <code>BASE_LOGGER_DEFAULT</code>.
	 * <li><code>EVENT_KEY_PROP_KEY</code> - Defaults to <code>false</code>.
	 * <li><code>LOG_DIRECTORY_PROP_KEY</code> - Defaults to <code>LOG_DIRECTORY_DEFAULT</code>.
	 * </ul>
	 *
	 * <p> <strong>Note:</strong> This method is <em>not</em> invoked during construction unless the instance is the
	 * global context.  Invoke this method after construction as necessary.
	 */
	public final void refreshFromProps()
	{
		// An unset property resets its field to the default, discarding any value set earlier
		// through the setters.
		this.setEventSourceId(System.getProperty(SOURCE_ID_PROP_KEY, SOURCE_ID_DEFAULT));
		this.setEventSourceType(System.getProperty(SOURCE_TYPE_PROP_KEY, SOURCE_TYPE_DEFAULT));
		this.setBaseLoggerName(System.getProperty(BASE_LOGGER_PROP_KEY, BASE_LOGGER_DEFAULT));

		// Boolean.getBoolean gives true only when the property exists and equals "true", ignoring
		// case. Any other value, or an unset property, gives false, which matches
		// EVENT_FLAG_DEFAULT.
		this.setEventToStringIncludesMessageKey((Boolean.getBoolean(EVENT_KEY_PROP_KEY)));

		// The path is stored as a plain string, and a relative default such as "./logs" is not
		// resolved here.
		this.setLogDirectoryName(System.getProperty(LOG_DIRECTORY_PROP_KEY, LOG_DIRECTORY_DEFAULT));
	}


	/**
	 * Returns the full logger name for a startup logger which is determined by the
	 * factory's base logger name plus <code>.startup</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to application startup.
	 */
	public String startupLoggerName()
	{
		// With the default base name this yields "WEBMETHODS.DEFAULT.startup". A null base name
		// gives "null.startup" through string concatenation.
		return this.getBaseLoggerName() + STARTUP;
	}


	/**
	 * Returns the full logger name for a shutdown logger which is determined by the
	 * factory's base logger name plus <code>.shutdown</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to application shutdown.
	 */
	public String shutdownLoggerName()
	{
		return this.getBaseLoggerName() + SHUTDOWN;
	}


	/**
	 * Returns the full logger name for an administration logger which is determined by the
	 * factory's base logger name plus <code>.admin</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to administration.
	 */
	public String administrationLoggerName()
	{
		return this.getBaseLoggerName() + ADMIN;
	}


	/**
	 * Returns the full logger name for a security logger which is determined by the
	 * factory's base logger name plus <code>.security</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to security.
	 */
	public String securityLoggerName()
	{
		return this.getBaseLoggerName() + SECURITY;
	}


	/**
	 * Returns the full logger name for a performance logger which is determined by the
	 * factory's base logger name plus <code>.performance</code>.
	 *
	 * @return The name of the logger responsible for performance messages.
	 */
	public String performanceLoggerName()
	{
		return this.getBaseLoggerName() + PERFORMANCE;
	}


	/**
	 * Returns the full logger name for a resource usage logger which is determined by the
	 * factory's base logger name plus <code>.resourceusage</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to resource usage.
	 */
	public String resourceUsageLoggerName()
	{
		return this.getBaseLoggerName() + RESOURCE;
	}


	/**
	 * Returns the full logger name for a monitoring logger which is determined by the
	 * factory's base logger name plus <code>.monitoring</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to monitoring.
	 */
	public String monitoringLoggerName()
	{
		return this.getBaseLoggerName() + MONITORING;
	}


	/**
	 * Returns the full logger name for a communication logger which is determined by the
	 * factory's base logger name plus <code>.comm</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to communication.
	 */
	public String communicationLoggerName()
	{
		return this.getBaseLoggerName() + COMM;
	}


	/**
	 * Returns the full logger name for an HTTP logger which is determined by the
	 * factory's base logger name plus <code>.comm.http</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to the HTTP protocol.
	 */
	public String httpLoggerName()
	{
		// ".comm.http" extends ".comm", so this logger is a child of communicationLoggerName() in
		// log4j's dot-separated hierarchy. It inherits that logger's settings unless it is
		// configured itself.
		return this.getBaseLoggerName() + HTTP;
	}


	/**
	 * Returns the full logger name for an FTP logger which is determined by the
	 * factory's base logger name plus <code>.comm.ftp</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to the FTP protocol.
	 */
	public String ftpLoggerName()
	{
		return this.getBaseLoggerName() + FTP;
	}


	/**
	 * Returns the full logger name for a mail logger which is determined by the
	 * factory's base logger name plus <code>.comm.mail</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to mail.
	 */
	public String mailLoggerName()
	{
		return this.getBaseLoggerName() + MAIL;
	}


	/**
	 * Returns the full logger name for a messaging logger which is determined by the
	 * factory's base logger name plus <code>.comm.messaging</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to messaging protocol.
	 */
	public String messagingLoggerName()
	{
		return this.getBaseLoggerName() + MESSAGING;
	}


	/**
	 * Returns the full logger name for a persistence logger which is determined by the
	 * factory's base logger name plus <code>.persistence</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to persistence.
	 */
	public String persistenceLoggerName()
	{
		return this.getBaseLoggerName() + PERSISTENCE;
	}


	/**
	 * Returns the full logger name for a transaction logger which is determined by the
	 * factory's base logger name plus <code>.transaction</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to transactions.
	 */
	public String transactionLoggerName()
	{
		return this.getBaseLoggerName() + TRANSACTION;
	}


	/**
	 * Returns the full logger name for a configuration logger which is determined by the
	 * factory's base logger name plus <code>.configuration</code>.
	 *
	 * @return The name of the logger responsible for messages pertaining to configuration.
	 */
	public String configurationLoggerName()
	{
		return this.getBaseLoggerName() + CONFIGURATION;
	}

}
