package com.talrero.sc.logging.log4j2.logger;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;
import com.talrero.sc.logging.log4j2.message.JournalLogMessageFactory;
import com.talrero.sc.logging.log4j2.message.MessageFactoryContext;
import com.talrero.sc.logging.log4j2.util.Log4j2ConfigurationTools;

import java.text.MessageFormat;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.message.Message;

/**
 * <p>Provides extended logging functionality that comes with the new standardized webMethods journal logging 
 * approach. Namely, a myriad of convenience methods and the ability to define message key-value pairs for 
 * generating the webMethods-standard log message mapping.</p>
 */
public class WmJournalLogger {
	// Base log levels, easier to use than the .info, .warn, et al statements (i.e. for when they're chained behind a method)
	public static final Level	OFF	 = Level.OFF;
	/**
	 * Aliases of Log4j's own Level instances, so isEnabled and the log calls behave the same
	 * whichever name the caller passes.
	 */
	public static final Level	ALL	 = Level.ALL;
	public static final Level	TRACE = Level.TRACE;
	public static final Level	DEBUG = Level.DEBUG;
	public static final Level	INFO  = Level.INFO;
	public static final Level	WARN  = Level.WARN;
	public static final Level	ERROR = Level.ERROR;
	public static final Level	FATAL = Level.FATAL;
	/** Blank string */
	final static String		EMPTY_STR = "";
	final static String		DOT_STR	= ".";
	
	/**
	 * Kept for the getters below; the message factory is built from this same object.
	 */
	private MessageFactoryContext	_factoryCtx;
	/** The factory context also contains the 'default logger name', which we use to look up the corresponding
	 *  Log4j Logger 
	 */
	private String					_loggerName;
	/** In certain circumstances, some log messages need to also go to other loggers */
	private String[]				_altLoggerNames;
	/**
	 * Creates every message and supplies the Log4j logger that internalLog writes to first.
	 */
	private JournalLogMessageFactory		_messageFactory;
	
	
	/** CTOR with message factory context alone */
	protected WmJournalLogger(MessageFactoryContext inFactoryCtx) {
		// A null name array means no additional loggers; the delegated constructor turns it into
		// an empty array.
		this(inFactoryCtx, null);
	}// end CTOR()
	
	/** CTOR with message factory context and any additional logger names désirés */
	protected WmJournalLogger(MessageFactoryContext inFactoryCtx, String[] inAddlLoggerNames) {
		_factoryCtx	 = inFactoryCtx;
		// One factory per wrapper, built from the same context object that getFactoryContext
		// returns.
		_messageFactory = new JournalLogMessageFactory(inFactoryCtx);
		// Must come after the factory is created, because the logger name is taken from the
		// factory rather than from the context directly.
		_loggerName	 = _messageFactory.getLoggerName();
		// Always stores a fresh array, and never null: null or empty input becomes an empty array.
		// internalLog reads its length without a null check, so this must stay non-null.
		_altLoggerNames = copyLoggerNameArray(inAddlLoggerNames);
	}// end CTOR()
	
	/**
	 * Return the actual Log4j logger instance represented by this convenience wrapper.
	 * @return {@code org.apache.logging.log4j.Logger}
	 */
	public Logger getLog4jLogger() {
		// Resolved by name through LogManager on each call. Level queries and setLevel act on this
		// name.
		return (LogManager.getLogger(_loggerName));
	}// end getLog4jLogger()
	
	/** Return the name of the Log4j logger instance represented by this convenience wrapper */
	public String getLoggerName() { return (_loggerName); }
	
	/**
	 * Return names of Log4j loggers that also get the log messages logged through this wrapper (if any).
	 * @return {@code String[]} Name of alternate loggers, or an empty array if none configured
	 */
	public String[] getAdditionalLoggerNames() {
		// The null branch is never taken after construction, because the constructor always stores
		// a non-null array. The stored array itself is returned, so writing into it changes which
		// loggers internalLog reaches.
		return ((_altLoggerNames == null) ? new String[0] : _altLoggerNames);
	}// end getAdditionalLoggerNames()
	
	/** Return the configured component ID for this logger */
	public String getComponentId() {
		String returnVal = _factoryCtx.getComponentId();
		// A missing component ID is returned as an empty string, never null.
		return ((returnVal == null) ? EMPTY_STR : returnVal);
	}// end getComponentId()
	
	/** Return the configured sub-component ID for this logger */
	public String getSubcomponentId() {
		String returnVal = _factoryCtx.getSubcomponentId();
		// A missing sub-component ID is returned as an empty string, never null.
		return ((returnVal == null) ? EMPTY_STR : returnVal);
	}// end getSubcomponentId()
	
	/** Return the name of the {@code ResourceBundle} associated with this journal logger */
	public String getBundleName() { return (_factoryCtx.getResourceBundleName()); }
	
