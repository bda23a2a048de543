package com.talrero.sc.logging.log4j;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 * <p>Logger that creates globalized events from message keys (looked up in the resource bundle
 * given at construction) or from plain strings, and hands them to Log4J.
 * 
 * 
 * <p>The <code>loggerName</code> is constructed as follows:
 * <p><code><i>Base-Logger-Name</i>.<i>Component-Id</i>.<i>Subcomponent-Id</i></code><br/>
 * where:
 * <ul>
 * <li><code><i>Base-Logger-Name</i></code>represents the base logger name of the logger factory context<br/>
 * <li><code><i>Component-Id</i></code>represents the component identifer<br/>
 * <li><code><i>Subcomponent-Id</i></code>represents the subcomponent identifer<br/>
 * </ul>
 * Empty parts are left out, together with their separating dot.
 * 
 * 
 * <p>Two kinds of logging methods:
 * <ul>
 * <li>Key-based.  Accepts <code>key</code>, which is searched for in the associated resource bundle. 
 * <li>String-Based: Logs a string directly.
 * </ul>
 * 
 * 
 * <h3>Additional Loggers</h3>
 * <p>Additional logger names may be specified at class construction.  Every event logged
 * through this class is also sent to each of these loggers.
 * 
 */
public class WmJournalLogger
{

	/* \brief  "Filter" value that logs nothing (useful for configuration, not code). */
	public final static Level OFF = Level.OFF;

	/* \brief  "Filter" value that logs everything (useful for configuration, not code). */
	public final static Level ALL = Level.ALL;

	/* \brief  Severity level "Trace", finest gradation. */
	public final static Level TRACE = Level.TRACE;

	/* \brief  Severity level "Debug". */
	public final static Level DEBUG = Level.DEBUG;

	/* \brief  Severity level "Informational". */
	public final static Level INFO = Level.INFO;

	/* \brief  Severity level "Warning" */
	public final static Level WARN = Level.WARN;

	/* \brief  Severity level "Error" */
	public final static Level ERROR = Level.ERROR;

	/* \brief  Severity level "Fatal" */
	public final static Level FATAL = Level.FATAL;


	/**
	 * Stands in for a null bundle name, component id, subcomponent id or base logger name in the
	 * string-based constructors and in refreshLogger.
	 */
	private final static String EMPTY_STR = "";
	/**
	 * Placed only between non-empty name parts, so the built logger name never starts with a dot
	 * or holds two in a row.
	 */
	private final static String DOT_STR = ".";



	/**
	 * Empty string when a string-based constructor gets null. When taken from a WmLoggerContext it
	 * is not defaulted and may be null.
	 */
	private String _bundleName;

	/**
	 * May be null. Every constructor without a loader argument passes null, and the value goes to
	 * the event factory unchanged.
	 */
	private ClassLoader _classLoader;

	/**
	 * Part of the logger name. A null or empty value is left out of the name by refreshLogger.
	 */
	private String _componentId;

	/**
	 * Part of the logger name. A null or empty value is left out of the name by refreshLogger.
	 */
	private String _subcomponentId;

	/**
	 * Never null after construction, because a null argument is replaced by the global instance.
	 * Supplies the base logger name and the event factory.
	 */
	private LoggerFactoryContext _factoryCtx;

	/**
	 * Null until refreshLogger runs at the end of each constructor. getLog4jLogger looks the
	 * logger up by this name.
	 */
	private String _loggerName;

	/**
	 * Filled on first use by getLog4jLogger and reused after that.
	 */
	private Logger _log4jLogger;

	/**
	 * Private copy of the caller's array, never null. An empty array means events go to the main
	 * logger only.
	 */
	private String[] _altLoggerNames;

	/**
	 * Filled once at construction. Factory-context entries are put first, so a logger-context
	 * entry with the same key wins. Each event gets a merged copy of this map, never the map
	 * itself.
	 */
	private Map<String, String> _optionalProps;

	/**
	 * Obtained for the resolved factory context, so it is never requested with a null context.
	 */
	private GlobalizedEventFactory _eventFactory;

	/* ---------------------------------------------------------------------------------------------------------- */
	/*            ****************************** BEGIN CONSTRUCTORS ********************************                   */
	/* ---------------------------------------------------------------------------------------------------------- */


	/* ****************** Constructors: variations on standard parms  ************** */
	

	/**
	 * <p>Creates a logger whose factory context is built from the given logger context.
	 * 
	 * @param inLoggerCtx  Context from which the logger factory context is built
	 */
	protected WmJournalLogger(LoggerContext inLoggerCtx,
                                String inBundleName,
                                String inCompId,
                                String inSubcompId)
	{
		// Delegates with no additional loggers.
		this(inLoggerCtx,inBundleName,inCompId,inSubcompId,null);
	}


	/**
	 * <p>Creates a logger from the given factory context and individually specified identification values.
	 * 
	 * @param inFactoryCtx  Logger factory context (the global instance is used when null)
	 */
	protected WmJournalLogger(LoggerFactoryContext inFactoryCtx,
                                String inBundleName,
                                String inCompId,
                                String inSubcompId)
	{
		// Delegates with no additional loggers.
		this(inFactoryCtx,inBundleName,inCompId,inSubcompId,null);
	}


	/**
	 * <p>Creates a logger whose identification values (bundle name, component ids and
	 * optional properties) are taken from a logger context.
	 * 
	 * @param inFactoryCtx  Logger factory context (the global instance is used when null)
	 * @param inLoggerCtx  Supplies bundle name, component ids and optional properties
	 */
	protected WmJournalLogger(LoggerFactoryContext inFactoryCtx,
                                WmLoggerContext inLoggerCtx)
	{
		// Delegates with no resource class loader and no additional loggers.
		this(inFactoryCtx,inLoggerCtx,null,null);
	}


