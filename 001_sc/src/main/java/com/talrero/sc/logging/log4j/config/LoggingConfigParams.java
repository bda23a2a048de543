package com.talrero.sc.logging.log4j.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This object holds parameters used to set up the logging in a Log4J-enabled
 * application. Instances of this object are typically offered to
 * <code>com.talrero.sc.logging.log4j.WmLogManager</code> instances, which
 * in return use them to configure logging.
 *
 */
public class LoggingConfigParams {
  /** New Line String. */
  static final String NL = System.getProperty("line.separator");

  /** Map of appenders, keyed by name. */
  Map<String,AppenderConfig> appenders = new HashMap<String,AppenderConfig>();

  /** Map of loggers, keyed by name. */
  Map<String,LoggerConfig> loggers = new HashMap<String,LoggerConfig>();

  /** root logger */
  LoggerConfig root = new LoggerConfig(LoggerConfig.ROOT_NAME);

  /** The hierarchy-wide threshold. */
  String threshold = null;

  /**
   * These defaults are used only by getDefaultParams.
   */
  private static final String DEFAULT_THRESHOLD = "INFO";

  private static final String DEFAULT_ROOT_LEVEL = "INFO";

  private static final String DEFAULT_APPENDER_NAME = "STDOUT";

  private static final String DEFAULT_APPENDER_CLASS =
    "org.apache.log4j.ConsoleAppender"
  ;

  private static final String DEFAULT_APPENDER_PROP_KEY = "target";

  private static final String DEFAULT_APPENDER_PROP_VALUE = "System.out";

  private static final String DEFAULT_LAYOUT_CLASS =
    "com.talrero.sc.logging.log4j.DefaultG8dEventLayout"
  ;

  /**
   * Gets the level of the root logger.
   * @return a <code>String</code> value
   */
  public String getRootLoggerLevel() {
    return root.getLevel();
  }

  /** Gets the names of the appenders employed by the root logger.  */
  public String[] getRootLoggersAppenderNames() {
    return root.getAppenderNames();
  }

  /**
   * Sets the root logger configuration for these parameters.
   * @param inCfg a <code>LoggerConfig</code> value
   */
  public void setRootLogger(final LoggerConfig inCfg) {
    root = inCfg;
  }

  /** Returns the hierarchy-wide threshold that applies to all configured Loggers.  */
  public String getHierarchyThreshold() {
    return threshold;
  }

  /**
   * Sets the hierarchy-wide threshold that applies to all configured Loggers.
   * @param inStr a <code>String</code> value
   */
  public void setHierarchyThreshold(final String inStr) {
    threshold = inStr;
  }

  /**
   * Adds a logger config element contained in these parameters.
   * @param inCfg a <code>LoggerConfig</code> value
   */
  public void addLogger(final LoggerConfig inCfg) {
    if (inCfg != null) {
      // Keyed by name, so a second logger with the same name replaces the first. Root is held
      // separately and never appears in this map or in getLoggerNames.
      loggers.put(inCfg.getName(), inCfg);
    }
  }

  /**
   * Returns the names of all configured loggers.
   * @return an <code>String</code> array
   */
  public String[] getLoggerNames() {
    // Order follows the HashMap, not insertion order, so dump output order can vary.
    return loggers.keySet().toArray(new String[loggers.size()]);
  }

  /**
   * Gets the level config attached to the given logger name.
   * @param inName a <code>String</code> value
   * @return a <code>String</code> value
   */
  public String getLoggerLevel(final String inName) {
    // This and the next lookups use the loggers map only. For "root" they give null, false or an
    // empty array; only getLoggerConfig maps that name to the root field.
    LoggerConfig cfg = loggers.get(inName);
    return (cfg == null) ? null : cfg.getLevel();
  }

  /**
   * Returns whether the given logger is 'bridged'.
   *
   * @param inName a <code>String</code> object
   * @return a <code>boolean</code> value, which is 'true' if bridged, 'false' if not bridged.
   */
  public boolean isLoggerBridged(final String inName) {
    LoggerConfig cfg = loggers.get(inName);
    return (cfg == null) ? false : cfg.isBridged();
  }

  /**
   * Gets whether the given logger has additivity configured 'on'.
   * @param inName a <code>String</code> value
   * @return a <code>boolean</code> value, which is true if "on", false if "off".
   */
  public boolean loggerAdditivityOn(final String inName) {
    LoggerConfig cfg = loggers.get(inName);
    // An unknown logger reports additivity false, although a new LoggerConfig defaults to true.
    return (cfg == null) ? false : cfg.additivityOn();
  }

