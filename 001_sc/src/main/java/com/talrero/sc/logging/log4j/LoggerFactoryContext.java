package com.talrero.sc.logging.log4j;

import com.talrero.sc.logging.log4j.api.bridge.JavaUtilLoggingBridge;

import java.util.HashMap;
import java.util.Map;

public class LoggerFactoryContext {

	/**
	 * Log4j properties
	 * 
	 */
	public static final String SOURCE_ID_PROP_KEY = "webm.logger.source.id";
	public static final String SOURCE_TYPE_PROP_KEY = "webm.logger.source.type";
	public static final String BASE_LOGGER_PROP_KEY = "webm.logger.base.name";
	public static final String TIMESTAMP_FORMAT_PROP_KEY = "webm.logger.timestamp.format";
	public static final String EVENT_KEY_PROP_KEY = "com.talrero.sc.logging.eventIncludesKey";
	public static final String LOG_DIRECTORY_PROP_KEY = "webm.log.diretory";	

	/**
	 * Defaults for log4j properties
	 * 
	 */
	static final String SOURCE_ID_DEFAULT = "localhost:port";
	static final String SOURCE_TYPE_DEFAULT = "WEBMETHODS";
	static final String BASE_LOGGER_DEFAULT = "WEBMETHODS.DEFAULT";
	static final String TIMESTAMP_FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss.S zzz";
	// for padded millis
	static final String PADDED_TIMESTAMP_FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss.SSS zzz";
	static final boolean EVENT_FLAG_DEFAULT = false;
	static final String LOG_DIRECTORY_DEFAULT = "./logs";

	/**
	 * Built by the no-argument constructor, which passes non-null defaults. The constructor
	 * therefore never reads gDefaultContext, which is still null at that point.
	 */
	private static LoggerFactoryContext gDefaultContext =
		new LoggerFactoryContext();

	private String sourceId;
	private String sourceType;
	private String loggerBaseName;
	private String timestampFormat;
	private boolean eventToStringIncludesMsgKey;
	private Map<String, String> optionalProps = new HashMap<String, String>();
	private String logDir;

	static {
		// Runs after the field initializer above, so system properties replace the built-in
		// defaults. Keep this block below that field.
		gDefaultContext.refreshFromProps();
	}

	/**
	 * Uses only the built-in defaults and never falls back to the global instance.
	 */
	private LoggerFactoryContext() {
		this(SOURCE_ID_DEFAULT, SOURCE_TYPE_DEFAULT, BASE_LOGGER_DEFAULT);
	}

	/**
	 * Null arguments are copied from the global instance. The timestamp format is always the
	 * built-in default, not the global's. The log directory stays null and the message-key flag
	 * stays false.
	 */
	private LoggerFactoryContext(
		String inSourceId,
		String inSourceType,
		String inLoggerName) {

        String tempVal = (inSourceId == null) ? gDefaultContext.getEventSourceId() : inSourceId;
		setEventSourceId(tempVal);

		tempVal = (inSourceType == null) ? gDefaultContext.getEventSourceType() : inSourceType;
		setEventSourceType(tempVal);

		tempVal = (inLoggerName == null) ? gDefaultContext.getBaseLoggerName() : inLoggerName;
		setBaseLoggerName(tempVal);
		
		setTimestampFormat(TIMESTAMP_FORMAT_DEFAULT);
	}
	
	private LoggerFactoryContext(
		String inSourceId,
		String inSourceType,
		String inLoggerName,
		String inLogDirName) {

		// The timestamp format is already set by the delegated constructor, so only the log
		// directory is new here. A null directory is stored as given.
		this(inSourceId, inSourceType, inLoggerName);
		setLogDirectoryName(inLogDirName);
		setTimestampFormat(TIMESTAMP_FORMAT_DEFAULT);
	}	

	/**
	 * Use this to override the defaults for source type, source id, and
	 * logger base names from the given context.
	 * 
	 * NOTE: If null is passed in for the context, the global instance is
	 * refreshed from the system properties and this instance is left unset.
	 * 
	 * @param inCtx the context to copy the values from
	 */
	LoggerFactoryContext(LoggerContext inCtx) {
		// All fields stay null here, and the optional properties stay empty.
		if (inCtx == null) {
			gDefaultContext.refreshFromProps();
			return;
		}
		// Only these three values are copied. The timestamp format and log directory stay null.
		setEventSourceType(inCtx.getEventSourceType());
		setEventSourceId(inCtx.getEventSourceId());
		setBaseLoggerName(inCtx.getBaseLoggerName());
	}

	/**
	 * The global instance
	 * @return the global, default instance
	 */
	public static final LoggerFactoryContext getGlobalInstance() {
		// One shared instance: changes made through it are seen by every caller that uses the
		// global context.
		return gDefaultContext;
	}

	/**
	 * Gets the global, default instance.
	 * 
	 * @return the global, default instance
	 * 
	 * @see #getGlobalInstance()
	 */
	public static final LoggerFactoryContext getInstance() {
		return gDefaultContext;
	}

	/**
	 * 
	 * <p>Gets a new instance with user specified values.
	 * </p>
	 * <p>
	 * NOTE: A <code>null</code> id, type, or name is taken from the
	 * global instance.
	 * </p>
	 * 
	 * @param inId The event source id provided by the caller.
	 * @param inType The event source type provided by the caller.
	 * @param inLoggerName The base name for loggers.
	 * @return a new instance
	 */
	public static final LoggerFactoryContext getInstance(
		String inId,
		String inType,
		String inLoggerName) {
		return new LoggerFactoryContext(inId, inType, inLoggerName);
	}
	