	/**
	 * <p>Creates a logger whose factory context is built from the given logger context.
	 * 
	 * @param inLoggerCtx  Context from which the logger factory context is built
	 * @param inLoader  Class loader associated with the resource bundle
	 */
	protected WmJournalLogger(LoggerContext inLoggerCtx,
                                String inBundleName,
                                ClassLoader inLoader,
                                String inCompId,
                                String inSubcompId)
	{
		// Delegates with no additional loggers.
		this(inLoggerCtx,inBundleName,inLoader,inCompId,inSubcompId,null);
	}


	/**
	 * <p>Creates a logger from the given factory context and individually specified identification values.
	 * 
	 * @param inFactoryCtx  Logger factory context (the global instance is used when null)
	 * @param inLoader  Class loader associated with the resource bundle
	 */
	protected WmJournalLogger(LoggerFactoryContext inFactoryCtx,
                                String inBundleName,
                                ClassLoader inLoader,
                                String inCompId,
                                String inSubcompId)
	{
		// Delegates with no additional loggers.
		this(inFactoryCtx,inBundleName,inLoader,inCompId,inSubcompId,null);
	}


	/**
	 * <p>Creates a logger whose identification values (bundle name, component ids and
	 * optional properties) are taken from a logger context.
	 * 
	 * @param inFactoryCtx  Logger factory context (the global instance is used when null)
	 * @param inLoggerCtx  Supplies bundle name, component ids and optional properties
	 * @param inLoader  Class loader associated with the resource bundle
	 */
	protected WmJournalLogger(LoggerFactoryContext inFactoryCtx,
                                WmLoggerContext inLoggerCtx,
                                ClassLoader inLoader)
	{
		// Delegates with no additional loggers.
		this(inFactoryCtx,inLoggerCtx,inLoader,null);
	}


	/**
	 * Same as the six-argument LoggerContext form, but without a resource class loader.
	 */
	protected WmJournalLogger(LoggerContext inLoggerCtx,
                                String inBundleName,
                                String inCompId,
                                String inSubcompId,
                                String[] inAddlLoggers)
	{
		// A null loader reaches the event factory as null.
		this(inLoggerCtx,inBundleName,null,inCompId,inSubcompId,inAddlLoggers);
	}


	/**
	 * Same as the six-argument factory-context form, but without a resource class loader.
	 */
	protected WmJournalLogger(LoggerFactoryContext inFactoryCtx,
                                String inBundleName,
                                String inCompId,
                                String inSubcompId,
                                String[] inAddlLoggers)
	{
		this(inFactoryCtx,inBundleName,null,inCompId,inSubcompId,inAddlLoggers);
	}


	/**
	 * <p>Creates a logger whose identification values (bundle name, component ids and
	 * optional properties) are taken from a logger context.
	 * 
	 * @param inFactoryCtx  Logger factory context (the global instance is used when null)
	 * @param inLoggerCtx  Supplies bundle name, component ids and optional properties
	 * @param inAddlLoggers  Optional: additional loggers that should participate in logging (can be null)
	 */
	protected WmJournalLogger(LoggerFactoryContext inFactoryCtx,
                                WmLoggerContext inLoggerCtx,
                                String[] inAddlLoggers)
	{
		// Delegates with no resource class loader.
		this(inFactoryCtx,inLoggerCtx,null,inAddlLoggers);
	}


	/**
	 * Creates a logger whose factory context is built from the given logger context, with
	 * individually given bundle name, loader, ids and additional loggers.
	 */
	protected WmJournalLogger(LoggerContext inLoggerCtx,
                                String inBundleName,
                                ClassLoader inLoader,
                                String inCompId,
                                String inSubcompId,
                                String[] inAddlLoggers)
	{
		// A newly built factory context is never null. On this path the global-instance fallback
		// is therefore not taken, and that context's optional properties are copied.
		this(new LoggerFactoryContext(inLoggerCtx),inBundleName,inLoader,inCompId,inSubcompId,inAddlLoggers);
	}


	/**
	 * <p>Creates a logger from the given factory context and individually specified identification values.
	 * Null bundle name and component ids are replaced by empty strings.
	 * 
	 * @param inFactoryCtx  Logger factory context (the global instance is used when null)
	 * @param inLoader  Class loader associated with the resource bundle
	 * @param inAddlLoggers  Optional: additional loggers that should participate in logging (can be null)
	 */
	protected WmJournalLogger(LoggerFactoryContext inFactoryCtx,
                                String inBundleName,
                                ClassLoader inLoader,
                                String inCompId,
                                String inSubcompId,
                                String[] inAddlLoggers)
	{
		// Initialize members:
		
		_factoryCtx = inFactoryCtx==null ? LoggerFactoryContext.getGlobalInstance() : inFactoryCtx;
		// Must exist before initFromContexts, which copies the factory properties into it.
		_optionalProps = new HashMap<String,String>();

		// Receives the argument as passed, not _factoryCtx. When the argument is null, nothing is
		// copied from the global instance that _factoryCtx now holds. The null logger context
		// means only factory properties are read here; the ids are set below.
		this.initFromContexts(inFactoryCtx,null);

		// Null values become empty strings, so this path never leaves a null bundle name or id.
		// initFromContexts does not touch these fields here because it gets no logger context.
		_bundleName = inBundleName==null ? EMPTY_STR : inBundleName;
		_componentId = inCompId==null ? EMPTY_STR : inCompId;
		_subcomponentId = inSubcompId==null ? EMPTY_STR : inSubcompId;

		// Uses the resolved context, which is never null.
		_eventFactory = GlobalizedEventFactory.getInstance(_factoryCtx);

		// Copied so that later changes to the caller's array do not change where events go.
		_altLoggerNames = this.copyLoggerNameArray(inAddlLoggers);

		_classLoader = inLoader;

		// Must run last, because it builds the logger name from _factoryCtx and the ids set above.
		// _loggerName is still null at this point, so no level is carried over.
		this.refreshLogger();
	}