	/** Return the {@code ClassLoader} associated with this journal logger's resources */
	public ClassLoader getResourceClassLoader() { return (_factoryCtx.getResourceLoader()); }
	
	/**
	 * Return the {@code MessageFactoryContext} associated with this journal logger. This is the
	 * context for the bundle name, component ID, and subcomponent ID, as well as the resource 
	 * ClassLoader.   
	 */
	public MessageFactoryContext getFactoryContext() { return (_factoryCtx); }
	
	/** Return the log level currently configured in Log4j for this journal logger */
	public Level getLevel() { return (this.getLog4jLogger().getLevel()); }
	
	/**
	 * <p>Set the log level for the Log4j logger associated with this journal logger.</p>
	 * <p><strong>Note:</strong> this updates <em>and persists</em> that change into Log4j's instance 
	 * of the configuration file.</p> 
	 * @param inLvl	New log level
	 */
	public void setLevel(Level inLvl) {
		// Only the main logger name is changed; the additional loggers keep whatever levels they
		// already have.
		LoggerContext log4j2Ctx = Log4j2ConfigurationTools.getLoggerContext(false);
		// The level is applied by name, so every wrapper built with the same logger name sees the
		// change.
		Log4j2ConfigurationTools.setLoggerLevel(getLoggerName(), inLvl, true, log4j2Ctx);
	}// end setLevel()
	
	/** Convenience method for detecting whether the 'INFO' log level is set */
	public boolean isInfoEnabled() { return (this.isEnabledFor(INFO)); }
	/** Convenience method for detecting whether the 'DEBUG' log level is set */
	public boolean isDebugEnabled() { return (this.isEnabledFor(DEBUG)); }
	/** Convenience method for detecting whether the 'TRACE' log level is set */
	public boolean isTraceEnabled() { return (this.isEnabledFor(TRACE)); }
	
	/**
	 * <p>Return boolean indicating whether the provided log level is currently active on this 
	 * logger, for example to guard a debug log statement e.g.</p>
	 * 
	 * <pre>   if(oLogger.isEnabledFor(WmJournalLogger.DEBUG))
	 *      oLogger.debug(...);</pre> 
	 *      
	 * @param inLvl	Log level to check for.
	 * @return {@literal true} if the Log4j Logger associated with this logger is active at the 
	 * 	specified log level. 
	 */
	public boolean isEnabledFor(Level inLvl) {
		// Only the main logger is consulted. A level enabled on an additional logger alone still
		// reads as disabled here.
		return (this.getLog4jLogger().isEnabled(inLvl));
	}// end isEnabledFor()
	
	
	/* ----------------------------------------------------------------------- /
	 *   L O G 
	 * 
	 * These methods specify a log level, but without any message-level metadata
	 */
	/** Log statement lacking a message-level context and not flagged as a plain String */
	public final void log(Level inLevel, String inKey) {
		this.log(inLevel, inKey, (Object[])null, (Throwable)null, (LogMessageContext)null);
	}// end log()
	
	/** Log statement lacking a message-level context and not flagged as a plain String */
	public final void log(Level inLevel, String inKey, Throwable inExcept) {
		this.log(inLevel, inKey, (Object[])null, inExcept);
	}// end log()
	
	/** Log statement with a single message parameter, but lacking a message-level context and not flagged as a plain String */
	public final void log(Level inLevel, String inKey, Object inParam) {
		this.log(inLevel, inKey, inParam, (Throwable)null, (LogMessageContext)null);
	}// end log()
	
	/** Log statement with a single message parameter, but lacking a message-level context and not flagged as a plain String */
	public final void log(Level inLevel, String inKey, Object inParam, Throwable inExcept) {
		this.log(inLevel, inKey, inParam, inExcept, (LogMessageContext)null);
	}// end log()
	
	/** Log statement lacking a message-level context and not flagged as a plain String */
	public final void log(Level inLevel, String inKey, Object[] inParams) {
		// false: inKey is treated as a resource bundle key, not as literal text.
		this.log(inLevel, inKey, inParams, null, null, false);
	}// end log()
	
	/** Log statement lacking a message-level context and not flagged as a plain String */
	public final void log(Level inLevel, String inKey, Object[] inParams, Throwable inExcept) {
		// Same as above, with a throwable passed through unchanged to every logger.
		this.log(inLevel, inKey, inParams, inExcept, null, false);
	}// end log()
	
	
	/* ----------------------------------------------------------------------- /
	 *   F A T A L
	 */
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void fatal(String inKey) {
		// FATAL, ERROR, WARN and INFO are not guarded here. The message is always built, and
		// Log4j's level check happens at the log call inside internalLog.
		this.log(FATAL, inKey);
	}// end fatal()
	
