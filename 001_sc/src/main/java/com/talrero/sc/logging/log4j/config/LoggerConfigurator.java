package com.talrero.sc.logging.log4j.config;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.logging.log4j.WmLogManager;

import java.io.File;
import java.io.IOException;

/**
 * Helper class that sets up Log4J logging by using Log4J configuration
 * files in either XML or INI format.
 *
 */
public class LoggerConfigurator {
  static final String BUNDLE_NAME =
    ResourceHelper.getBundleName(LoggerConfigurator.class);

  /** Default watchdog sleep period. */
  protected static final long DEFAULT_WATCH_PERIOD = 5000;

  /** Watchdog thread sleep period in millseconds. */
  long watchPeriod;

  /** Name of config file. */
  String configFileName;

  /** The watchdog registered with this configurator. */
  InterruptableFileWatchdog watcher;

  /**
   * Creates a logger configurator that watches a file for changes.
   * 
   * @param configFileName Name of a Log4J configuration file (INI or
   * XML type).
   * @param watchPeriod Millisecond interval to check file for changes.
   */
  public LoggerConfigurator(
    final String configFileName, final long watchPeriod
  ) {
    // Checked here and again in start(), because the fields are package-visible and may change
    // after construction.
    if (watchPeriod <= 0) {
      throw new IllegalArgumentException(
        "Parameter 'watchPeriod' must be " + "greater than zero"
      );
    }

    if (configFileName == null) {
      throw new IllegalArgumentException(
        "Parameter 'configFileName' must " + "not be null"
      );
    }

    this.configFileName = configFileName;
    this.watchPeriod = watchPeriod;
  }

  /**
   * Creates a logger configurator that watches a file for changes
   * at the default five-second interval.
   * @param configFileName name of a Log4J configuratoin file (INI or XML type)
   */
  public LoggerConfigurator(final String configFileName) {
    this(configFileName, DEFAULT_WATCH_PERIOD);
  }

  /**
   * Starts the file watcher process, thereby initializing the Log4J logger setup.
   */
  public void start() throws IOException {
    if (watchPeriod <= 0) {
      throw new IllegalArgumentException(
        "'watchPeriod' must be greater than zero"
      );
    }
    
    if (configFileName == null) {
      throw new IllegalArgumentException(
        "'configFileName' must not be null"
      );
    }

    File configFile = new File(configFileName);
    // A missing file fails start(). The running watchdog, by contrast, only logs a debug message
    // once.
    if (!configFile.exists()) {
      LocalizedMessage lm = new LocalizedMessage(
        "LoggerConfig.ErrorMissingConfigFile",
        new Object[]{configFile.getAbsolutePath()}, BUNDLE_NAME,
        Thread.currentThread().getContextClassLoader()
      );
      throw new IOException(lm.getMessage());
    }

    // Restarting shuts down the earlier watcher first, so one configurator drives at most one
    // thread.
    if (watcher != null) {
      // stop watching prev config file
      stop();
    }

    // The suffix test is case-sensitive: "log4j.XML" goes to the properties watcher.
    if (configFileName.endsWith(".xml")) {
      watcher = new XMLWatchdog(WmLogManager.getDefault(), configFileName);
    } else {
      watcher = new PropertiesWatchdog(configFileName);
    }
    watcher.setDelay(watchPeriod);
    String threadName = "Log4JConfigurationWatcherThread["
      + configFileName + ']';
    watcher.setName(threadName);
    // The first configuration is applied only after one watch period, because run() sleeps before
    // its first check.
    watcher.start();
  }

  /**
   * Stops the file watcher process immediately.
   */
  public void stop() {
    if (watcher != null) {
      // The flag is set before the interrupt so the woken thread exits without running another
      // check.
      watcher.setShutdown(true);
      watcher.interrupt();
      watcher = null;
    }
  }
}
