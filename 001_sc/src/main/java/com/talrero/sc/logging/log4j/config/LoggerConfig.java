package com.talrero.sc.logging.log4j.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that contains a Log4J &lt;logger&gt; XML element definition.
 * Will be adorned with methods as necessary.
 */
public class LoggerConfig {
  /** New Line String. */
  static final String NL = System.getProperty("line.separator");

  /** Name of the root logger. */
  public static final String ROOT_NAME = "root";

  /** Logger's name. */
  private String name;

  /** The logger's level. */
  private String level;

  /** Does this logger have additivity? */
  private boolean additivity;

  /** Is this logger bridged to elsewhere? */
  private boolean bridged;

  /** List of names of appenders of this logger. */
  private ArrayList<String> appenderRefs;

  /** Instantiate this config. */
  public LoggerConfig() {
    // Name and level stay null; the appender list is empty, additivity is on and bridged is off.
    this(null, null, null);
  }

  /**
   * Creates a LoggerConfig object.
   * @param inName	the logger name
   */
  LoggerConfig(final String inName) {
    this(inName, null, null);
  }

  /**
   * Creates a LoggerConfig object.
   * @param inName	the logger name
   * @param inLevel	the logger level name
   */
  LoggerConfig(final String inName, final String inLevel) {
    this(inName, inLevel, null);
  }

  /**
   * Creates a LoggerConfig object.
   * @param inName  the logger name
   * @param inLevel the logger level name
   * @param inApps  list of the names of the Appenders that are associated
   *   with this Logger
   */
  LoggerConfig(
    final String inName, final String inLevel, final List<String> inApps
  ) {
    // Every constructor ends here, so each new config starts with additivity true and bridged
    // false unless the caller changes them.
    setName(inName);
    setLevel(inLevel);
    saveAppenders(inApps);
    setAdditivity(true);
    setBridged(false);
  }

  /**
   * Gets the name of this logger.
   * @return a <code>String</code> value
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of this logger.
   * @param inName a <code>String</code> value
   */
  public void setName(final String inName) {
    name = inName;
  }

  /**
    * Gets the log level for this logger.
   * @return a <code>String</code> value
   */
  public String getLevel() {
    return level;
  }

  /**
    * Sets the log level for this logger.
   * @param inLevel a <code>String</code> value
   */
  public void setLevel(final String inLevel) {
    level = inLevel;
  }

  /**
    * Get the additivity flag for this Logger instance.
    * @return  true if this Logger is additive, false otherwise.
    * @see     #setAdditivity
    */
  boolean additivityOn() {
    return additivity;
  }

  /**
   * Sets the additivity flag for this logger.
   * @param inFlag a <code>boolean</code> value
   */
  public void setAdditivity(final boolean inFlag) {
    additivity = inFlag;
  }

  /**
   * Is this logger bridged?
   *
   * @return a <code>boolean</code> value, which is 'true' if bridged, 'false' if not bridged.
   */
  public boolean isBridged() {
    return bridged;
  }

  /**
   * Sets whether this logger is bridged.
   * @param inFlag a <code>boolean</code> value
   */
  public void setBridged(final boolean inFlag) {
    bridged = inFlag;
  }

  /** Get the names of the Appenders associated with this object.
   * @return list of appender names<br>
    * May return an empty list<br>
    * Will never return null
   */
  public String[] getAppenderNames() {
    // Returns a new array each call, so callers cannot alter the stored list through it.
    return (appenderRefs == null) ? new String[0] :
        appenderRefs.toArray(new String[appenderRefs.size()]);
  }

  /** Sets the appenders associated with this logger.
   * @param inApps	names of Appenders
    * If null or empty, logger has no appenders<br>
    * May include names of non-existent Appenders
   */
  public void saveAppenders(final List<String> inApps) {
    // Replaces any earlier list and copies the entries, so later changes to inApps do not reach
    // this config. Duplicates and null names are kept as given.
    appenderRefs = new ArrayList<String>();
    if (inApps != null) {
      if (inApps.size() > 0) {
        appenderRefs.addAll(inApps);
      }
    }
  }

  @Override
  public Object clone() {
    // The appender list is copied, so the clone and the original never share a list. Name and
    // level are immutable strings.
    List<String> refsCopy = new ArrayList<String>();
    refsCopy.addAll(appenderRefs);
    LoggerConfig returnCfg = new LoggerConfig(name, level, refsCopy);
    returnCfg.setAdditivity(additivity);
    returnCfg.setBridged(bridged);
    return returnCfg;
  }

  /**
   * Produces a string representation of this object.
   * @return a <code>String</code> value
   */
  String dump() {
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
      inBuff.append("name: ");
      inBuff.append(getName());

      inBuff.append(", level: ");
      inBuff.append(getLevel());

      inBuff.append(", additivity: ");
      inBuff.append(additivityOn());

      inBuff.append(", bridged: ");
      inBuff.append(isBridged());
      // Example: "name: a.b, level: DEBUG, additivity: true, bridged: false", a newline, then
      // "appender refs:A, B". An empty list prints just "appender refs:".
      inBuff.append(NL);

      String[] apps = getAppenderNames();
      inBuff.append("appender refs:");
      boolean first = true;
      for (String nextRef : apps) {
        if (first) {
          first = false;
        } else {
          inBuff.append(", ");
        }
        inBuff.append(nextRef);
      }
      inBuff.append(NL);
    }
  }
}
