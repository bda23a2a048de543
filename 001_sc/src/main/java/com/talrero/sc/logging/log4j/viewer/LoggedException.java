package com.talrero.sc.logging.log4j.viewer;

/**
 * This class holds the information about an exception found in a log file: the logger,
 * component, subcomponent, time and logging level.
 *
 */
public class LoggedException {

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private data
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** The name associated with the logging */
	private String loggerName;

	/** The component ID, which is often an integer */
	private String componentId;

	/** the subcomponent ID, which is often an integer, but may have other text */
	private String subcomponentId;

	/** The time stamp. This is kept as a string because the actual format varies. */
	private String dateTimeStamp;

	/** The logging level at which the message is emitted */
	private String logLevel;

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Constructors
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Basic constructor
	 */
	public LoggedException() {
		// Every field starts as null; no timestamp is filled in, unlike LoggedRecord.
		this(null, null, null, null, null);
	}

	/*-------------------------------------------------------------------------------------------
	 * Basic constructor.
	 *
	 * @param inLoggerName Name of the logger instance that logged the message
	 * @param inComponentId Originating component
	 * @param inSubcomponentId Subcomponent (refines the component ID
	 * @param inTime The time the message was logged
	 * @param inLogLevel the level at which the event was logged
	 */
	public LoggedException(String inLoggerName,
						   String inComponentId,
						   String inSubcomponentId,
						   String inTime,
						   String inLogLevel) {
		// The setters are final, so calling them from the constructor cannot reach a subclass
		// override before that subclass is initialized. None of the setters checks its value, so
		// nulls are stored as given.
		setLoggerName(inLoggerName);
		setComponentId(inComponentId);
		setSubcomponentId(inSubcomponentId);
		setTime(inTime);
		setLogLevel(inLogLevel);
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Public methods
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Getter of loggerName data member.
	 *
	 * @return The name of the logger instance
	 */
	public final String getLoggerName() {
		// Each getter may return null, because nothing here requires a field to be set.
		return loggerName;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of loggerName data member.
	 *
	 * @param inName The name of the logger instance to report
	 */
	public final void setLoggerName(String inName) {
		loggerName = inName;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of component ID data member
	 *
	 * @return Component ID
	 */
	public final String getComponentId() {
		return componentId;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of component ID data member
	 *
	 * @param inId The component ID that originated the message
	 */
	public final void setComponentId(String inId) {
		componentId = inId;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of subcomponent ID data member
	 *
	 * @return Subcomponent ID
	 */
	public final String getSubcomponentId() {
		return subcomponentId;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of subcomponent ID data member
	 *
	 * @param inId The subcomponent ID that originated the message
	 */
	public final void setSubcomponentId(String inId) {
		subcomponentId = inId;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of time data member
	 *
	 * @return Time the message was logged
	 */
	public final String getTime() {
		// The time is kept as text exactly as read, unlike LoggedRecord's long milliseconds. No
		// parsing happens here, so any timestamp format survives and none is checked.
		return dateTimeStamp;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of time data member
	 *
	 * @param inTime The time the message was logged
	 */
	public final void setTime(String inTime) {
		// An empty or malformed time is stored as given, and no current-time default applies.
		dateTimeStamp = inTime;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of logLevel data member
	 *
	 * @return Logging level
	 */
	public final String getLogLevel() {
		return logLevel;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of logLevel data member
	 *
	 * @param inLevel The logging level that originated this message
	 */
	public final void setLogLevel(String inLevel) {
		logLevel = inLevel;
	}

}
