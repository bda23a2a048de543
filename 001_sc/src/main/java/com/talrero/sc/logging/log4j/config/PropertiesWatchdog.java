package com.talrero.sc.logging.log4j.config;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

class PropertiesWatchdog extends InterruptableFileWatchdog {
  PropertiesWatchdog(String filename) {
    super(filename);
  }

  /**
   * Instantiates a new {@link PropertyConfigurator} and asks it to configure
   * this instance of Log4J.
   */
  @Override
  public void doOnChange() {
    // Re-reads the file by name on every change and applies it to the global default logger
    // repository.
    new PropertyConfigurator().doConfigure(filename, LogManager.getLoggerRepository());
  }
}