  /**
   * Gets the logger configuration element with the given name. Will return
   * null if no such element exists.
   *
   * @param inName a <code>String</code> value
   * @return a <code>LoggerConfig</code> object
   */
  public LoggerConfig getLoggerConfig(final String inName) {
    // "root" always resolves to the root field, even if a logger named "root" was added to the
    // map.
    return (LoggerConfig.ROOT_NAME.equals(inName)) ? root : loggers.get(inName);
  }

  /**
   * Returns all appenders associated with the given logger.
   * @param inName a <code>String</code> value
   * @return a <code>String</code> array
   */
  public String[] getLoggersAppenderNames(final String inName) {
    LoggerConfig cfg = loggers.get(inName);
    return (cfg == null) ? new String[0] : cfg.getAppenderNames();
  }

  /**
   * Gets the names of appenders that are given as properties in the given
   * appender config element.
   * @param inName a <code>String</code> value
   * @return a <code>String</code> array
   */
  public String[] getAppendersAppenderNames(final String inName) {
    AppenderConfig cfg = appenders.get(inName);
    return (cfg == null) ? new String[0] : cfg.getAppenderNames();
  }

  /**
   * Adds an appender configuration to these parameters.
   * @param inCfg a <code>AppenderConfig</code> value
   */
  public void addAppender(final AppenderConfig inCfg) {
    if (inCfg != null) {
      // Keyed by name, so an appender with an existing name replaces the earlier one.
      appenders.put(inCfg.getName(), inCfg);
    }
  }

  /**
   * Gets the an appender configuration contained in these parameters.
   * @param inAppName name of the appender configuration element to get.
   * @return a <code>AppenderConfig</code> object, or null if no such appender
   * is contained in these parameters.
   */
  public AppenderConfig getAppenderConfig(final String inAppName) {
    return appenders.get(inAppName);
  }

  /**
   * Returns the names of all configured appenders.
   * @return an <code>String</code> array
   */
  public String[] getAppenderNames() {
    return appenders.keySet().toArray(new String[appenders.size()]);
  }

  /**
   * Returns whether these configuration parameters have the given appender.
   * 
   * @param inName a <code>String</code> value
   * @return a <code>boolean</code> value
   */
  public boolean hasAppender(final String inName) {
    return appenders.containsKey(inName);
  }

  /**
   * Gets the class of the given appender.
   * 
   * @param inName a <code>String</code> value
   * @return a <code>String</code> value
   */
  public String getAppenderClassName(final String inName) {
    AppenderConfig cfg = appenders.get(inName);
    return (cfg == null) ? null : cfg.getClassName();
  }

  /**
   * Gets the description of the given appender.
   * 
   * @param inName a <code>String</code> value
   * @return a <code>String</code> value
   */
  public String getAppenderDescription(final String inName) {
    AppenderConfig cfg = appenders.get(inName);
    return (cfg == null) ? null : cfg.getDescription();
  }

  /**
   * Get the properties of an appender.
   * @param inName a <code>String</code> value
   * @return a <code>Map</code> value
   */
  public Map<String,String> getAppenderProps(final String inName) {
    AppenderConfig cfg = appenders.get(inName);
    // Yields null when the appender is unknown or has no class/props config.
    ClassPropsConfig cpCfg = (cfg == null) ? null : cfg.getAppenderConfig();
    return (cpCfg == null) ? null : cpCfg.getProps();
  }

  /**
   * Gets the name of the class associated with the 'layout' element
   * of an appender.
   * 
   * @param inName a <code>String</code> value
   * @return a <code>String</code> value
   */
  public String getAppenderLayoutClassName(final String inName) {
    AppenderConfig cfg = appenders.get(inName);
    ClassPropsConfig lCfg = (cfg == null) ? null : cfg.getLayoutConfig();
    return (lCfg == null) ? null : lCfg.getClassName();
  }

  /**
   * Get the properties associated with the 'layout' element of an
   * appender.
   * @param inName a <code>String</code> value
   * @return a <code>Map</code> value
   */
  public Map<String,String> getAppenderLayoutProps(final String inName) {
    AppenderConfig cfg = appenders.get(inName);
    ClassPropsConfig lCfg = (cfg == null) ? null : cfg.getLayoutConfig();
    return (lCfg == null) ? null : lCfg.getProps();
  }

