package com.talrero.sc.logging.log4j;

/**
 * Holds the event source id, source type and base logger name used for log events. A shared
 * default is filled from system properties.
 */
public class LoggerContext {

	// Property names
	public static final String SOURCE_ID_PROP_KEY = "webm.logger.source.id";
	public static final String SOURCE_TYPE_PROP_KEY = "webm.logger.source.type";
	public static final String BASE_LOGGER_PROP_KEY = "webm.logger.base.name";

	// Fallback values
	static final String SOURCE_ID_DEFAULT = "localhost:port";
	static final String SOURCE_TYPE_DEFAULT = "WEBMETHODS";
	static final String BASE_LOGGER_DEFAULT = "WEBMETHODS.DEFAULT";

	/**
	 * Static initializers run in textual order, so this field must be set before the refresh below
	 * runs.
	 */
	private static LoggerContext gDefaultContext = new LoggerContext();
	static {
		gDefaultContext.refreshFromProps();
	}

	private String sourceId;
	private String sourceTypeId;
	private String baseLoggerName;

	// ////////////////////////////////////////
	// Constructor and instance access methods
	// ////////////////////////////////////////

	private LoggerContext() {
		this(SOURCE_ID_DEFAULT, SOURCE_TYPE_DEFAULT, BASE_LOGGER_DEFAULT);
	}

	private LoggerContext(final String inSourceId, final String inSourceType, final String inLoggerName) {
		this.sourceId = inSourceId;
		this.sourceTypeId = inSourceType;
		this.baseLoggerName = inLoggerName;
	}

	/**
	 * Get the shared default instance set from system properties or defaulted.
	 *
	 * @return the shared default LoggerContext initialized from System
	 *          properties or defaulted.
	 */
	public final static LoggerContext getInstance() {
		// The instance is shared and mutable, so its setters affect every caller of this method.
		return gDefaultContext;
	}

	/**
	 * Create a new context instance set up with the given parameters.
	 *
	 * @param inId
	 *            The event source id for log events
	 * @param inType
	 *            The event source type for log events
	 * @param inLoggerName
	 *            The base-logger name for log events
	 * @return a new instance of LoggerContext set up with given params.
	 */
	public final static LoggerContext getInstance(final String inId, final String inType, final String inLoggerName) {
		// Returns a fresh, unshared instance that does not read system properties.
		return new LoggerContext(inId, inType, inLoggerName);
	}

	// ////////////////////////////////////////
	// Instance Methods
	// ////////////////////////////////////////

	/**
	 * @return the logger eventSourceId
	 */
	public final String getEventSourceId() {
		return this.sourceId;
	}

	/**
	 * @param inName
	 *            the logger eventSourceId
	 */
	public final void setEventSourceId(final String inName) {
		this.sourceId = inName;
	}

	/**
	 * @return the logger eventSourceType
	 */
	public final String getEventSourceType() {
		return this.sourceTypeId;
	}

	/**
	 * @param inType
	 *            the logger eventSourceType
	 */
	public final void setEventSourceType(final String inType) {
		this.sourceTypeId = inType;
	}

	/**
	 * @return the logger base-logger name
	 */
	public final String getBaseLoggerName() {
		return this.baseLoggerName;
	}

	/**
	 * @param inName
	 *            the logger base-logger name
	 */
	public final void setBaseLoggerName(final String inName) {
		this.baseLoggerName = inName;
	}

	/**
	 * Does a read of system properties and sets the context fields from them.
	 * If none are available, the defaults are used.
	 */
	public final void refreshFromProps() {
		// Properties are read at call time. An unset property restores its default, overwriting
		// any value set through the setters.
		setEventSourceId(System.getProperty(SOURCE_ID_PROP_KEY, SOURCE_ID_DEFAULT));
		setEventSourceType(System.getProperty(SOURCE_TYPE_PROP_KEY, SOURCE_TYPE_DEFAULT));
		setBaseLoggerName(System.getProperty(BASE_LOGGER_PROP_KEY, BASE_LOGGER_DEFAULT));
	}

}
