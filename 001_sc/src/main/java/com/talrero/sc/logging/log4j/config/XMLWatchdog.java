package com.talrero.sc.logging.log4j.config;

import com.talrero.sc.logging.log4j.WmLogManager;

/**
 * Simple class that watches an XML logging configuration file and, whenever
 * it changes, calls the log manager's initLoggers() method to reconfigure logging.
 *
 */
public class XMLWatchdog extends InterruptableFileWatchdog {
  private static final String FS = "/";
  private static final String CONFIG_DIR_PROP_KEY = "com.talrero.sc.config.configRoot";
  private static final String DEFAULT_CONFIG_DIR = "./config";

  private WmLogManager _manager;
  private String _shortFileName;

  /**
   * Instantiate this object and watch for a configuration file whose name is derived
   * from the given string. The file is looked up under the configuration root directory,
   * taken from a system property or defaulting to "./config".<br>
   * Will prepend extra strings to the given file name as necessary...
   *
   * @param mgr log manager to reinitialize when the file changes.
   * @param filename relative path of the configuration file.
   */
  public XMLWatchdog(WmLogManager mgr, final String filename) {
    // The superclass watches the derived path under the config root, while doOnChange passes the
    // original short name to the manager.
    super(deriveRelativePath(filename));

    _manager = mgr;
    _shortFileName = filename;
  }

  /**
   * Asks the log manager to reinitialize its loggers from the watched file.
   */
  @Override
  public void doOnChange() {
    _manager.initLoggers(_shortFileName);
  }

  private static String deriveRelativePath(final String filename) {
    String cfgDir =
      System.getProperty(
        CONFIG_DIR_PROP_KEY, DEFAULT_CONFIG_DIR
      );
    // Example with the default root: "a.xml" becomes "./config//logging/a.xml", and
    // "logging/a.xml" becomes "./config/logging/a.xml".
    return cfgDir + FS + normalizeFileName(filename);
  }

  private static String normalizeFileName(final String inFileName) {
    StringBuilder returnBuff = new StringBuilder(inFileName);
    // The test is a plain, case-sensitive prefix match, so "loggingA.xml" is also left unprefixed.
    if (!inFileName.startsWith("logging")) {
      returnBuff = new StringBuilder(FS);
      returnBuff.append("logging");
      returnBuff.append(FS);
      returnBuff.append(inFileName);
    }

    return returnBuff.toString();
  }
}