	/**
	 * <p>Log statement with a "fatal" log level and the 'message as is' argument enclosed. 
	 * This can be used to ensure the specified message key text does not get 'rigged up' to 
	 * a similarly named message that is in a <code>ResourceBundle</code>.</p>  
	 * <p>The passed argument is used as is to the full extent possible.</p>
	 * @param inMessage	The message string to use as is
	 */
	public final void fatalString(String inMessage) {
		// true marks inMessage as literal text, so it is never matched to a resource bundle
		// message with the same spelling as the key.
		this.log(FATAL, inMessage, null, null, null, true);
	}// end fatalString()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void fatal(String inKey, Throwable inExcept) {
		this.log(FATAL, inKey, inExcept);
	}// end fatal()
	
	/** Log statement with a single message parameter, but without a message-level context and not flagged as a plain String */
	public final void fatal(String inKey, Object inParam) {
		this.log(FATAL, inKey, inParam);
	}// end fatal()
	
	/** Log statement with a single message parameter, but without a message-level context and not flagged as a plain String */
	public final void fatal(String inKey, Object inParam, Throwable inExcept) {
		this.log(FATAL, inKey, inParam, inExcept);
	}// end fatal()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void fatal(String inKey, Object[] inParams) {
		this.log(FATAL, inKey, inParams);
	}// end fatal()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void fatal(String inKey, Object[] inParams, Throwable inExcept) {
		this.log(FATAL, inKey, inParams, inExcept);
	}// end fatal()
	
	
	
	/* ----------------------------------------------------------------------- /
	 *   E R R O R  
	 */
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void error(String inKey) {
		this.log(ERROR, inKey);
	}// end error()
	
	/**
	 * <p>Log statement with an "error" log level and the 'message as is' argument enclosed. 
	 * This can be used to ensure the specified message key text does not get 'rigged up' to 
	 * a similarly named message that is in a <code>ResourceBundle</code>.</p>  
	 * <p>The passed argument is used as is to the full extent possible.</p>
	 * @param inMessage	The message string to use as is
	 */
	public final void errorString(String inMessage) {
		// Same literal-text flag as fatalString.
		this.log(ERROR, inMessage, null, null, null, true);
	}// end errorString()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void error(String inKey, Throwable inExcept) {
		this.log(ERROR, inKey, inExcept);
	}// end error()
	
	/** Log statement with a single message parameter, but without a message-level context and not flagged as a plain String */
	public final void error(String inKey, Object inParam) {
		this.log(ERROR, inKey, inParam);
	}// end error()
	
	/** Log statement with a single message parameter, but without a message-level context and not flagged as a plain String */
	public final void error(String inKey, Object inParam, Throwable inExcept) {
		this.log(ERROR, inKey, inParam, inExcept);
	}// end error()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void error(String inKey, Object[] inParams) {
		this.log(ERROR, inKey, inParams);
	}// end error()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void error(String inKey, Object[] inParams, Throwable inExcept) {
		this.log(ERROR, inKey, inParams, inExcept);
	}// end error()
	
	
	/* ----------------------------------------------------------------------- /
	 *   W A R N  
	 */
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void warn(String inKey) {
		this.log(WARN, inKey);
	}// end warn()
	
	/**
	 * <p>Log statement with a 'warning' log level and the 'message as is' argument enclosed. 
	 * This can be used to ensure the specified message key text does not get 'rigged up' to 
	 * a similarly named message that is in a <code>ResourceBundle</code>.</p>  
	 * <p>The passed argument is used as is to the full extent possible.</p>
	 * @param inMessage	The message string to use as is
	 */
	public final void warnString(String inMessage) {
		// Same literal-text flag as fatalString.
		this.log(WARN, inMessage, null, null, null, true);
	}// end warnString()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void warn(String inKey, Throwable inExcept) {
		this.log(WARN, inKey, inExcept);
	}// end warn()
	
	/** Log statement with a single message parameter, but without a message-level context and not flagged as a plain String */
	public final void warn(String inKey, Object inParam) {
		this.log(WARN, inKey, inParam);
	}// end warn()
	
	/** Log statement with a single message parameter, but without a message-level context and not flagged as a plain String */
	public final void warn(String inKey, Object inParam, Throwable inExcept) {
		this.log(WARN, inKey, inParam, inExcept);
	}// end warn()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void warn(String inKey, Object[] inParams) {
		this.log(WARN, inKey, inParams);
	}// end warn()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void warn(String inKey, Object[] inParams, Throwable inExcept) {
		this.log(WARN, inKey, inParams, inExcept);
	}// end warn()
	
	
	/* ----------------------------------------------------------------------- /
	 *   I N F O   
	 */
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void info(String inKey) {
		this.log(INFO, inKey);
	}// end info()
	
	/**
	 * <p>Log statement with an "information" log level and the 'message as is' argument enclosed. 
	 * This can be used to ensure the specified message key text does not get 'rigged up' to 
	 * a similarly named message that is in a <code>ResourceBundle</code>.</p>  
	 * <p>The passed argument is used as is to the full extent possible.</p>
	 * @param inMessage	The message string to use as is
	 */
	public final void infoString(String inMessage) {
		// Same literal-text flag as fatalString.
		this.log(INFO, inMessage, null, null, null, true);
	}// end infoString()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void info(String inKey, Throwable inExcept) {
		this.log(INFO, inKey, inExcept);
	}// end info()
	
	/** Log statement with a single message parameter, but without a message-level context and not flagged as a plain String */
	public final void info(String inKey, Object inParam) {
		this.log(INFO, inKey, inParam);
	}// end info()
	
	/** Log statement with a single message parameter, but without a message-level context and not flagged as a plain String */
	public final void info(String inKey, Object inParam, Throwable inExcept) {
		this.log(INFO, inKey, inParam, inExcept);
	}// end info()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void info(String inKey, Object[] inParams) {
		this.log(INFO, inKey, inParams);
	}// end info()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void info(String inKey, Object[] inParams, Throwable inExcept) {
		this.log(INFO, inKey, inParams, inExcept);
	}// end info()
	
	
	/* ----------------------------------------------------------------------- /
	 *   D E B U G   
	 */
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void debug(String inKey) {
		// The guard asks only the main logger. While DEBUG is off there, additional loggers get no
		// DEBUG messages even if their own level would accept them. When disabled, the message is
		// also never built.
		if(isDebugEnabled()) this.log(DEBUG, inKey);
	}// end debug()
	
	/**
	 * <p>Log statement with a 'debug' log level and the 'message as is' argument enclosed. 
	 * This can be used to ensure the specified message key text does not get 'rigged up' to 
	 * a similarly named message that is in a <code>ResourceBundle</code>.</p>  
	 * <p>The passed argument is used as is to the full extent possible.</p>
	 * @param inMessage	The message string to use as is
	 */
	public final void debugString(String inMessage) {
		// Checked before the call, so the literal message is not built or passed on while DEBUG is
		// off on the main logger.
		if(isDebugEnabled()) this.log(DEBUG, inMessage, null, null, null, true);
	}// end debugString()
	
	/**
	 * <p>Log statement with a 'debug' log level and the specified message supplier, if the
	 * DEBUG log level is active. The message supplier's {@code get()} method result will be 
	 * used as the "message as is" as with the {@code debugString()} method.</p>
	 * @param inSupplier Supplier of the message string to use as is 
	 */
	public final void debug(Supplier<String> inSupplier) {
		// get() runs only when DEBUG is enabled, so expensive message text is never built
		// otherwise. A null supplier fails only while DEBUG is on. The result is logged as literal
		// text and never matched to a resource bundle key.
		if(isDebugEnabled()) this.log(DEBUG, inSupplier.get(), null, null, null, true);
	}// end debug()
	
	/**
	 * <p>Log statement with a 'debug' log level and the 'message as is' argument enclosed,
	 * where message parameters are defined in curly braces (0-indexed, as with
	 * {@code MessageFormat}). As an example for the only defined parameter:
	 * <blockquote>
	 * var oMessage = "Example {0}";
	 * var oParams = new Object[]{"message"};
	 * myState.getLogger().debugFormat(oMessage, oParams);
	 * --> "Example message"</blockquote></p>
	 * <p><strong>Important</strong> please note one side effect of this style of logging, in
	 * that the specified parameters will be converted to their string representation. There 
	 *  is also some resource overhead involved with this method as opposed to other methods
	 * such as {@code debugString()}, due to message formatting and surrounding aspects.</p>
	 * 
	 * @param inMessage		The message string to use as-is, with parameters defined as 
	 * 		{@code {n}} elements
	 * @param inParams	Array of corresponding parameters.
	 */
	public final void debugFormat(String inMessage, Object[] inParams) {
		// Use a MessageFormat
		debug(()-> MessageFormat.format(inMessage, inParams));
	}// end debugFormat()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void debug(String inKey, Throwable inExcept) {
		if(isDebugEnabled()) this.log(DEBUG, inKey, inExcept);
	}// end debug()
	
	/** Log statement with a single message parameter and no throwable, but without a message-level context and not flagged as a plain String */
	public final void debug(String inKey, Object inParam) {
		if(isDebugEnabled()) this.log(DEBUG, inKey, inParam);
	}// end debug()
	
	/** Log statement with a single message parameter and throwable, but without a message-level context and not flagged as a plain String */
	public final void debug(String inKey, Object inParam, Throwable inExcept) {
		if(isDebugEnabled()) this.log(DEBUG, inKey, inParam, inExcept);
	}// end debug()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void debug(String inKey, Object[] inParams) {
		if(isDebugEnabled()) this.log(DEBUG, inKey, inParams);
	}// end debug()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void debug(String inKey, Object[] inParams, Throwable inExcept) {
		if(isDebugEnabled()) this.log(DEBUG, inKey, inParams, inExcept);
	}// end debug()
	
	
	/* ----------------------------------------------------------------------- /
	 *   T R A C E   
	 */
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void trace(String inKey) {
		// Same rule as the DEBUG guard: only the main logger's TRACE setting decides, for
		// additional loggers as well.
		if(isTraceEnabled()) this.log(TRACE, inKey);
	}// end trace()
	
	/**
	 * <p>Log statement with a 'trace' log level and the 'message as is' argument enclosed. 
	 * This can be used to ensure the specified message key text does not get 'rigged up' to 
	 * a similarly named message that is in a <code>ResourceBundle</code>.</p>  
	 * <p>The passed argument is used as is to the full extent possible.</p>
	 * @param inMessage	The message string to use as is
	 */
	public final void traceString(String inMessage) {
		// The casts only make the null argument types explicit; like the other ...String methods,
		// this reaches the six-argument overload.
		if(isTraceEnabled()) this.log(TRACE, inMessage, (Object[])null, (Throwable)null, (LogMessageContext)null, true);
	}// end traceString()
	
	/**
	 * <p>Log statement with a 'trace' log level and the specified message supplier, if the
	 * TRACE log level is active. The message supplier's {@code get()} method result will be 
	 * used as the "message as is" as with the {@code traceString()} method.</p>
	 * @param inSupplier Supplier of the message string to use as is 
	 */
	public final void trace(Supplier<String> inSupplier) {
		// Same as the DEBUG supplier variant: the supplier runs only when TRACE is enabled on the
		// main logger, and its result is literal text.
		if(isTraceEnabled()) this.log(TRACE, inSupplier.get(), null, null, null, true);
	}// end trace()
	
	/**
	 * <p>Log statement with a 'trace' log level and the 'message as is' argument enclosed,
	 * where message parameters are defined in curly braces (0-indexed, as with
	 * {@code MessageFormat}). As an example for the only defined parameter:
	 * <blockquote>
	 * var oMessage = "Example {0}";
	 * var oParams = new Object[]{"message"};
	 * myState.getLogger().traceFormat(oMessage, oParams);
	 * --> "Example message"</blockquote></p>
	 * <p><strong>Important</strong> please note one side effect of this style of logging, in
	 * that the specified parameters will be converted to their string representation. There 
	 *  is also some resource overhead involved with this method as opposed to other methods
	 * such as {@code traceString()}, due to message formatting and surrounding aspects.</p>
	 * 
	 * @param inMessage		The message string to use as-is, with parameters defined as 
	 * 		{@code {n}} elements
	 * @param inParams	Array of corresponding parameters.
	 */
	public final void traceFormat(String inMessage, Object[] inParams) {
		// Use a MessageFormat
		trace(() -> MessageFormat.format(inMessage, inParams));
	}// end traceFormat()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void trace(String inKey, Throwable inExcept) {
		if(isTraceEnabled()) this.log(TRACE, inKey, inExcept);
	}// end trace()
	
	/** Log statement with a single message parameter and no throwable, but without a message-level context and not flagged as a plain String */
	public final void trace(String inKey, Object inParam) {
		if(isTraceEnabled()) this.log(TRACE, inKey, inParam);
	}// end trace()
	
	/** Log statement with a single message parameter and throwable, but without a message-level context and not flagged as a plain String */
	public final void trace(String inKey, Object inParam, Throwable inExcept) {
		if(isTraceEnabled()) this.log(TRACE, inKey, inParam, inExcept);
	}// end trace()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void trace(String inKey, Object[] inParams) {
		if(isTraceEnabled()) this.log(TRACE, inKey, inParams);
	}// end trace()
	
	/** Log statement without a message-level context and not flagged as a plain String */
	public final void trace(String inKey, Object[] inParams, Throwable inExcept) {
		if(isTraceEnabled()) this.log(TRACE, inKey, inParams, inExcept);
	}// end trace()
	
	
	/* ----------------------------------------------------------------------- /
	 *   L O G   -   M E S S A G E   C O N T E X T
	 * 
	 * These methods specify a message-level context for the log message metadata
	 */
	public final void log(Level inLevel, String inKey, LogMessageContext inCtx) {
		log(inLevel, inKey, (Object[])null, (Throwable)null, inCtx);
	}// end log()
	
	public final void log(Level inLevel, String inKey, Throwable inExcept, LogMessageContext inCtx) {
		log(inLevel, inKey, (Object[])null, inExcept, inCtx);
	}// end log()
	
	public final void log(Level inLevel, String inKey, Object inParam, LogMessageContext inCtx) {
		log(inLevel, inKey, inParam, (Throwable)null, inCtx);
	}// end log()
	
	public final void log(Level inLevel, String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) {
		// A single parameter is always wrapped in a one-element array. For example, passing a null
		// inParam reaches the factory as an array of length 1 holding null, not as a null array.
		internalLog(inLevel, inKey, new Object[]{inParam}, inExcept, inCtx, false);
	}// end log()
	
	public final void log(Level inLevel, String inKey, Object[] inParams, LogMessageContext inCtx) {
		// Context variant with a parameter array; here the key is always treated as a bundle key.
		log(inLevel, inKey, inParams, null, inCtx, false);
	}// end log()
	
	/**
	 * <p>The most detailed set of log statement overloads, with message keys, parameter 
	 * arrays, a Throwable that may be present, and a message context object containing 
	 * log message properties as well.</p>
	 * 
	 * @param inLevel	Logging level
	 * @param inKey	A valid message key or other <code>String</code> value.
	 * @param inParams	Array of values to be used as parameters in the log message, populating 
	 * 		the corresponding values in the resource bundle message
	 * @param inExcept	A Throwable instance, ordinarily the exception encountered in the code
	 * @param inCtx		Message context object that may contain optional log message properties
	 * @param inKeyFlag	Boolean flag that must be set if the specified key value is a plain 
	 * 		message, and must not be matched to a message in a resource bundle.
	 */
	public final void log(Level inLevel, String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx, boolean inKeyFlag) {
		// Every logging overload ends in internalLog. inKeyFlag is false unless a ...String,
		// supplier or logString variant sets it to true.
		internalLog(inLevel, inKey, inParams, inExcept, inCtx, inKeyFlag);
	}// end log()
	
	/**
	 * <p>Log statement without a message-level context, as a raw message.</p>
	 * @param inLevel	Logging level
	 * @param inMessage	Message that is logged as is.
	 */
	public final void logString(Level inLevel, String inMessage) {
		// true: inMessage is logged as literal text without a bundle lookup.
		log(inLevel, inMessage, (Object[])null, (Throwable)null, (LogMessageContext)null, true);
	}// end logString()
	
	/**
	 * <p>Log statement without a message-level context, as a raw message.</p>
	 * @param inLevel	Logging level
	 * @param inMessage	Message that is logged as is.
	 * @param inExcept	A Throwable instance, ordinarily the exception encountered in the code
	 */
	public final void logString(Level inLevel, String inMessage, Throwable inExcept) {
		// Literal text, as in the overload above, with the throwable attached.
		log(inLevel, inMessage, (Object[])null, inExcept, (LogMessageContext)null, true);
	}// end logString()
	
	/**
	 * <p>Log statement without a message-level context and if the specified log level is 
	 * enabled, and for a lambda-supplied message string.</p>
	 * @param inLevel	Logging level
	 * @param inSupplier	Supplier of message that is logged as is
	 */
	public final void log(Level inLevel, Supplier<String> inSupplier) {
		// Same pattern for any level: the supplier runs only if the main logger accepts inLevel,
		// and the result is logged as literal text.
		if(isEnabledFor(inLevel)) logString(inLevel, inSupplier.get());
	}// end log()
	
	
	/* ----------------------------------------------------------------------- /
	 *   F A T A L   -   M E S S A G E   C O N T E X T
	 */
	/** Log statement without a Throwable or parameters, but with a message-level context */
	public final void fatal(String inKey, LogMessageContext inCtx) {
		log(FATAL, inKey, inCtx);
	}// end fatal()
	
	/** Log statement without parameters, but with a message-level context */
	public final void fatal(String inKey, Throwable inExcept, LogMessageContext inCtx) {
		log(FATAL, inKey, inExcept, inCtx);
	}// end fatal()
	
	/** Log statement with one parameter, but without a Throwable */
	public final void fatal(String inKey, Object inParam, LogMessageContext inCtx) {
		log(FATAL, inKey, inParam, inCtx);
	}// end fatal()
	
	/** Log statement with one parameter and Throwable, and with a message-level context */
	public final void fatal(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) {
		log(FATAL, inKey, inParam, inExcept, inCtx);
	}// end fatal()
	
	/** Log statement with parameters, but without a Throwable */
	public final void fatal(String inKey, Object[] inParams, LogMessageContext inCtx) {
		log(FATAL, inKey, inParams, inCtx);
	}// end fatal()
	
	/** Log statement with parameters and with a Throwable */
	public final void fatal(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) {
		log(FATAL, inKey, inParams, inExcept, inCtx, false);
	}// end fatal()
	
	
	/* ----------------------------------------------------------------------- /
	 *   E R R O R   -   M E S S A G E   C O N T E X T
	 */
	/** Log statement without a Throwable or parameters, but with a message-level context */
	public final void error(String inKey, LogMessageContext inCtx) {
		log(ERROR, inKey, inCtx);
	}// end error()
	
	/** Log statement without parameters, but with a message-level context */
	public final void error(String inKey, Throwable inExcept, LogMessageContext inCtx) {
		log(ERROR, inKey, inExcept, inCtx);
	}// end error()
	
	/** Log statement with one parameter, but without a Throwable */
	public final void error(String inKey, Object inParam, LogMessageContext inCtx) {
		log(ERROR, inKey, inParam, inCtx);
	}// end error()
	
	/** Log statement with one parameter and Throwable, and with a message-level context */
	public final void error(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) {
		log(ERROR, inKey, inParam, inExcept, inCtx);
	}// end error()
	
	/** Log statement with parameters, but without a Throwable */
	public final void error(String inKey, Object[] inParams, LogMessageContext inCtx) {
		log(ERROR, inKey, inParams, inCtx);
	}// end error()
	
	/** Log statement with parameters and with a Throwable */
	public final void error(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) {
		log(ERROR, inKey, inParams, inExcept, inCtx, false);
	}// end error()
	
	
	/* ----------------------------------------------------------------------- /
	 *   W A R N   -   M E S S A G E   C O N T E X T
	 */
	/** Log statement without a Throwable or parameters, but with a message-level context */
	public final void warn(String inKey, LogMessageContext inCtx) {
		log(WARN, inKey, inCtx);
	}// end warn()
	
	/** Log statement without parameters, but with a message-level context */
	public final void warn(String inKey, Throwable inExcept, LogMessageContext inCtx) {
		log(WARN, inKey, inExcept, inCtx);
	}// end warn()
	
	/** Log statement with one parameter, but without a Throwable */
	public final void warn(String inKey, Object inParam, LogMessageContext inCtx) {
		log(WARN, inKey, inParam, inCtx);
	}// end warn()
	
	/** Log statement with one parameter and Throwable, and with a message-level context */
	public final void warn(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) {
		log(WARN, inKey, inParam, inExcept, inCtx);
	}// end warn()
	
	/** Log statement with parameters, but without a Throwable */
	public final void warn(String inKey, Object[] inParams, LogMessageContext inCtx) {
		log(WARN, inKey, inParams, inCtx);
	}// end warn()
	
	/** Log statement with parameters and with a Throwable */
	public final void warn(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) {
		log(WARN, inKey, inParams, inExcept, inCtx, false);
	}// end warn()
	
	
	/* ----------------------------------------------------------------------- /
	 *   I N F O   -   M E S S A G E   C O N T E X T
	 */
	/** Log statement without a Throwable or parameters, but with a message-level context */
	public final void info(String inKey, LogMessageContext inCtx) {
		log(INFO, inKey, inCtx);
	}// end info()
	
	/** Log statement without parameters, but with a message-level context */
	public final void info(String inKey, Throwable inExcept, LogMessageContext inCtx) {
		log(INFO, inKey, inExcept, inCtx);
	}// end info()
	
	/** Log statement with one parameter, but without a Throwable */
	public final void info(String inKey, Object inParam, LogMessageContext inCtx) {
		log(INFO, inKey, inParam, inCtx);
	}// end info()
	
	/** Log statement with one parameter and Throwable, and with a message-level context */
	public final void info(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) {
		log(INFO, inKey, inParam, inExcept, inCtx);
	}// end info()
	
	/** Log statement with parameters, but without a Throwable */
	public final void info(String inKey, Object[] inParams, LogMessageContext inCtx) {
		log(INFO, inKey, inParams, inCtx);
	}// end info()
	
	/** Log statement with parameters and with a Throwable */
	public final void info(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) {
		log(INFO, inKey, inParams, inExcept, inCtx, false);
	}// end info()
	
	
	/* ----------------------------------------------------------------------- /
	 *   D E B U G   -   M E S S A G E   C O N T E X T
	 */
	/** Log statement without a Throwable or parameters, but with a message-level context */
	public final void debug(String inKey, LogMessageContext inCtx) {
		// As in the plain DEBUG variants, only the main logger's level decides whether the context
		// variant logs at all.
		if(isDebugEnabled()) log(DEBUG, inKey, inCtx);
	}// end debug()
	
	/** Log statement without parameters, but with a message-level context */
	public final void debug(String inKey, Throwable inExcept, LogMessageContext inCtx) {
		if(isDebugEnabled()) log(DEBUG, inKey, inExcept, inCtx);
	}// end debug()
	
	/** Log statement with one parameter, but without a Throwable */
	public final void debug(String inKey, Object inParam, LogMessageContext inCtx) {
		if(isDebugEnabled()) log(DEBUG, inKey, inParam, inCtx);
	}// end debug()
	
	/** Log statement with one parameter and Throwable, and with a message-level context */
	public final void debug(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) {
		if(isDebugEnabled()) log(DEBUG, inKey, inParam, inExcept, inCtx);
	}// end debug()
	
	/** Log statement with parameters, but without a Throwable */
	public final void debug(String inKey, Object[] inParams, LogMessageContext inCtx) {
		if(isDebugEnabled()) log(DEBUG, inKey, inParams, inCtx);
	}// end debug()
	
	/** Log statement with parameters and with a Throwable */
	public final void debug(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) {
		if(isDebugEnabled()) log(DEBUG, inKey, inParams, inExcept, inCtx, false);
	}// end debug()
	
	
	/* ----------------------------------------------------------------------- /
	 *   T R A C E   -   M E S S A G E   C O N T E X T
	 */
	/** Log statement without a Throwable or parameters, but with a message-level context */
	public final void trace(String inKey, LogMessageContext inCtx) {
		// As in the plain TRACE variants, only the main logger's level decides.
		if(isTraceEnabled()) log(TRACE, inKey, inCtx);
	}// end trace()
	
	/** Log statement without parameters, but with a message-level context */
	public final void trace(String inKey, Throwable inExcept, LogMessageContext inCtx) {
		if(isTraceEnabled()) log(TRACE, inKey, inExcept, inCtx);
	}// end trace()
	
	/** Log statement with one parameter, but without a Throwable */
	public final void trace(String inKey, Object inParam, LogMessageContext inCtx) {
		if(isTraceEnabled()) log(TRACE, inKey, inParam, inCtx);
	}// end trace()
	
	/** Log statement with one parameter and Throwable, and with a message-level context */
	public final void trace(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) {
		if(isTraceEnabled()) log(TRACE, inKey, inParam, inExcept, inCtx);
	}// end trace()
	
	/** Log statement with parameters, but without a Throwable */
	public final void trace(String inKey, Object[] inParams, LogMessageContext inCtx) {
		if(isTraceEnabled()) log(TRACE, inKey, inParams, inCtx);
	}// end trace()
	
	/** Log statement with parameters and with a Throwable */
	public final void trace(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) {
		if(isTraceEnabled()) log(TRACE, inKey, inParams, inExcept, inCtx, false);
	}// end trace()
	
	
	/*	----------------------------------------------------------------------- /
	 *		Private
	 */
	private final void internalLog(Level inLevel, String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx, boolean inKeyFlag) {
		// Just ensure to specify the correct logger NAME to the factory, and everything happens correctly:
		// o  Log4j logger, associated with a name and thereby actually named this way in the config file
		// o  The RB Support using the named ResourceBundle and ClassLoader
		// o  Component ID and Sub-Component ID passed in
		Logger				oLogger = _messageFactory.getLogger();
		// This method applies no level check before building the message. The DEBUG and TRACE
		// entry points check first, while FATAL through INFO leave the decision to Log4j after the
		// message already exists.
		Message				oMsg	= _messageFactory.newMessage(inKey, inParams);
		
		// Any message-level context to worry about?
		if(oMsg instanceof JournalLogMessage) {
			// Only a JournalLogMessage can carry the key flag and the optional properties. If the
			// factory returns any other Message type, it is still logged, but inKeyFlag and inCtx
			// have no effect on it.
			JournalLogMessage oJMsg = (JournalLogMessage)oMsg;
			// Set before the message is handed to any logger. With false, the key is matched to a
			// resource bundle message; with true, it is used as literal text.
			oJMsg.setKeyIsMessage(inKeyFlag);
			if(inCtx != null) {
				// Reached only with a non-null context. Without a context, the message simply
				// carries no optional properties.
				transferOptionalProps(oJMsg, inCtx);
			}// end testif(inCtx != null)
		}// end testif(oMsg instanceof JournalLogMessage)
		
		// All set. Log to the main profile
		oLogger.log(inLevel, oMsg, inExcept);
		
		// Any additional loggers need the message too?
		if(_altLoggerNames.length > 0) {
			for(String nextName : _altLoggerNames) {
				// Every additional logger receives this same message instance, so the key flag and
				// optional properties set above apply to all of them. Each name is looked up
				// through LogManager on every call, and each of those loggers applies its own
				// level check. For DEBUG and TRACE, though, the public methods have already
				// required the main logger to be enabled before reaching this point.
				LogManager.getLogger(nextName).log(inLevel, oMsg, inExcept);
			}// end for(nextName)
		}// end testif(_altLoggerNames.length > 0)
	}// end internalLog()
	
	/**
	 * Helper method for overall usability. Transfers optional log message properties that may 
	 * have been set in the message-level context.   
	 */
	private void transferOptionalProps(JournalLogMessage inMsg, LogMessageContext inCtx) {
		for(String nextKey : inCtx.getOptionalPropertyKeys()) {
			// Every key the context reports is transferred with its value onto this message, in
			// the order the context returns the keys.
			inMsg.addOptionalProperty(nextKey, inCtx.getOptionalProperty(nextKey));
		}
	}// end transferOptionalProps()
	
	/** Create a copy of the passed logger name array */
	private String[] copyLoggerNameArray(String[] inSource) {
		// Starts as an empty array so the method never returns null, even for null or zero-length
		// input.
		String[] returnArray = new String[0];
		if((inSource != null) && (inSource.length > 0)) {
			returnArray = new String[inSource.length];
			// Copied into a new array, so later changes to the caller's array do not alter where
			// messages are routed.
			System.arraycopy(inSource, 0, returnArray, 0, inSource.length);
		}// end testif((inSource != null) && (inSource.length > 0))
		return (returnArray);
	}// end copyLoggerNameArray()
	
}// end class WmJournalLogger