	/**
	 * <p>Creates a logger whose identification values (bundle name, component ids and
	 * optional properties) are taken from a logger context.
	 * 
	 * @param inFactoryCtx  Logger factory context (the global instance is used when null)
	 * @param inLoggerCtx  Supplies bundle name, component ids and optional properties
	 * @param inLoader  Class loader associated with the resource bundle
	 * @param inAddlLoggers  Optional: additional loggers that should participate in logging (can be null)
	 */
	protected WmJournalLogger(LoggerFactoryContext inFactoryCtx,
                                WmLoggerContext inLoggerCtx,
                                ClassLoader inLoader,
                                String[] inAddlLoggers)
	{
		// Initialize members:
		
		_factoryCtx = inFactoryCtx==null ? LoggerFactoryContext.getGlobalInstance() : inFactoryCtx;
		// Must exist before initFromContexts fills it.
		_optionalProps = new HashMap<String,String>();

		// The bundle name and ids come only from inLoggerCtx. When inLoggerCtx is null they stay
		// null rather than empty, and getBundleName and the id getters return null. refreshLogger
		// skips null ids, so the name is then just the base name.
		this.initFromContexts(inFactoryCtx,inLoggerCtx);

		// Uses the resolved context, which is never null.
		_eventFactory = GlobalizedEventFactory.getInstance(_factoryCtx);

		// Copied so that later changes to the caller's array do not change where events go.
		_altLoggerNames = this.copyLoggerNameArray(inAddlLoggers);

		_classLoader = inLoader;

		// Runs last because the name depends on the ids just read from inLoggerCtx.
		this.refreshLogger();
	}


	/**
	 * Copies optional properties from the factory context first and the logger context second, so
	 * the logger context wins on a duplicate key. Example: factory {a=1, b=2} and logger context
	 * {b=3} give {a=1, b=3}. A non-null logger context also supplies the bundle name and ids
	 * exactly as returned, null included.
	 */
	private void initFromContexts(LoggerFactoryContext inFactoryCtx,
                                    WmLoggerContext inLoggerCtx)
	{
		if (inFactoryCtx != null)
		{
			Map<String,String> ctxOptProps = inFactoryCtx.getOptionalProperties();
			// A null or empty map contributes nothing.
			if ((ctxOptProps != null) && ctxOptProps.size() > 0)
			{
				_optionalProps.putAll(ctxOptProps);
			}
		}
		if (inLoggerCtx != null)
		{
			// No null defaulting on this path, unlike the string-based constructor.
			_bundleName = inLoggerCtx.getResourceBundleName();
			_componentId = inLoggerCtx.getComponentId();
			_subcomponentId = inLoggerCtx.getSubcomponentId();

			Map<String,String> ctxOptProps = inLoggerCtx.getOptionalProperties();
			// A null or empty map contributes nothing; entries put here overwrite factory entries
			// with the same key.
			if ((ctxOptProps != null) && ctxOptProps.size() > 0)
			{
				_optionalProps.putAll(ctxOptProps);
			}
		}
	}


	/**
	 * <p>This method gives access to Log4J's logging for operations that cannot be directly invoked
	 * on this logger.
	 * @return  The logger underlying this class
	 */
	public Logger getLog4jLogger()
	{
		// This lookup is not synchronized. Log4J keeps one Logger per name, so two threads racing
		// here store the same instance.
		if (_log4jLogger == null)
		{
			_log4jLogger = Logger.getLogger(_loggerName);
		}

		return _log4jLogger;
	}


	/**
	 * The dotted name built by refreshLogger; for example, base "base", component "comp" and
	 * subcomponent "sub" give "base.comp.sub".
	 */
	public String getLoggerName() { return _loggerName; }
	

	/**
	 * <p>Returns the array of additional loggers that will participate in any logging invoked
	 * via this class. 
	 * @return  String array of logger names of any additional loggers that will participate in any logging invoked
	 * via this class (can be empty, but not null)
	 */
	public String[] getAdditionalLoggerNames() { return _altLoggerNames; }
	

	/**
	 * <p>Gets the componentId value, which forms part of the logger's name
	 * @return The component id of this logger
	 */
	public String getComponentId() { return _componentId; }


	/**
	 * <p>Gets the subcomponentId value, which forms part of the logger's name
	 * @return The subcomponent id of this logger
	 */
	public String getSubcomponentId() { return _subcomponentId; }


	/**
	 * <p>Gets name of Java ResourceBundle that will be the source of all messages.
	 * @return The bundle name of this logger
	 */
	public String getBundleName() { return _bundleName; }


	/**
	 * <p>Gets the class loader associated with the resource bundle
	 * @return The value specified to the class constructor
	 */
	public ClassLoader getResourceClassLoader() { return _classLoader; }


	/**
	 * Log4J returns only a level set directly on this logger, and null when the level is
	 * inherited. This is not the effective level.
	 */
	public Level getLevel() { return this.getLog4jLogger().getLevel(); }


	/**
	 * Applies to the main logger only. Additional loggers keep their own levels and filter each
	 * event on their own. Passing null makes the main logger inherit its level again.
	 */
	public void setLevel(Level inLvl) { this.getLog4jLogger().setLevel(inLvl); }


