package com.talrero.sc.logging.log4j2.util;

import com.talrero.sc.logging.log4j2.filter.WmLoggerFilter;

import java.io.Serializable;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * <p>
 * This class is meant to be a util tool for manipulate
 * Log4j 2 programmatical configuration at runtime.
 * </p>
 * <p>It simplifies add, remove or change Log4j 2 settings on fly like logger level
 * by logger name</p>
 * 
 */
  
public class Log4j2ConfigurationTools {
  
  /**<p>Returns Log4j2 layout with date, level, logger name and message.</p>
   *
   * @return Pattern layout
   */
  
  public static Layout<? extends Serializable> getDefaultLayout() {
    // Neither flag is set. This pattern has no throwable converter, so a logged exception's stack
    // trace is left out of the output.
    return getDefaultLayout(false, false);
  }

  /**<p>Returns Log4j2 layout with date, level, logger name
   * and message for writing exceptions (optional) or suppress console output (optional).</p>
   * 
   * @param writeExceptions should exceptions be written?
   * @param supressConsole should console output be suppressed?
   * @return Pattern layout
   */
  
  public static Layout<? extends Serializable> getDefaultLayout(boolean writeExceptions, boolean supressConsole) {
    // Each event is written as the logger name in parentheses, three custom fields in brackets, a
    // timestamp with milliseconds and zone, the level, the message and a line separator.
    // withNoConsoleNoAnsi(true) drops ANSI escape codes when no console is attached; it does not
    // stop any output.
    return PatternLayout.newBuilder().withPattern("(%c) [%scgComp.%scgSubComp.%scgMsgKey] %d{yyyy-MM-dd HH:mm:ss.SSS zzz} %level: %m%n").withAlwaysWriteExceptions(writeExceptions).withNoConsoleNoAnsi(supressConsole).build();
  }

  /**<p>Removes an appender with provided name from given logger name.</p>
   *
   * @param loggerName the name of the logger
   * @param appName the name of the appender to remove
   */
  
  public static void removeAppender(String loggerName, String appName) {
    
    removeAppender(loggerName, appName, null);
    
  }

  /**<p>Removes an appender with provided name from given logger name.</p>
   *
   * <p>If no context is provided, the context returned by
   * getLoggerContext(false) is used.</p>
   * 
   * @param loggerName the name of the logger
   * @param appName the name of the appender to remove
   * @param ctx context with active Log4j 2 configuration
   */
  
  public static void removeAppender(String loggerName, String appName, LoggerContext ctx) {
    
    // A null context falls back to the loggers' context from getLoggerContext(false); the other
    // methods here do the same.
    LoggerContext log4jCtx = (ctx == null) ? getLoggerContext(false) : ctx;

    Configuration config = log4jCtx.getConfiguration();
    
    // getLoggerConfig never returns null. It yields the config for exactly this name or, failing
    // that, the nearest ancestor, down to the root; the name check below tells the two apart.
    LoggerConfig logCfg = config.getLoggerConfig(loggerName);

    //check if a logger config exists for exactly this logger name
    if (logCfg.getName().equals(loggerName)) {
      
      // Appenders inherited from ancestors are not listed here, so only an appender attached to
      // this exact config is removed. Otherwise nothing changes and loggers are not refreshed.
      Map<String, Appender> apps = logCfg.getAppenders();
      
      if (apps.keySet().contains(appName)) {
        
        logCfg.removeAppender(appName);
        
        //apply configuration override: flushes all loggers and forces them to be recreated and reconfigured lazily.
        log4jCtx.updateLoggers(); //actual changes to config
        
      }

    }
    
      
  }    
     
  /**<p>Sets new logger level and additive flag
   * for logger name that matches provided name.
   * If no logger exists with such name - it will be
   * created inheriting configuration from same packages</p>
   * 
   * @param loggerName the name of the logger
   * @param level logger level
   * @param isAdditive logger additive flag
   */
  
  public static void setLoggerLevel(String loggerName, Level level, boolean isAdditive) {

    setLoggerLevel(loggerName, level, isAdditive, null);

  }

  /**<p>Sets new logger level and additive flag
   * for logger name that matches provided name.
   * If no logger exists with such name - it will be
   * created inheriting configuration from same packages</p>
   * 
   * <p>If no context is provided, the context returned by
   * getLoggerContext(false) is used.</p>
   * 
   * @param loggerName the name of the logger
   * @param level logger level
   * @param isAdditive logger additive flag
   * @param ctx context with active Log4j 2 configuration
   */
  
