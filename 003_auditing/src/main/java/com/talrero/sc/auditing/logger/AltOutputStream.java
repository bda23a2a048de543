package com.talrero.sc.auditing.logger;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAltOutputConfig;
import com.talrero.sc.auditing.destination.AuditRecordFormatter;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/** 
 * <p>Writes audit log events to an alternate output stream (System.out if
 * none is given).
 * <p>Each call to log() submits a writer task to an internal fixed-size
 * thread pool, which formats the event's records and prints them.
 */
public class AltOutputStream {

  /**
   * Type names used by this class; only AUDIT_SOURCE_ID_TYPE is read here, to look up the source
   * id field length.
   */
  static String AUDIT_REC_TYPE = "com.talrero.sc.auditing.types.AuditRecordNameFieldType";
  static String AUDIT_CTX_TYPE = "com.talrero.sc.auditing.types.AuditContextFieldType";
  static String AUDIT_DATE_TYPE = "com.talrero.sc.auditing.types.AuditDateFieldType";
  static String INSERT_DATE_TYPE = "com.talrero.sc.auditing.types.AuditDateFieldType";
  static String AUDIT_SERVER_TYPE = "com.talrero.sc.auditing.types.AuditServerFieldType";
  static String AUDIT_SOURCE_ID_TYPE = "com.talrero.sc.auditing.types.AuditSourceIdFieldType";

  /** Config name passed to the record formatter */
  static final String FAKE_CONFIG_NAME = "AltOutputStream";
  
  /** Default length of the fixed-width source id field */
  private static final int DEF_SOURCE_ID_MAX_LEN = 25;
  
  /** applies when IWmAltoutputConfig->getMaxWriters() == -1 */
  private static final int DEF_MAX_WRITERS = 5;


  /**
   * Journal logger for this class's own errors, separate from the audit output stream.
   */
  private PackageJournalLogger _pjl = new PackageJournalLogger();
  
  private String serverId;
  
  private IWmAltOutputConfig altOutCfg;
  
  private String sourceId;

  private String fieldDelimStr;
  
  private String recordDelimStr;
  
  private PrintStream outputStream;

  private ThreadPoolExecutor tpExec;
  
  /**
   * Delimiters and the source id prefix are read from the config once, here; later config changes
   * are not picked up. The thread pool is not created until start(), so start() must run before
   * log().
   */
  public AltOutputStream( PrintStream inOutputStream,
                          String inServerId,
                          IWmAltOutputConfig inAltOutCfg) {
    outputStream = inOutputStream;
    serverId = inServerId;
    altOutCfg = inAltOutCfg;
    fieldDelimStr = inAltOutCfg.getFieldDelimiterString();
    recordDelimStr = inAltOutCfg.getRecordDelimiterString();
    sourceId = constructOutputSourceId( altOutCfg );
  }
  
  
    
  /** Call this to start running this object */
  public void start() {
    // A second start() discards the old pool with shutdownNow; writer tasks still queued there are
    // dropped, and only their count is logged.
    if ( tpExec != null ) {
      //-- pool *should* be null here -- but shutdown the old one anyway
      List<Runnable> leftovers = tpExec.shutdownNow();
      _pjl.getLogger().errorString( AltOutputStream.class.getSimpleName() + ".start found active thread pool, shut down with " +
                                    leftovers.size() + " remaining thread" );
    }
    tpExec = initThreadPool();
  }


  /** Called by .start() */
  private ThreadPoolExecutor initThreadPool() {
    int maxWriterThreads = altOutCfg.getMaxWriters();
    // -1 selects the default of 5 writers. Any other value goes straight to newFixedThreadPool,
    // which throws IllegalArgumentException for zero or negative sizes.
    if ( maxWriterThreads == -1 ) {
      maxWriterThreads = DEF_MAX_WRITERS;
    }

    // The cast relies on the JDK's newFixedThreadPool returning a ThreadPoolExecutor.
    return (ThreadPoolExecutor) (Executors.newFixedThreadPool( maxWriterThreads ));
  }
  
  /** Call this to stop processing and finish cleaning up */
  public void stop() {
    // shutdown() still writes already-queued events; log() calls after this are rejected by the
    // executor.
    if ( tpExec != null ) {
      //-- put shutdown request onto thread pool
      tpExec.shutdown();
    }
  }
  
  
  /** Call this to print one event into the output stream.
    * Hands this log request off to the internal thread pool.
    */
  public void log( WmAuditLogEvent inEvent) {
    // Queue the writing out to the stream
    AltOutRunner runner = new AltOutRunner(inEvent);
    // The returned Future is discarded, so failures inside the task are never seen here;
    // AltOutRunner.run logs them itself. Events written by different threads may print out of
    // order.
    tpExec.submit( runner );
  }