	/* 
	 * Allows calling functions to use this method to guard against invoking 
	 * an extensive method (e.g. constructing a map of parameter values) if underlying
	 * logger is off.
	 */
	public boolean isInfoEnabled() { return this.isEnabledFor(WmJournalLogger.INFO); }


	/**
	 * "Convenience" method that allows calling functions to guard against invoking 
	 * this method if underlying
	 * logger is off.  
	 * 
	 * @return <code>true</code> if debug-level logging is enabled.
	 */
	public boolean isDebugEnabled() { return this.isEnabledFor(WmJournalLogger.DEBUG); }


	/**
	 * "Convenience" method that allows calling functions to use this method to guard against invoking 
	 * this method if underlying
	 * logger is off.  
	 * 
	 * @return <code>true</code> if trace-level logging is enabled.
	 */
	public boolean isTraceEnabled() { return this.isEnabledFor(WmJournalLogger.TRACE); }


	/**
	 * Check whether the underlying logger is enabled for the specified Level.
	 * 
	 * @param inLvl Level to check its enabled status.
	 * @return <code>true</code> if the specified Level is enabled for this logger
	 */
	public boolean isEnabledFor(Level inLvl) { return this.getLog4jLogger().isEnabledFor(inLvl); }


	/** Returns the logger factory context associated with this instance. */
	public LoggerFactoryContext getFactoryContext() { return _factoryCtx; }


	/** Returns the set of optional property keys (strings). */
	public final String[] getOptionalPropertyKeys()
	{
		// Returns a new array on each call, so changing it does not touch the map.
		// getOptionalProperties, by contrast, returns the live map, and any change made through it
		// reaches every later event.
		return _optionalProps.keySet().toArray(new String[_optionalProps.size()]);
	}


	/** Returns the set of optional properties (strings). */
	public Map<String,String> getOptionalProperties() { return _optionalProps; }



