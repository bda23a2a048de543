package com.talrero.sc.auditing.logger;

/** Convenience class giving this package a journal logger for the
  * "logger" subcomponent.
  */
class PackageJournalLogger extends com.talrero.sc.auditing.PackageJournalLogger {

  /**
   * Subcomponent id handed to the parent class constructor.
   */
  private static final String SUBCOMPNENT_ID = "logger";
  
  
  PackageJournalLogger() {
    super( SUBCOMPNENT_ID );
  }
  
  
     
}
