/*
 * Simulates an audit destination for tests: each log call is counted, may sleep for a random
 * delay, and then may throw a fatal or transient destination exception. Failure is decided in one
 * of two modes: by a percentage chance per call, or, when record failure is on, by randomly
 * choosing how many of the call's records were processed. The logged and failed counters are reset
 * by open().
 */
package com.talrero.sc.auditing.destination;

import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.destination.WmFatalDestinationException;
import com.talrero.sc.auditing.api.destination.WmTransientDestinationException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.security.SecureRandom;

/**
 * WmTestAuditDestination takes some configuration information and simulates
 * logging, randomly failing with fatal or transient exceptions as configured.
 * 
 */
public class WmTestAuditDestination extends WmBaseAuditDestination  
{
   private SecureRandom _rng = new SecureRandom();
   /**
    * Defaults to 100, so an instance built without a failure percentage fails every call in
    * percentage mode.
    */
   private int _pctFail = 100;
   private boolean _failFatal = false;
   private boolean _failRecords = false;
   /**
    * One shared cause object is wrapped by every thrown destination exception.
    */
   private RuntimeException _rte = new RuntimeException("Test exception");
   private int _loggedCount = 0;
   private int _failCount = 0;
   private long _maxLogDelay = 0;
   
   
   public WmTestAuditDestination(IWmDestinationConfig inCfg) throws WmAuditException
   {
      // Have to init the base with the named server
      super("Test");
      this.configure(inCfg);
   }


   public WmTestAuditDestination(IWmDestinationConfig inCfg, int inPctFail) throws WmAuditException
   {
      // Have to init the base with the named server
      super("Test");
      this.configure(inCfg);
      // Set after configure() so the caller's percentage is the one in effect.
      this.setFailurePercentage(inPctFail);
   }


   public WmTestAuditDestination(IWmDestinationConfig inCfg, boolean inFailRecs) throws WmAuditException
   {
      // Have to init the base with the named server
      super("Test");
      this.configure(inCfg);
      this._failRecords = inFailRecs;
   }


   public WmTestAuditDestination(IWmDestinationConfig inCfg, int inPctFail, boolean inFailFatal) throws WmAuditException
   {
      // Have to init the base with the named server
      super("Test");
      this.configure(inCfg);
      this.setFailurePercentage(inPctFail);
      this._failFatal = inFailFatal;
   }

   
   public void setFailurePercentage(int inPct)
   {
      // Out-of-range values are clamped rather than rejected: 150 becomes 100 and -5 becomes 0.
      if (inPct < 0) inPct = 0;
      if (inPct > 100) inPct = 100;
      _pctFail = inPct;
   }
   
   
   public int getFailurePercentage() { return _pctFail; }
   
   
   public void forceFatal(boolean inFlag) { _failFatal = inFlag; }
   
   
   public boolean willFailFatally() { return this._failFatal; }
   
   
   public void failRecords(boolean inFlag) { _failRecords = inFlag; }
   
   
   public boolean recordsWillFail() { return _failRecords; }
   
   
   public int getLoggedCount() { return _loggedCount; }
   
   
   public void setLoggedCount(int inCt) { _loggedCount = inCt; }

   
   public int getFailedCount() { return _failCount; }
   
   
   public void setFailedCount(int inCt) { _failCount = inCt; }

   
   public long getMaxLogDelay() { return _maxLogDelay; }
   

   public void setMaxLogDelay(long inMSecs)
   {
      // A negative delay is stored as 0, which turns the random sleep off.
      _maxLogDelay = (inMSecs >= 0)
                           ? inMSecs
                           : 0;
   }
   
   
   @Override
   public void open() throws WmAuditDestinationException
   {
      // Counters restart at zero on each open, so they describe only the current session.
      this._isOpen = true;
      this._loggedCount = 0;
      this._failCount = 0;
   }

   
   @Override
   public void close() throws WmAuditDestinationException
   {
      this._isOpen = false;
   }
   
   
   @Override
   public void logEvents(WmAuditLogEvent [] inEvts)
   throws WmAuditDestinationException
   {
      int recsCounter = 0;
      // All records across the batch are summed, so a batch counts as one logged call but is
      // judged as a whole in record-failure mode.
      for (WmAuditLogEvent nextEvent : inEvts)
         recsCounter += nextEvent.getAuditRecords().length;
      logThese(recsCounter);
   }


   @Override
   public void logEvent(WmAuditLogEvent inEvt) throws WmAuditDestinationException
   {
      logThese(inEvt.getAuditRecords().length);
   }

   
   
   private void logThese(int inRecsCount)
   throws WmAuditDestinationException
   {
      // Incremented before any failure check, so failed attempts are included in the logged count.
      this._loggedCount++;
      if (this._maxLogDelay > 0)
      {
         // The delay is drawn from 0 to the maximum minus one milliseconds.
         long delay = this._rng.nextInt((int)this._maxLogDelay);
         snooze(delay);
      }
      if (this._failRecords) {
         int numRecsOnHand = inRecsCount;
         // Draws a processed count from 0 to the record total inclusive; only the full total
         // succeeds. With 4 records, 4 of the 5 outcomes throw. With 0 records the draw is always
         // 0 and nothing fails.
         int numRecsProcessed = this._rng.nextInt(numRecsOnHand+1);
         if (numRecsProcessed < numRecsOnHand) {
            this._failCount++;
            WmAuditDestinationException ade =
                          _failFatal
                             ? new WmFatalDestinationException("1501", _rte, this.getClass())
                             : new WmTransientDestinationException("1502", _rte, this.getClass());
            // Reports how many records were handled before the simulated failure.
            ade.setNumRecordsProcessed(numRecsProcessed);
            throw ade;
         }
      }
      else {
         // val lies in 1..100 and the call fails when val <= percentage. At 30, values 1..30 fail,
         // which is a 30% chance. At 0 no call fails, and at 100 every call fails.
         int val = this._rng.nextInt(100) + 1;
         if (val <= this._pctFail) {
            System.out.println("Failing event...");
            this._failCount++;
            if (this._failFatal)
               throw new WmFatalDestinationException("1501", _rte, this.getClass());
            else
               throw new WmTransientDestinationException("1502", _rte, this.getClass());
         }
      }
   }
   
   
   private void snooze(long inMS)
   {
      // Interruption ends the delay early and keeps the thread's interrupt status set.
      try { Thread.sleep(inMS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
   }


}  // #WmTestAuditDestination
