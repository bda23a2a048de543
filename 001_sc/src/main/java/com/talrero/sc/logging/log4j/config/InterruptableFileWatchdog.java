package com.talrero.sc.logging.log4j.config;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;

import java.io.File;

import org.apache.log4j.helpers.LogLog;

/**
 * Class that periodically checks modification time of a given file.
 * The classes extending this class should accomplish whatever they need
 * to do in the implementation of the doOnChange() method.
 * All checking of the last-modified date will be done, and relatively-long sleep intervals
 * are also managed by this class. In order to stop checking the given file, all that's required is to
 * invoke the setShutdown(true) method on the watchdog object.
 */
public abstract class InterruptableFileWatchdog extends Thread {
  private static final Class THIS_CLASS = InterruptableFileWatchdog.class;
  private static final String BUNDLE_NAME = ResourceHelper.getBundleName(THIS_CLASS);

  private static final ClassLoader LOADER = ResourceHelper.getClassLoader(THIS_CLASS);

  private static final String NL = System.getProperty("line.separator");

  /**
   * The name of the watched file, and the delay to observe between every check.
   * The delay is by default set to {@link #DEFAULT_DELAY}.
   */
  protected String filename;
  protected long delay = DEFAULT_DELAY;

  File file;
  long lastModif = 0;
  boolean warnedAlready = false;
  volatile boolean shutdown = false;

    /**
     * Convenience constant for 60 seconds.
     * */
    public static final long DEFAULT_DELAY = 60000;

    /**
     * The system property under which the delay is stored.
     */
    static final String TIMER_INTERVAL_PROP = "com.talrero.sc.config.fileMonitorInterval";