  /**
   * Creates an instance of this object that is set up to employ defaults equivalent
   * to the following listing:<br>
   * <code>
   * <pre>
   * &lt;config&gt;
   *   &lt;appender name="STDOUT" class="org.apache.log4j.ConsoleAppender"&dgt;
   *     &lt;props&dgt;
   *       &lt;prop name="target"&gt;System.out&lt;/prop&gt;
   *     &lt;/props&dgt;
   *     &lt;layout class="com.talrero.sc.logging.log4j.DefaultG8dEventLayout"&dgt;
   *     &lt;/layout&dgt;
   *   &lt;/appender&gt;
   *   &lt;root&dgt;
   *     &lt;level value="INFO"&dgt;
   *     &lt;/level&dgt;
   *     &lt;appender-ref ref="STDOUT"&dgt;
   *   &lt;/root&dgt;
   * &lt;/config&gt;
   * </pre>
   * </code>
   * <br>
   * Note that this implementation builds the configuration in memory and not
   * as an XML document.
   * @return a <code>LoggingConfigParams</code> object
   */
  public static LoggingConfigParams getDefaultParams() {
    // Result: threshold INFO, root at INFO referencing STDOUT, and one console appender STDOUT
    // writing to System.out. No other loggers.
    LoggingConfigParams returnParams = new LoggingConfigParams();

    returnParams.setHierarchyThreshold(DEFAULT_THRESHOLD);

    LoggerConfig rootCfg = getDefaultRootConfig();
    returnParams.setRootLogger(rootCfg);

    AppenderConfig[] appCfgs = getDefaultAppenders();
    for (AppenderConfig nextCfg : appCfgs) {
      returnParams.addAppender(nextCfg);
    }

    return returnParams;
  }
  
  private static LoggerConfig getDefaultRootConfig() {
    ArrayList<String> apps = new ArrayList<String>();
    // Must equal the name of the appender built in getDefaultAppenders so the root reference
    // resolves.
    apps.add(DEFAULT_APPENDER_NAME);
    LoggerConfig returnCfg;
    returnCfg = new LoggerConfig(
      LoggerConfig.ROOT_NAME, DEFAULT_ROOT_LEVEL, apps
    );
    return returnCfg;
  }

  private static AppenderConfig[] getDefaultAppenders() {
    ArrayList<AppenderConfig> returnApps = new ArrayList<AppenderConfig>();
    AppenderConfig appCfg = new AppenderConfig(DEFAULT_APPENDER_NAME);

    HashMap<String,String> props = new HashMap<String,String>();
    props.put(DEFAULT_APPENDER_PROP_KEY, DEFAULT_APPENDER_PROP_VALUE);
    ClassPropsConfig appCpc;
    appCpc = new ClassPropsConfig(DEFAULT_APPENDER_CLASS, props);
    appCfg.setAppenderConfig(appCpc);

    ClassPropsConfig loCpc = new ClassPropsConfig(DEFAULT_LAYOUT_CLASS);
    appCfg.setLayoutConfig(loCpc);

    returnApps.add(appCfg);
    return returnApps.toArray(new AppenderConfig[returnApps.size()]);
  }

  @Override
  public Object clone() {
    LoggingConfigParams returnCfg = new LoggingConfigParams();

    // Deep copy: root, every logger and every appender are cloned, so edits to the copy leave this
    // object unchanged.
    returnCfg.setRootLogger((LoggerConfig) root.clone());

    String threshold = getHierarchyThreshold();
    // An empty threshold is not copied, so the clone holds null instead of "".
    if ((threshold != null) && (threshold.length() > 0)) {
      returnCfg.setHierarchyThreshold(threshold);
    }

    for (String nextKey : loggers.keySet()) {
      LoggerConfig oldCfg = loggers.get(nextKey);
      LoggerConfig newCfg = (LoggerConfig) oldCfg.clone();
      returnCfg.addLogger(newCfg);
    }

    for (String nextKey : appenders.keySet()) {
      AppenderConfig oldCfg = appenders.get(nextKey);
      AppenderConfig newCfg = (AppenderConfig) oldCfg.clone();
      returnCfg.addAppender(newCfg);
    }

    return returnCfg;
  }