	/* ********************* Pre-defined level, fixed parm lists *********************************** */


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Key Identifying message 
	 */
	public final void log(Level inLevel, String inKey) { this.log(inLevel,inKey,null,(Throwable)null,(LogMessageContext)null); }


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Key Identifying message 
	 * @param inExcept any exception to be logged as well
	 */
	public final void log(Level inLevel, String inKey, Throwable inExcept) { this.log(inLevel,inKey,null,inExcept); }


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Key Identifying message 
	 * @param inParam Single parameter that will be inserted at each {index} location in the event message
	 */
	public final void log(Level inLevel, String inKey, Object inParam) { this.log(inLevel,inKey,inParam,(Throwable)null,(LogMessageContext)null); }


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Key Identifying message 
	 * @param inParam Single parameter that will be inserted at each {index} location in the event message
	 * @param inExcept any exception to be logged as well
	 */
	public final void log(Level inLevel, String inKey, Object inParam, Throwable inExcept) { this.log(inLevel,inKey,inParam,inExcept,(LogMessageContext)null); }


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Key Identifying message 
	 * @param inParams Parameters that will be inserted at each {index} location in the event message
	 */
	public final void log(Level inLevel, String inKey, Object[] inParams) { this.log(inLevel,inKey,inParams,null,(LogMessageContext)null,false); }


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Key Identifying message 
	 * @param inParams Parameters that will be inserted at each {index} location in the event message
	 * @param inExcept any exception to be logged as well
	 */
	public final void log(Level inLevel, String inKey, Object[] inParams, Throwable inExcept) { this.log(inLevel,inKey,inParams,inExcept,(LogMessageContext)null,false); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Identifying message 
	 */
	public final void fatal(String inKey) { this.log(FATAL,inKey); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inMessage Non-localized message that will be passed as-is 
	 */
	public final void fatalString(String inMessage) { this.log(FATAL,inMessage,null,(Throwable)null,(LogMessageContext)null,true); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Identifying message 
	 * @param inExcept any exception to be logged as well
	 */
	public final void fatal(String inKey, Throwable inExcept) { this.log(FATAL,inKey,inExcept); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Identifying message 
	 * @param inParam Single parameter that will be inserted at each {index} location in the event message
	 */
	public final void fatal(String inKey, Object inParam) { this.log(FATAL,inKey,inParam); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Identifying message 
	 * @param inParam Single parameter that will be inserted at each {index} location in the event message
	 * @param inExcept any exception to be logged as well
	 */
	public final void fatal(String inKey, Object inParam, Throwable inExcept) { this.log(FATAL,inKey,inParam,inExcept); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Identifying message
	 * @param inParams Parameters that will be inserted at each {index} location in the event message
	 */
	public final void fatal(String inKey, Object[] inParams) { this.log(FATAL,inKey,inParams); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Identifying message
	 * @param inParams Parameters that will be inserted at each {index} location in the event message
	 * @param inExcept any exception to be logged as well
	 */
	public final void fatal(String inKey, Object[] inParams, Throwable inExcept) { this.log(FATAL,inKey,inParams,inExcept); }


	/**
	 * Log this message, with error logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 */
	public final void error(String inKey) { this.log(ERROR,inKey); }


	/**
	 * Log this message, with error logging level.
	 * 
	 * @param inMessage Non-localized message that will be passed as-is 
	 */
	public final void errorString(String inMessage) { this.log(ERROR,inMessage,null,(Throwable)null,(LogMessageContext)null,true); }


	/**
	 * Log this message, with error logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message
	 * @param inExcept any exception to be logged as well 
	 */
	public final void error(String inKey, Throwable inExcept) { this.log(ERROR,inKey,inExcept); }


	/**
	 * Log this message, with error logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 * @param inParam Single parameter that will be inserted at each {index} location in the event message
	 */
	public final void error(String inKey, Object inParam) { this.log(ERROR,inKey,inParam); }


	/**
	 * Log this message, with error logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 * @param inParam Single parameter that will be inserted at each {index} location in the event message
	 * @param inExcept any exception to be logged as well 
	 */
	public final void error(String inKey, Object inParam, Throwable inExcept) { this.log(ERROR,inKey,inParam,inExcept); }


	/**
	 * Log this message, with error logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 * @param inParams Parameters that will be inserted at each {index} location in the event message
	 */
	public final void error(String inKey, Object[] inParams) { this.log(ERROR,inKey,inParams); }


	/**
	 * Log this message, with error logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 * @param inParams Parameters that will be inserted at each {index} location in the event message
	 * @param inExcept any exception to be logged as well 
	 */
	public final void error(String inKey, Object[] inParams, Throwable inExcept) { this.log(ERROR,inKey,inParams,inExcept); }


	/**
	 * Log this message, with warning logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 */
	public final void warn(String inKey) { this.log(WARN,inKey); }


	/**
	 * Log this message, with warning logging level.
	 * 
	 * @param inMessage Non-localized message that will be passed as-is 
	 */
	public final void warnString(String inMessage) { this.log(WARN,inMessage,null,(Throwable)null,(LogMessageContext)null,true); }


	/**
	 * Log this message, with warning logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 * @param inExcept any exception to be logged as well
	 */
	public final void warn(String inKey, Throwable inExcept) { this.log(WARN,inKey,inExcept); }


	/**
	 * Log this message, with warning logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 * @param inParam Single parameter that will be inserted at each {index} location in the event message
	 */
	public final void warn(String inKey, Object inParam) { this.log(WARN,inKey,inParam); }


	/**
	 * Log this message, with warning logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 * @param inParam Single parameter that will be inserted at each {index} location in the event message
	 * @param inExcept any exception to be logged as well
	 */
	public final void warn(String inKey, Object inParam, Throwable inExcept) { this.log(WARN,inKey,inParam,inExcept); }


	/**
	 * Log this message, with warning logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 * @param inParams Parameters that will be inserted at each {index} location in the event message
	 */
	public final void warn(String inKey, Object[] inParams) { this.log(WARN,inKey,inParams); }


	/**
	 * Log this message, with warning logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Identifying message 
	 * @param inParams Parameters that will be inserted at each {index} location in the event message
	 * @param inExcept any exception to be logged as well
	 */
	public final void warn(String inKey, Object[] inParams, Throwable inExcept) { this.log(WARN,inKey,inParams,inExcept); }


	/**
	 * Log this message, with info logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 */
	public final void info(String inKey) { this.log(WmJournalLogger.INFO,inKey); }


	/**
	 * Log this message, with info logging level.
	 * 
	 * @param inMessage Non-localized message that will be passed as-is 
	 */
	public final void infoString(String inMessage) { this.log(WmJournalLogger.INFO,inMessage,null,(Throwable)null,(LogMessageContext)null,true); }


	/**
	 * Log this message, with info logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 */
	public final void info(String inKey, Throwable inExcept) { this.log(WmJournalLogger.INFO,inKey,inExcept); }


	/**
	 * Log this message, with info logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 */
	public final void info(String inKey, Object inParam) { this.log(WmJournalLogger.INFO,inKey,inParam); }


	/**
	 * Log this message, with info logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 */
	public final void info(String inKey, Object inParam, Throwable inExcept) { this.log(WmJournalLogger.INFO,inKey,inParam,inExcept); }


	/**
	 * Log this message, with info logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 */
	public final void info(String inKey, Object[] inParams) { this.log(WmJournalLogger.INFO,inKey,inParams); }


	/**
	 * Log this message, with info logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 */
	public final void info(String inKey, Object[] inParams, Throwable inExcept) { this.log(WmJournalLogger.INFO,inKey,inParams,inExcept); }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged
	 */
	public final void debug(String inKey) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * 
	 * @param inMessage Non-localized message that will be passed as-is 
	 */
	public final void debugString(String inMessage)
	{	
		// The guard checks the main logger only. If debug is off there, additional loggers never
		// receive the event, even when their own level would allow it. The check also avoids
		// building an event that would be dropped.
		if (this.isDebugEnabled())
		{
			this.log(WmJournalLogger.DEBUG,inMessage,null,(Throwable)null,(LogMessageContext)null,true);
		}
	}


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * The message is formatted with MessageFormat and passed as-is.
	 * 
	 * @param inMessage Format pattern (not localized) 
	 * @param inParams Parameters that will be inserted at each parameter location in the message
	 */
	public final void debugFormat(String inMessage, Object[] inParams)
	{
		if (this.isDebugEnabled())
		{
			// Formatting happens only when debug is enabled, and the result is never looked up in
			// the bundle. MessageFormat leaves missing arguments as written: "a {0} b {1}" with
			// {"x"} gives "a x b {1}", and a null inParams leaves every placeholder unchanged. An
			// apostrophe starts quoted text, so a literal one must be written as two.
			String smsg = MessageFormat.format(inMessage,inParams);
			// inKeyIsMsg is true, so the formatted text is logged as the message itself.
			this.log(WmJournalLogger.DEBUG,smsg,null,(Throwable)null,(LogMessageContext)null,true);
		}
	}


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 */
	public final void debug(String inKey, Throwable inExcept) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inExcept); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 */
	public final void debug(String inKey, Object inParam) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inParam); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 */
	public final void debug(String inKey, Object inParam, Throwable inExcept) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inParam,inExcept); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 */
	public final void debug(String inKey, Object[] inParams) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inParams); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 */
	public final void debug(String inKey, Object[] inParams, Throwable inExcept) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inParams,inExcept); } }