  /**
   * @param filename The file whose time to check, relative to the JVM's current
   * 'working directory'.
   */
  protected InterruptableFileWatchdog(String filename) {
    this.filename = filename;
    file = new File(filename);
    // Daemon thread, so the watcher alone never keeps the JVM running once the other threads have
    // finished.
    setDaemon(true);
    // If the property is unset, getProperty returns null and parseLong throws. That exception, or
    // one from a non-numeric value, is swallowed, so delay stays DEFAULT_DELAY. A later setDelay
    // call still overrides it.
    String delayStr = System.getProperty(TIMER_INTERVAL_PROP);
    try {
      delay = Long.parseLong(delayStr);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   Set the delay to observe between each check of the file changes.
   */
  public void setDelay(long delay)  {
    this.delay = delay;
  }

  /**
   * Method to be called when we detect a change to the file in question.
   * Checking all of the last-modified-stamps and timers and so forth is
   * done in {@link #run()}.
   */
  protected abstract void doOnChange();

  /**
   * Checks whether the file exists, and if it does, checks whether it has changed;
   * if the file does not exist, logs a debug message once.
   */
  protected final void checkAndConfigure() {
    boolean fileExists;

    try {
      fileExists = file.exists();
    } catch (SecurityException e) {
      LocalizedMessage lm;
      lm = new LocalizedMessage("InterruptableFileWatchdog.ServiceException",
        new Object[] { filename }, BUNDLE_NAME,
        Thread.currentThread().getContextClassLoader()
      );
      warn(lm);
      // A security failure ends watching for good: run sees the flag on its next test and exits.
      shutdown = true;
      return;
    }

    if (fileExists) {
      checkDateTimeAndConfigure(file);
    } else if (!warnedAlready) {
      LocalizedMessage lm;
      lm = new LocalizedMessage("InterruptableFileWatchdog.ErrorConfigurationFileNotFound",
        new Object[] { filename }, BUNDLE_NAME,
        Thread.currentThread().getContextClassLoader()
      );
      debug(lm);
      warnedAlready = true;
    }
  }

  /**
   * Checks the date/timestamp on the file to see if its changed; if it has,
   * then invokes {@link #doOnChange()} method on this object.
   */
  protected final void checkDateTimeAndConfigure(final File inFile) {
    try {
      // A stamp not greater than the last one seen triggers nothing. This includes 0, which File
      // returns for a missing file, and an older file copied over the watched one.
      long lastModDate = file.lastModified();
      if (lastModDate > lastModif) {
        // The stamp is stored before doOnChange, so a reload that throws is logged once and not
        // retried. The next attempt waits for a newer stamp.
        lastModif = lastModDate;
        doOnChange();
        // Reached only when doOnChange returns normally; re-arms the one-time "file not found"
        // message.
        warnedAlready = false;
      }
    } catch(Throwable t) {
      LocalizedMessage lm;
      lm = new LocalizedMessage("InterruptableFileWatchdog.unableToConfigure",
        new Object[] { filename }, BUNDLE_NAME, LOADER
      );
      warn(lm);
      String exMsg;
      exMsg = formatExceptionMessage("checkDateTimeAndConfigure", t);
      warn(exMsg);
    }
  }

  /** Override superclass's run() method to loop and check for file changes.  */
  public void run() {
    // The first check happens only after one full delay, so nothing is loaded at the moment the
    // thread starts. An interrupt cuts the sleep short.
    while (!shutdown) {
      try {
        sleep(delay);
      } catch (InterruptedException e) {
        // woken early; the shutdown flag is checked below
      }
      // Tested again after the sleep, so a shutdown requested during it skips the check that would
      // otherwise follow.
      if (!shutdown) {
        checkAndConfigure();
      }
    }
  }

  /**
   * Gets whether this instance is shut down.
   * @return a <code>boolean</code> value
   */
  public boolean isShutdown() {
    return shutdown;
  }

  /**
   * Sets whether this instance is shut down.
   * @param shutdown a <code>boolean</code> value
   */
  public void setShutdown(boolean shutdown) {
    this.shutdown = shutdown;
  }

  private static void debug(final LocalizedMessage inMsg) {
    debug(inMsg.getMessage());
  }

  private static void debug(final String inMsg) {
    LogLog.debug(inMsg);
  }

  private static void warn(final LocalizedMessage inMsg) {
    warn(inMsg.getMessage());
  }

  private static void warn(final String inMsg) {
    LogLog.warn(inMsg);
  }

  /**
   * Builds an exception message from an exception and from other info
   * known to this object.
   *
   * <br>
   * If there's a wrapped exception, then an extra message is produced
   * for it and appended on a new line.
   *
   * <br>
   * The message is returned as a string.
   *
   * @param inExcept exception from which to form the message
   * @param inSource a short description of the source of the exception
   * @return the message as a string
   */
  private static String formatExceptionMessage(
    final String inSource, final Throwable inExcept
  ) {
    return formatExceptionMessage(
      inSource, "InterruptableFileWatchdog.caughtException", inExcept
    );
  }

  /**
   * Builds an exception message from an exception and from other info
   * known to this object.
   *
   * <br>
   * If there's a wrapped exception, then an extra message is produced
   * for it and appended on a new line.
   *
   * <br>
   * The message is returned as a string.
   *
   * @param inExcept exception from which to form the message
   * @param inSource a short description of the source of the exception
   * @param inMsgId the message ID to use
   * @return the message as a string
   */
  private static String formatExceptionMessage(
    final String inSource, final String inMsgId,
    final Throwable inExcept
  ) {
    String type = "unknown";
    String msg = "none";
    String wrappedMsg = null;

    if (inExcept != null) {
      type = inExcept.getClass().getName();
      msg = inExcept.getMessage();
      Throwable cause = inExcept.getCause();
      if (cause != null) {
        // Recurses down the cause chain. Each cause adds one line labelled with the toString of
        // the exception that wraps it.
        wrappedMsg = formatExceptionMessage(
          inExcept.toString(), "InterruptableFileWatchdog.wrappedException",
          cause
        );
      }
    }

    // msg may be null here, because getMessage can return null.
    Object[] params = new String[] { inSource, type, msg };
    LocalizedMessage lm;
    lm = new LocalizedMessage(inMsgId, params, BUNDLE_NAME, LOADER);

    String returnStr = lm.getMessage();
    return (wrappedMsg == null) ? returnStr : returnStr + NL + wrappedMsg;
  }
}