  public static void setLoggerLevel(String loggerName, Level level, boolean isAdditive, LoggerContext ctx) {
  
    LoggerContext log4jCtx = (ctx == null) ? getLoggerContext(false) : ctx;

    Configuration config = log4jCtx.getConfiguration();
    
    // As in removeAppender, this may be an ancestor's config; only an exact match is changed in
    // place.
    LoggerConfig logCfg = config.getLoggerConfig(loggerName);

      //check if a logger config exists for exactly this logger name
    if (!logCfg.getName().equals(loggerName)) {
      
      // The new config gets no appenders of its own and reaches appenders only through its
      // ancestors. With isAdditive false, nothing is written for this name until an appender is
      // added.
      AppenderRef[] refs = new AppenderRef[]{};
      
      // "true" is the includeLocation setting; properties and filter are left null.
      logCfg = LoggerConfig.createLogger(isAdditive, level, loggerName, "true", refs, null, config, null);

      config.addLogger(loggerName, logCfg);

      // A newly created config is started before loggers route events through it.
      logCfg.start();
      
    } else {
        
      logCfg.setLevel(level);
    }      
    
    // Needed in both branches so that Logger instances already handed out pick up the new or
    // changed config.
    log4jCtx.updateLoggers(); //actual changes to config
    
  }      
  
  /**<p>Sets new logger additiviy flag
   * for logger name that matches provided name.
   * If no logger exists with such name - it will be
   * created inheriting configuration from same packages</p>
   * 
   * @param loggerName the name of the logger
   * @param isAdditive logger additive flag
   */
  
  public static void setLoggerAdditivity(String loggerName, boolean isAdditive) {

    setLoggerAdditivity(loggerName, isAdditive, null);

  }

  /**<p>Sets new logger additivity flag
   * for logger name that matches provided name.
   * If no logger exists with such name - it will be
   * created inheriting configuration from same packages</p>
   * 
   * <p>If no context is provided, the context returned by
   * getLoggerContext(false) is used.</p>
   * 
   * @param loggerName the name of the logger
   * @param isAdditive logger additive flag
   * @param ctx context with active Log4j 2 configuration
   */
  
  public static void setLoggerAdditivity(String loggerName, boolean isAdditive, LoggerContext ctx) {

    LoggerContext log4jCtx = (ctx == null) ? getLoggerContext(false) : ctx;

    Configuration config = log4jCtx.getConfiguration();
    
    LoggerConfig logCfg = config.getLoggerConfig(loggerName);

      //check if a logger config exists for exactly this logger name
    if (!logCfg.getName().equals(loggerName)) {
      
      AppenderRef[] refs = new AppenderRef[]{};
      
      // The new config copies the level the logger currently resolves to, so adding it does not
      // change what is logged. Its additivity is replaced just below.
      logCfg = LoggerConfig.createLogger(false, LogManager.getLogger(loggerName).getLevel(), loggerName, "true", refs, null, config, null);

      config.addLogger(loggerName, logCfg);

      logCfg.start();
      
    }      
        
    // Applies to a pre-existing exact config as well as to a freshly created one.
    logCfg.setAdditive(isAdditive);
    
    log4jCtx.updateLoggers(); //actual changes to config
    
  }      
  
  /**<p>Gets the direct parent logger for logger name,
   * if any</p>
   *
   * @param loggerName name of the logger
   * @return parent logger, if any
   */
  
  public static Logger getParentLogger(String loggerName) {

    return getParentLogger(loggerName, null);
    
  }

  /**<p>Gets the direct parent logger for logger name,
   * if any</p>
   *
   * <p>If no context is provided, the context returned by
   * getLoggerContext(false) is used.</p>
   * 
   * @param loggerName name of the logger
   * @param ctx context with active Log4j 2 configuration
   * @return parent logger, if any
   */
  
  public static Logger getParentLogger(String loggerName, LoggerContext ctx) {

    LoggerConfig parentCfg = getParentConfig(loggerName, ctx);

    // The root config's name is the empty string, so a root parent maps to the root logger.
    return (parentCfg == null) ? null : LogManager.getLogger(parentCfg.getName());
    
  }  
  
  /**<p>Gets the level of direct parent logger for logger name,
   * if any</p>
   * 
   * @param loggerName name of the logger
   * @return parent logger level, if any
   */
  
