package com.talrero.sc.security.keystoreaccessor.logging;

import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import org.apache.logging.log4j.Level;

/**
*  AccessorLogConstants
*  Land of all constants that must be common across all logging within keyStoreAccessorImpl
*/
public interface AccessorLogConstants {
  /*
  * <p>Identification properties (used as appropriate)
  * - component: identifies the component (product) under which code resides (required)
  * - subcomponent: identifies the subcomponent (sub-product) under which code resides (optional)
  * - package: identifies the package under which code resides (required)
  * - subpackage: identifies the subpackage under which code resides (optional)
  * - class: identifies the class where the code resides (required)
  * - method: identifies the method where the code is currently executing (required)
  * </p>
  */
  public static final String COMPONENT_ID = "KSA";
  /**
   * ACCESSOR_ID and CONFIG_ID are identifiers used alongside COMPONENT_ID when tagging log entries
   * from this code.
   */
  public static final String ACCESSOR_ID = "keyStoreAccessor";
  public static final String CONFIG_ID = "Config";

  /*
  * Log Levels for logging messages..
  */
  public static final Level OFF = WmJournalLogger.OFF;
  /**
   * Each level is an alias of the matching WmJournalLogger constant, not a separate definition, so
   * thresholds set here and in the journal logger always agree.
   */
  public static final Level ALL = WmJournalLogger.ALL;
  public static final Level TRACE = WmJournalLogger.TRACE;
  public static final Level DEBUG = WmJournalLogger.DEBUG;
  public static final Level INFO = WmJournalLogger.INFO;
  public static final Level WARN = WmJournalLogger.WARN;
  public static final Level ERROR = WmJournalLogger.ERROR;
  public static final Level FATAL = WmJournalLogger.FATAL;
}