	/**
	 * Log this message, with trace (highest detail) logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 */
	public final void trace(String inKey) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey); } }


	/**
	 * Log this message, with trace (highest detail) logging level.
	 * 
	 * @param inMessage Non-localized message that will be passed as-is 
	 */
	public final void traceString(String inMessage)
	{
		// Like debugString, this guard checks the main logger only, here for the trace level.
		if (this.isTraceEnabled())
		{
			this.log(WmJournalLogger.TRACE,inMessage,null,(Throwable)null,(LogMessageContext)null,true);
		}
	}


	/**
	 * Log this message, with trace (highest detail) logging level.
	 * The message is formatted with MessageFormat and passed as-is.
	 * 
	 * @param inMessage Non-localized format pattern 
	 * @param inParams Parameters that will be inserted at each parameter location in the message
	 */
	public final void traceFormat(String inMessage, Object[] inParams)
	{
		if (this.isTraceEnabled())
		{
			// Formatting is skipped unless trace is enabled. The same MessageFormat rules apply as
			// in debugFormat.
			String smsg = MessageFormat.format(inMessage,inParams);
			this.log(WmJournalLogger.TRACE,smsg,null,(Throwable)null,(LogMessageContext)null,true);
		}
	}


	/**
	 * Log this message, with trace (highest detail) logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 */
	public final void trace(String inKey, Throwable inExcept) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inExcept); } }


	/**
	 * Log this message, with trace (highest detail) logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParam Single parameter that will be inserted at each parameter location in the message
	 */
	public final void trace(String inKey, Object inParam) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inParam); } }


	/**
	 * Log this message, with trace (highest detail) logging level.
	 * A localized representation is retrieved and sent.  
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParam Single parameter that will be inserted at each parameter location in the message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 */
	public final void trace(String inKey, Object inParam, Throwable inExcept) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inParam,inExcept); } }


	/**
	 * Log this message, with trace (highest detail) logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the message
	 */
	public final void trace(String inKey, Object[] inParams) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inParams); } }


	/**
	 * Log this message, with trace (highest detail) logging level.
	 * A localized representation is retrieved and sent.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 */
	public final void trace(String inKey, Object[] inParams, Throwable inExcept) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inParams,inExcept); } }



	/* ********************* Flexible level, dynamic parms  ********************************* */


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Message that will be logged
	 * @param inCtx Message context (optional properties)
	 */
	public final void log(Level inLevel, String inKey, LogMessageContext inCtx) { this.log(inLevel,inKey,null,(Throwable)null,inCtx); }


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Message that will be logged
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void log(Level inLevel, String inKey, Throwable inExcept, LogMessageContext inCtx) { this.log(inLevel,inKey,null,inExcept,inCtx); }


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inCtx Message context (optional properties)
	 */
	public final void log(Level inLevel, String inKey, Object inParam, LogMessageContext inCtx) { this.log(inLevel,inKey,inParam,(Throwable)null,inCtx); }


	/**
	 * Log this message with the given level.
	 * The optional properties of this logger and of the message context are attached to the event.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void log(Level inLevel, String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx)
	{
		// A new map is built on every call, so context properties never leak into the logger's own
		// map or into other events.
		Map<String,String> optProps = this.mergeOptProps(inCtx);

		// The exception goes into the event and also, below, to Log4J. This single-parameter
		// factory call takes no inKeyIsMsg flag.
		GlobalizedEvent event = _eventFactory.create(_classLoader,_bundleName,inKey,inParam,this.getComponentId(),this.getSubcomponentId(),inExcept,optProps);
		// For fatal, error, warn and info, the event is built before any level check. Filtering
		// happens only inside Log4J; only the debug and trace wrappers check the level first.
		this.log(inLevel,event,inExcept);
	}


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inCtx Message context (optional properties)
	 */
	public final void log(Level inLevel, String inKey, Object[] inParams, LogMessageContext inCtx) { this.log(inLevel,inKey,inParams,null,inCtx,false); }


	/**
	 * Log this message with the given level.
	 * The optional properties of this logger and of the message context are attached to the event.
	 * 
	 * @param inLevel The severity of the message
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 * @param inKeyIsMsg When <code>true</code>, <code>inKey</code> is treated as a message; an event key is not retrieved from localized context
	 */
	public final void log(Level inLevel, String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx, boolean inKeyIsMsg)
	{
		// A new map is built on every call, so context properties never leak into the logger's own
		// map.
		Map<String,String> optProps = this.mergeOptProps(inCtx);

		// inKeyIsMsg decides whether inKey is a bundle key or literal text. Every String and
		// Format method passes true.
		GlobalizedEvent event = _eventFactory.create(_classLoader,_bundleName,inKey,inParams,this.getComponentId(),this.getSubcomponentId(),inExcept,optProps,inKeyIsMsg);
		this.log(inLevel,event,inExcept);
	}


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inMessage Non-localized message that will be passed as-is 
	 */
	public final void logString(Level inLevel, String inMessage) { this.log(inLevel,inMessage,null,(Throwable)null,(LogMessageContext)null,true); }


	/**
	 * Log this message with the given level.
	 * 
	 * @param inLevel The severity of the message
	 * @param inMessage Non-localized message that will be passed as-is 
	 * @param inExcept any exception to be logged as well
	 */
	public final void logString(Level inLevel, String inMessage, Throwable inExcept) { this.log(inLevel,inMessage,null,inExcept,null,true); }



	/** 
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inCtx Message context (optional properties)
	 */
	public final void fatal(String inKey, LogMessageContext inCtx) { this.log(FATAL,inKey,inCtx); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void fatal(String inKey, Throwable inExcept, LogMessageContext inCtx) { this.log(FATAL,inKey,inExcept,inCtx); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inCtx Message context (optional properties)
	 */
	public final void fatal(String inKey, Object inParam, LogMessageContext inCtx) { this.log(FATAL,inKey,inParam,inCtx); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void fatal(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) { this.log(FATAL,inKey,inParam,inExcept,inCtx); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message (null is OK)
	 * @param inCtx Message context (optional properties)
	 */
	public final void fatal(String inKey, Object[] inParams, LogMessageContext inCtx) { this.log(FATAL,inKey,inParams,inCtx); }


	/**
	 * Log this message, with fatal logging level.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void fatal(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) { this.log(FATAL,inKey,inParams,inExcept,inCtx,false); }


	/**
	 * Log this message, with error logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inCtx Message context (optional properties)
	 */
	public final void error(String inKey, LogMessageContext inCtx) { this.log(ERROR,inKey,inCtx); }


	/**
	 * Log this message, with error logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void error(String inKey, Throwable inExcept, LogMessageContext inCtx) { this.log(ERROR,inKey,inExcept,inCtx); }


	/**
	 * Log this message, with error logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inCtx Message context (optional properties)
	 */
	public final void error(String inKey, Object inParam, LogMessageContext inCtx) { this.log(ERROR,inKey,inParam,inCtx); }


	/**
	 * Log this message, with error logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void error(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) { this.log(ERROR,inKey,inParam,inExcept,inCtx); }


	/**
	 * Log this message, with error logging level.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message (null is OK)
	 * @param inCtx Message context (optional properties)
	 */
	public final void error(String inKey, Object[] inParams, LogMessageContext inCtx) { this.log(ERROR,inKey,inParams,inCtx); }


	/**
	 * Log this message, with error logging level.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void error(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) { this.log(ERROR,inKey,inParams,inExcept,inCtx,false); }


	/**
	 * Log this message, with warning logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inCtx Message context (optional properties)
	 */
	public final void warn(String inKey, LogMessageContext inCtx) { this.log(WARN,inKey,inCtx); }


	/**
	 * Log this message, with warning logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void warn(String inKey, Throwable inExcept, LogMessageContext inCtx) { this.log(WARN,inKey,inExcept,inCtx); }


	/**
	 * Log this message, with warning logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inCtx Message context (optional properties)
	 */
	public final void warn(String inKey, Object inParam, LogMessageContext inCtx) { this.log(WARN,inKey,inParam,inCtx); }


	/**
	 * Log this message, with warning logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void warn(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) { this.log(WARN,inKey,inParam,inExcept,inCtx); }


	/**
	 * Log this message, with warning logging level.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message (null is OK)
	 * @param inCtx Message context (optional properties)
	 */
	public final void warn(String inKey, Object[] inParams, LogMessageContext inCtx) { this.log(WARN,inKey,inParams,inCtx); }


	/**
	 * Log this message, with warning logging level.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void warn(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) { this.log(WARN,inKey,inParams,inExcept,inCtx,false); }


	/**
	 * Log this message, with info logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inCtx Message context (optional properties)
	 */
	public final void info(String inKey, LogMessageContext inCtx) { this.log(WmJournalLogger.INFO,inKey,inCtx); }


	/**
	 * Log this message, with info logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void info(String inKey, Throwable inExcept, LogMessageContext inCtx) { this.log(WmJournalLogger.INFO,inKey,inExcept,inCtx); }


	/**
	 * Log this message, with info logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inCtx Message context (optional properties)
	 */
	public final void info(String inKey, Object inParam, LogMessageContext inCtx) { this.log(WmJournalLogger.INFO,inKey,inParam,inCtx); }


	/**
	 * Log this message, with info logging level.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void info(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) { this.log(WmJournalLogger.INFO,inKey,inParam,inExcept,inCtx); }


	/**
	 * Log this message, with info logging level.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message (null is OK)
	 * @param inCtx Message context (optional properties)
	 */
	public final void info(String inKey, Object[] inParams, LogMessageContext inCtx) { this.log(WmJournalLogger.INFO,inKey,inParams,inCtx); }


	/**
	 * Log this message, with info logging level.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void info(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) { this.log(WmJournalLogger.INFO,inKey,inParams,inExcept,inCtx,false); }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * 
	 * @param inKey Message that will be logged
	 * @param inCtx Message context (optional properties)
	 */
	public final void debug(String inKey, LogMessageContext inCtx) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inCtx); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * 
	 * @param inKey Message that will be logged
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void debug(String inKey, Throwable inExcept, LogMessageContext inCtx) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inExcept,inCtx); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inCtx Message context (optional properties)
	 */
	public final void debug(String inKey, Object inParam, LogMessageContext inCtx) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inParam,inCtx); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void debug(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inParam,inExcept,inCtx); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message (null is OK)
	 * @param inCtx Message context (optional properties)
	 */
	public final void debug(String inKey, Object[] inParams, LogMessageContext inCtx) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inParams,inCtx); } }


	/**
	 * Log this message, with debug logging level, if debug logging is enabled.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void debug(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) { if (this.isDebugEnabled()) { this.log(WmJournalLogger.DEBUG,inKey,inParams,inExcept,inCtx,false); } }


	/**
	 * Log this message, with trace logging level, if trace logging is enabled.
	 * 
	 * @param inKey Message that will be logged
	 * @param inCtx Message context (optional properties)
	 */
	public final void trace(String inKey, LogMessageContext inCtx) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inCtx); } }


	/**
	 * Log this message, with trace logging level, if trace logging is enabled.
	 * 
	 * @param inKey Message that will be logged
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void trace(String inKey, Throwable inExcept, LogMessageContext inCtx) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inExcept,inCtx); } }


	/**
	 * Log this message, with trace logging level, if trace logging is enabled.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inCtx Message context (optional properties)
	 */
	public final void trace(String inKey, Object inParam, LogMessageContext inCtx) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inParam,inCtx); } }


	/**
	 * Log this message, with trace logging level, if trace logging is enabled.
	 * 
	 * @param inKey Message that will be logged
	 * @param inParam Single parameter that will be inserted at each parameter location in the formatted message 
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void trace(String inKey, Object inParam, Throwable inExcept, LogMessageContext inCtx) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inParam,inExcept,inCtx); } }


	/**
	 * Log this message, with trace logging level, if trace logging is enabled.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message (null is OK)
	 * @param inCtx Message context (optional properties)
	 */
	public final void trace(String inKey, Object[] inParams, LogMessageContext inCtx) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inParams,inCtx); } }


	/**
	 * Log this message, with trace logging level, if trace logging is enabled.
	 * 
	 * @param inKey Message that will be logged 
	 * @param inParams Parameters that will be inserted at each parameter location in the formatted message
	 * @param inExcept Optional exception to be logged, along with entire stack trace
	 * @param inCtx Message context (optional properties)
	 */
	public final void trace(String inKey, Object[] inParams, Throwable inExcept, LogMessageContext inCtx) { if (this.isTraceEnabled()) { this.log(WmJournalLogger.TRACE,inKey,inParams,inExcept,inCtx,false); } }




	
	/**
	 * Implements actual logging: sends the event to the underlying logger and to
	 * each additional logger.
	 * @param inEvent The event to be logged
	 * 
	 */
	protected final void log(Level inLevel, GlobalizedEvent inEvent, Throwable inExcept)
	{
		// The main logger goes first, then each additional logger in array order. Each Log4J
		// logger checks its own effective level, so an event can be written by one and dropped by
		// another.
		this.getLog4jLogger().log(inLevel,inEvent,inExcept);

		// The array is never null after construction, so checking its length is enough.
		if (_altLoggerNames.length > 0)
		{
			for  (String nextName : _altLoggerNames)
			{
				// The logger is looked up by name on every event, and Log4J creates it the first
				// time a name is seen. A name listed twice, or equal to the main name, writes the
				// event twice. So does an ancestor of the main logger while additivity is on,
				// because its appenders receive the event both directly and through the main
				// logger.
				Logger.getLogger(nextName).log(inLevel,inEvent,inExcept);
			}
		}
	}

	
	/**
	 * Returns an empty array for null or empty input, never null. The copy is shallow, and
	 * duplicate names are kept.
	 */
	private String[] copyLoggerNameArray(String[] inSource)
	{
		String[] returnArray = new String[0];
		if ((inSource != null) && (inSource.length > 0))
		{
			returnArray = new String[inSource.length];
			System.arraycopy(inSource,0,returnArray,0,inSource.length);
		}

		return returnArray;
	}


	/**
	 * Builds the property map for one event. The logger's own properties go in first and the
	 * message context's second, so the context wins on a duplicate key. Example: logger {a=1, b=2}
	 * and context {b=9, c=3} give {a=1, b=9, c=3}. A null context yields a plain copy.
	 */
	private Map<String,String> mergeOptProps(LogMessageContext inCtx)
	{
		Map<String,String> returnMap = new HashMap<String,String>();

		returnMap.putAll(_optionalProps);

		if (inCtx != null)
		{
			String[] ctxKeys = inCtx.getOptionalPropertyKeys();
			if ((ctxKeys != null) && ctxKeys.length > 0)
			{
				for (String nextKey : ctxKeys)
				{
					// A null value from the context is stored as is; HashMap accepts it.
					returnMap.put(nextKey,inCtx.getOptionalProperty(nextKey));
				}
			}
		}

		return returnMap;
	}


	/**
	 * Rebuilds _loggerName as base.component.subcomponent, leaving out null or empty parts
	 * together with their dot. Examples: "base", "comp", "sub" gives "base.comp.sub"; "", "comp",
	 * "sub" gives "comp.sub"; "base", "", "sub" gives "base.sub"; all empty gives "".
	 */
	private final void refreshLogger()
	{
		// Skipped while _loggerName is null, as during construction, so no logger is looked up
		// before a name exists.
		Level saveLevel = (_loggerName==null) ? null : this.getLog4jLogger().getLevel();

		String baseName = _factoryCtx.getBaseLoggerName();
		// A null base name counts as empty, so the name starts with the first non-empty id.
		if (baseName == null)
		{
			baseName = EMPTY_STR;
		}

		StringBuilder buff = new StringBuilder(baseName);
		if ((_componentId != null) && (_componentId.length() > 0))
		{
			// No dot is added before the first non-empty part.
			if (buff.length() > 0)
			{
				buff.append(WmJournalLogger.DOT_STR);
			}
			buff.append(_componentId);
		}
		if ((_subcomponentId != null) && (_subcomponentId.length() > 0))
		{
			if (buff.length() > 0)
			{
				buff.append(WmJournalLogger.DOT_STR);
			}
			buff.append(_subcomponentId);
		}

		_loggerName = buff.toString();

		// Only a level that was set explicitly is reapplied. An inherited (null) level leaves the
		// logger untouched.
		if (saveLevel != null)
		{
			this.getLog4jLogger().setLevel(saveLevel);
		}
	}
}