  public static Level getParentLevel(String loggerName) {
    
    return getParentLevel(loggerName, null);
    
  }

  /**<p>Gets the level of direct parent logger for logger name,
   * if any</p>
   * 
   * <p>If no context is provided, the context returned by
   * getLoggerContext(false) is used.</p>
   * 
   * @param loggerName name of the logger
   * @param ctx context with active Log4j 2 configuration
   * @return parent logger level, if any
   */
  
  public static Level getParentLevel(String loggerName, LoggerContext ctx) {
    
    LoggerConfig parentCfg = getParentConfig(loggerName, ctx);
    
    return (parentCfg == null) ? null : parentCfg.getLevel();
    
  }  
   
  /**<p>Gets direct parent configuration for logger name,
   * if any</p>
   *
   * @param loggerName name of the logger
   * @param ctx context with active Log4j 2 configuration
   * @return parent configuration, if any
   */
  
  private static LoggerConfig getParentConfig(String loggerName, LoggerContext ctx) {
    
    LoggerContext log4jCtx = (ctx == null) ? getLoggerContext(false) : ctx;
    
    Configuration config = log4jCtx.getConfiguration();
    
    LoggerConfig logCfg = config.getLoggerConfig(loggerName);

    // For an exact config this is its parent; otherwise the resolved nearest ancestor is itself
    // the parent. The root has no parent, so the result can be null.
    return logCfg.getName().equals(loggerName) ? logCfg.getParent() : logCfg;
 
    }  
  
  /**<p>Gets LoggerContext from Log4j2-api
   * as Log4j2-core equivalent</p>
   *
   * @param inFlag flag passed on to LogManager.getContext
   * @return shared Log4j configuration context
   */
  public static LoggerContext getLoggerContext(boolean inFlag) {
    // The cast throws ClassCastException when the Log4j API is bound to another implementation.
    // true selects the current context, and false selects the one appropriate for the caller.
    return (LoggerContext)LogManager.getContext(inFlag);
  }

  /**<p>Adds a new appender for logger name.
   * If logger exists - it will not inherit
   * parents' config and will use its own one
   * instead. If no logger exists - it will be
   * created with setting additivity false</p>
   * 
   * <p>The context returned by getLoggerContext(false) is used.</p>
   *
   * @param logger the logger
   * @param appender the appender to add
   * @param level logging level to use
   */

  public static void addAppender(Logger logger, Appender appender, Level level) {
   
    addAppender(logger, appender, level, null);

  }

  /**<p>Adds a new appender for logger name.
   * If logger exists - it will not inherit
   * parents' config and will use its own one
   * instead. If no logger exists - it will be
   * created with setting additivity false</p>
   * 
   * <p>If no context is provided, the context returned by
   * getLoggerContext(false) is used.</p>
   *
   * @param logger the logger
   * @param appender the appender to add
   * @param level logging level to use
   * @param ctx context with active Log4j 2 configuration
   */
  
  public static void addAppender(Logger logger, Appender appender, Level level, LoggerContext ctx) {
   
    LoggerContext log4jCtx = (ctx == null) ? getLoggerContext(false) : ctx;

    Configuration config = log4jCtx.getConfiguration();
    
    String loggerName = logger.getName();
    // Either the exact config for this name or an ancestor's; the name check below decides which
    // branch runs.
    LoggerConfig logCfg = config.getLoggerConfig(loggerName);
    
    String appName = appender.getName();

      //check if a logger config exists for exactly this logger name
    if (logCfg.getName().equals(loggerName)) {
      
      Map<String, Appender> cfgApps = logCfg.getAppenders();
      
      // Removing a same-named appender first keeps one entry per name, so the new instance
      // replaces the old one.
      if (cfgApps.containsKey(appName)) {
        
        logCfg.removeAppender(appName);
        
      }
        
    } else {
      
      AppenderRef[] refs = new AppenderRef[]{}; //no refs available
        
        // The new config has the given level, no appender refs and additivity off, so events stop
        // reaching ancestors' appenders.
        logCfg = LoggerConfig.createLogger(false, level, loggerName, "true", refs, null, config, null);
        
        logCfg.setAdditive(false); //do not pass events on to parent loggers
        
        config.addLogger(loggerName, logCfg);
    
    }      
        
    // With null level and filter, the appender receives every event that passes the logger's own
    // level and filter. It is only attached here, not registered in the configuration's appender
    // map.
    logCfg.addAppender(appender, null, null);
    
    //apply configuration override: flushes all loggers and forces them to be recreated and reconfigured lazily.
    log4jCtx.updateLoggers();
    
  }