	/**
	 * 
	 * <p>Gets a new instance with user specified values.
	 * </p>
	 * <p>
	 * NOTE: A <code>null</code> id, type, or name is taken from the
	 * global instance.
	 * </p>
	 * 
	 * @param inId The event source id provided by the caller.
	 * @param inType The event source type provided by the caller.
	 * @param inLoggerName The base name for loggers.
	 * @param inLogDirName The log directory name.
	 * @return a new instance
	 */
	public static final LoggerFactoryContext getInstance(
		String inId,
		String inType,
		String inLoggerName,
		String inLogDirName) {

		return new LoggerFactoryContext(inId, inType, inLoggerName, inLogDirName);
	}	

	/**
	 * @return the eventSourceId
	 */
	public final String getEventSourceId() {
		return sourceId;
	}

	/**
	 * @param inName the logger source id to set
	 */
	public final void setEventSourceId(String inName) {
		sourceId = inName;
	}

	/**
	 * @return the eventSourceType
	 */
	public final String getEventSourceType() {
		return sourceType;
	}

	/**
	 * @param inType the eventSourceType to set
	 */
	public final void setEventSourceType(String inType) {
		sourceType = inType;
	}

	/**
	 * @return the loggerBaseName
	 */
	public final String getBaseLoggerName() {
		return loggerBaseName;
	}
	
	/**
	 * @param inName the loggerBaseName to set
	 */
	public final void setBaseLoggerName(String inName) {
		loggerBaseName = inName;
		delegateToJulBridge(inName);
	}

	/**
	 * Called on every base-name change, including during construction and refreshFromProps.
	 */
	private final void delegateToJulBridge(String inName) {
		JavaUtilLoggingBridge extBridge = 
			WmLogManager.getDefault().getExternalLoggingBridge();
		// only pass the name on when no external bridge is installed
		if (extBridge == null) {
			WmLogManager.getDefault().getJulBridge().setBaseLoggerName(inName);
		}
	}
	
	/**
	 * @return the timestampFormat
	 */
	public final String getTimestampFormat() {
		return timestampFormat;
	}

	/**
	 * @param inTimestamp the timestampFormat to set
	 */
	public final void setTimestampFormat(String inTimestamp) {
		timestampFormat = inTimestamp;		
	}

	/**
	 * @return the eventToStringIncludesMsgKey
	 */
	public final boolean getEventToStringIncludesMessageKey() {
		return eventToStringIncludesMsgKey;
	}

	/**
	 * @param inFlag the eventToStringIncludesMsgKey to set
	 */
	public final void setEventToStringIncludesMessageKey(boolean inFlag) {
		eventToStringIncludesMsgKey = inFlag;
	}
	
	
	/**
	 * @return the logDirectoryName
	 */
	public final String getLogDirectoryName() {
		return logDir;
	}

	/**
	 * @param inLogDirName the logDirectoryName to set
	 */
	public final void setLogDirectoryName(String inLogDirName) {
		logDir = inLogDirName;
	}

	public final String getOptionalProperty(String inKey) {
		return optionalProps.get(inKey);
	}

	public final String[] getOptionalPropertyKeys() {
		// Returns a new array, so later property changes do not alter it. It is empty when no
		// properties are set.
		return optionalProps.keySet().toArray(new String[optionalProps.size()]);
	}
	
	public final Map<String, String> getOptionalProperties() {
		// Returns the backing map itself, so edits made through it change this context.
		return optionalProps;
	}

	/**
	 * Sets an optional property; a <code>null</code> value removes it.
	 * 
	 * @param inKey
	 * @param inValue
	 */
	public final void setOptionalProperty(String inKey, String inValue) {
		// A null value means removal. Any non-null value, including an empty string, is stored.
		if (inValue == null) {
			if (optionalProps.containsKey(inKey)) {
				optionalProps.remove(inKey);
			}
		} else {
			optionalProps.put(inKey, inValue);
		}
	}

	/**
	 * Reloads the values from the system properties, using the defaults
	 * where they are not set.
	 */
	public final void refreshFromProps() {
		setEventSourceId(System.getProperty(SOURCE_ID_PROP_KEY, SOURCE_ID_DEFAULT));
		setEventSourceType(System.getProperty(SOURCE_TYPE_PROP_KEY, SOURCE_TYPE_DEFAULT));
		// The setter also pushes the name to the JUL bridge, so a refresh re-propagates it.
		setBaseLoggerName(System.getProperty(BASE_LOGGER_PROP_KEY, BASE_LOGGER_DEFAULT));
		setTimestampFormat(System.getProperty(TIMESTAMP_FORMAT_PROP_KEY, TIMESTAMP_FORMAT_DEFAULT));
		// Boolean.getBoolean yields true only when the property equals "true", ignoring case. An
		// absent or other value gives false, matching EVENT_FLAG_DEFAULT.
		setEventToStringIncludesMessageKey(Boolean.getBoolean(EVENT_KEY_PROP_KEY));
		setLogDirectoryName(System.getProperty(LOG_DIRECTORY_PROP_KEY,LOG_DIRECTORY_DEFAULT));
	}
}