  /** Builds the internal audit fields for the submitted event.
    * @param inEvent The event being logged
    * @return The internal audit fields for the event.
    */
  private IWmAuditField[] extractEventFields( WmAuditLogEvent inEvent) {
    // This runs on the writer thread, so the insert-time field is the time of writing, not the
    // time of log().
    return EventUtils.getInternalAuditFields( inEvent, serverId );
  }
  
  
  /** Builds the source id prefix for each output line; empty if no source id is configured. */
  private String constructOutputSourceId( IWmAltOutputConfig inAltOutCfg ) {
    // Empty means format() appends nothing.
    String returnStr = "";  //-- default return value (i.e. if there's no src id)
    //-- id param's value, if it exists
    String sourceId = inAltOutCfg.getSourceId();

    if ( sourceId != null  &&  sourceId.length() > 0 ) {
      //-- if configured for fixed-length output (no field delimiter), pad or chop
      //-- the source id to the field length; otherwise append the delimiter
      String delimStr = inAltOutCfg.getFieldDelimiterString();
      int srcIdLen = lookupFieldLength( AUDIT_SOURCE_ID_TYPE, DEF_SOURCE_ID_MAX_LEN );
      // With no field delimiter, the id is padded or cut to the field length, e.g. "srv1" with
      // length 25 becomes "srv1" plus 21 spaces. With delimiter "|" it becomes "srv1|".
      returnStr = ( EventUtils.nullOrEmpty(delimStr) ) ? pad( sourceId, srcIdLen ) :
                                                         (sourceId + delimStr);
    }

    return returnStr;
  }

  /** Looks up the configured length of a field type, or returns the given default. */
  private int lookupFieldLength( String inFIeldTypeName, int inDefaultLen ) {
    int retval = inDefaultLen;
    
    IWmAuditTypeManager typeMgr = WmAuditingComponent.getTypeManager();
    // If the source id type is not registered, the given default length is kept.
    IWmAuditFieldType fldType = typeMgr.getAuditFieldType( inFIeldTypeName );
    if ( fldType != null ) {
      retval = fldType.getLength();
    }
    //-- else NOP.  Leave return value as originally initalized by param's default
    
    return retval;
  }

  
  /** Pads the string with spaces, or truncates it, to exactly the given length. */
  private String pad( String inStr, int inMaxLen ) {
    // Examples: pad("abc", 5) gives "abc  " and pad("abcdefg", 5) gives "abcde". A negative length
    // throws NegativeArraySizeException from the array allocation.
    String returnStr = inStr;
    
    //-- make array of chars full of spaces out the length of field (max len)
    char[] f = new char[inMaxLen];
    Arrays.fill( f, ' ' );
    //-- then append that onto the string
    returnStr = new String( inStr + new String( f ) );
    //-- then truncate the right-hand part of that string
    //-- by a substr to desired length
    if ( returnStr.length() > inMaxLen ) {
      //-- get a substr no longer than max
      returnStr = returnStr.substring( 0, inMaxLen );
    }
    // else nothing to do -- string is already max length
    
    return returnStr;
  }
  
  /** Formats one record, with record delimiters and source id, into an output line. */
  private String format( IWmAuditRecord inRec, IWmAuditField[] inFlds) {
    // Layout is record delimiter, source id (which already carries its own delimiter or padding),
    // formatted fields, then record delimiter again, e.g. "#srv1|...#".
    StringBuilder buff = new StringBuilder();
    
    if ( EventUtils.neitherNullNorEmpty(recordDelimStr) ) {
      buff.append( recordDelimStr );
    }
    
    if ( EventUtils.neitherNullNorEmpty(sourceId) ) {
      buff.append( sourceId );
    }
    
    buff.append(AuditRecordFormatter.format( inRec,
                                             fieldDelimStr,
                                             inFlds,
                                             FAKE_CONFIG_NAME));
    
    if ( EventUtils.neitherNullNorEmpty(recordDelimStr) ) {
      buff.append( recordDelimStr );
    }
    
    return( buff.toString() );
  }
  
  /** This is called by all of the worker threads to actually write a single line
    * to the output stream.
    * @param inRecStr The record string to write
    */
  private void logRecordString( String inRecStr ) {
    // A null stream means System.out, resolved at each write.
    PrintStream stream = (outputStream == null) ? System.out : outputStream;
    stream.println( inRecStr );
  }


   //----------------------------------------------------------------------------
   //-- AltOutRunner -- inner class for worker threads
   //----------------------------------------------------------------------------
   class AltOutRunner implements Runnable {
      private WmAuditLogEvent _event;

      /** Standard constructor */
      AltOutRunner( WmAuditLogEvent inEvent) {
         _event = inEvent;
      }

      @Override
      public void run() {
         // Catches Throwable because the submitted task's Future is discarded; without this, a
         // failure would go unreported. Records printed before the failure stay printed, and the
         // rest of the event is skipped.
         try {
            IWmAuditRecord[] recs = _event.getAuditRecords();
            final IWmAuditField[] eventFlds = extractEventFields(_event);
            for (IWmAuditRecord nextRec : recs) {
               String recStr = format(nextRec,eventFlds);
               logRecordString(recStr);
            }
         }
         catch(Throwable t) {
            _pjl.getLogger().errorString( "AltOutputStream.AltOutRunner.run for " + sourceId +
                                          " cannot log event " + _event.firstRecId() + "; caught: " + 
                                          t.getClass().getName() + "; msg: " + t.getLocalizedMessage() );
            t.printStackTrace();
         }
      }
   }

   
}