  /**<p>Adds a new appender for logger with given name.
   * If logger exists - it will not inherit
   * parents' config and will use its own one
   * instead. If no logger exists - it will be
   * created with setting additivity false</p>
   *
   * @param loggerName the logger name
   * @param appender the appender to add
   * @param level logging level to use
   */
  
  public static void addAppender(String loggerName, Appender appender, Level level) {
    
    // The name is turned into a Logger only to be read back through getName.
    addAppender(LogManager.getLogger(loggerName), appender, level);
    
  }

  /**<p>Adds a new appender for logger with given name.
   * If logger exists - it will not inherit
   * parents' config and will use its own one
   * instead. If no logger exists - it will be
   * created with setting additivity false</p>
   * 
   * <p>If no context is provided, the context returned by
   * getLoggerContext(false) is used.</p>
   *
   * @param loggerName the logger name
   * @param appender the appender to add
   * @param level logging level to use
   * @param ctx context with active Log4j 2 configuration
   */
  
  public static void addAppender(String loggerName, Appender appender, Level level, LoggerContext ctx) {
    
    addAppender(LogManager.getLogger(loggerName), appender, level, ctx);
    
  }

  /**<p>Adds the appender to the configuration
   * if no appender with the same name is configured yet.</p>
   *
   * @param appender the appender to add
   */
  
  public static void addAppender(Appender appender) {
    
    addAppender(appender, null);
    
  }
  
  /**<p>Adds the appender to the configuration
   * if no appender with the same name is configured yet.</p>
   * 
   * <p>If no context is provided, the context returned by
   * getLoggerContext(false) is used.</p>
   *
   * @param appender the appender to add
   * @param ctx context with active Log4j 2 configuration
   */
  
  public static void addAppender(Appender appender, LoggerContext ctx) {
        
    LoggerContext log4jCtx = (ctx == null) ? getLoggerContext(false) : ctx;

    Configuration config = log4jCtx.getConfiguration();
    
    // An appender already registered under the same name wins, and the argument is ignored without
    // notice. No loggers are refreshed because registering attaches the appender to no logger.
    if (config.getAppender(appender.getName()) == null) {
      
      config.addAppender(appender);
      
    }
    
  }
  
  /**
   * <p>Add filter to specific named logger</p>
   *
   * @param loggerName the logger name
   * @param filterPattern filter pattern
   * @param matchResult result if message matches filter
   * @param mismatchResult result if message doesn't match filter
   * @param ctx context with active Log4j 2 configuration
   */
  
  public static void addFilterToLogger(String loggerName, String filterPattern, Filter.Result matchResult, Filter.Result mismatchResult, LoggerContext ctx) {
    
    // The filter is built before the configuration is touched, so a failure here leaves it
    // unchanged.
    WmLoggerFilter logFilter = WmLoggerFilter.createFilter(filterPattern, matchResult, mismatchResult); //create filter
    
    LoggerContext log4jCtx = (ctx == null) ? getLoggerContext(false) : ctx;

    Configuration config = log4jCtx.getConfiguration();
    
    LoggerConfig logCfg = config.getLoggerConfig(loggerName);
    
    if (logCfg.getName().equals(loggerName)) {
      
      // LoggerConfig.addFilter merges with an existing filter into a composite. Removing the
      // previous one first makes the new filter replace it instead.
      Filter prevFilter = logCfg.getFilter(); //get existing
      
      if (prevFilter != null) {
        
        logCfg.removeFilter(prevFilter); //remove from original location
        
      }      
    
    } else {
      
      AppenderRef[] refs = new AppenderRef[]{}; //no refs available
      
      // The new config keeps the level the logger currently resolves to.
      Level level = LogManager.getLogger(loggerName).getLevel();
      
      logCfg = LoggerConfig.createLogger(false, level , loggerName, "true", refs, null, config, null);
      
      logCfg.setAdditive(false); //do not pass events on to parent loggers
      
      // The new exact config shadows its ancestors' level and, with additivity off, their
      // appenders.
      config.addLogger(loggerName, logCfg); //overrides root & inheritance
      
    }
    
    logCfg.addFilter(logFilter);
    
    // Refreshes existing loggers so the filter applies to them.
    log4jCtx.updateLoggers();
      
  }  
  
}