  /**
   * Produces a string representation of this object.
   * @return a <code>String</code> value
   */
  public String dump() {
    StringBuilder buff = new StringBuilder();
    dump(buff);
    return buff.toString();
  }

  /**
   * Adds a string representation of this object to the given string buffer.
   * @param inBuff StringBuilder to which the string representation is added.
   */
  void dump(final StringBuilder inBuff) {
    if (inBuff != null) {
      inBuff.append("hierarchy-wide threshold: ");
      inBuff.append(getHierarchyThreshold());
      inBuff.append(NL);

      inBuff.append("root logger; level: ");
      inBuff.append(getRootLoggerLevel());
      inBuff.append(NL);

      String[] apps = getRootLoggersAppenderNames();
      // arrayToString already ends with a newline, so the next append leaves a blank line.
      inBuff.append(arrayToString(apps, "...appender refs: "));
      inBuff.append(NL);

      inBuff.append(dumpLoggerInfo(getLoggerNames()));

      inBuff.append(dumpAppenderInfo(getAppenderNames()));
    }
  }

  /**
   * Example: {"A","B"} with label "x: " gives "x: A, B" plus a newline. An empty array gives "x:
   * none" plus a newline. A null array gives only the label, with no newline.
   */
  private String arrayToString(final String[] inArray, final String inLabel) {
    StringBuilder buff = new StringBuilder(inLabel);
    if (inArray != null) {
      if (inArray.length == 0) {
        buff.append("none");
        buff.append(NL);
      } else {
        boolean first = true;
        for (String nextRef : inArray) {
          if (first) {
            first = false;
          } else {
            buff.append(", ");
          }
          buff.append(nextRef);
        }
        buff.append(NL);
      }
    }

    return buff.toString();
  }

  private String dumpLoggerInfo(final String[] inArray) {
    StringBuilder buff = new StringBuilder();

    if (inArray != null) {
      for (String nextName : inArray) {
        buff.append("logger name: ");
        buff.append(nextName);
        buff.append(NL);

        buff.append("..level: ");
        buff.append(getLoggerLevel(nextName));

        buff.append(", additivity: ");
        buff.append(loggerAdditivityOn(nextName));
        buff.append(NL);

        String[] apps;
        apps = getLoggersAppenderNames(nextName);
        // No newline appended here; arrayToString supplies it.
        buff.append(arrayToString(apps, "...appender refs: "));

        buff.append("..bridged: ");
        buff.append(isLoggerBridged(nextName));
        buff.append(NL);
      }

      // Blank line after the logger section, written only when the name array is non-null.
      buff.append(NL);
    }

    return buff.toString();
  }

  private String dumpAppenderInfo(final String[] inArray) {
    StringBuilder buff = new StringBuilder();

    if (inArray != null) {
      for (String nextName : inArray) {
        buff.append("appender name: ");
        buff.append(nextName);
        buff.append(NL);

        buff.append("..description: ");
        buff.append(getAppenderDescription(nextName));
        buff.append(NL);

        buff.append("..class: ");
        buff.append(getAppenderClassName(nextName));
        buff.append(NL);

        Map<String,String> props = getAppenderProps(nextName);
        // A null map and an empty map are reported the same way.
        if ((props == null) || (props.size() == 0)) {
          buff.append("..appender has no properties!");
          buff.append(NL);
        } else {
          for (String nextKey : props.keySet()) {
            buff.append(
              "...." + nextKey + "==>" + props.get(nextKey)
            );
            buff.append(NL);
          }
        }

        String[] apps;
        apps = getAppendersAppenderNames(nextName);
        buff.append(arrayToString(apps, "...appender refs: "));

        String loClass = getAppenderLayoutClassName(nextName);
        // Layout properties are printed only when a layout class is present.
        if ((loClass == null) || (loClass.length() == 0)) {
          buff.append("..appender has no layout class!");
          buff.append(NL);
        } else {
          buff.append("..layout class: ");
          buff.append(loClass);
          buff.append(NL);

          props = getAppenderLayoutProps(nextName);
          if ((props == null) || (props.size() == 0)) {
            buff.append("..appender layout has no properties!");
            buff.append(NL);
          } else {
            for (String nextKey : props.keySet()) {
              buff.append(
                "...." + nextKey + "==>" + props.get(nextKey)
              );
              buff.append(NL);
            }
          }
        }
      }
    }

    return buff.toString();
  }
}
