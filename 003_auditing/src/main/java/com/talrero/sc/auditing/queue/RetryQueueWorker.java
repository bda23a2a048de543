/*
 * A worker thread that drains the retry queue. Each pass removes one RetryableAuditEvent and, once
 * its backoff has elapsed, tries to write it to its named audit destination. The event is then
 * either put back on the queue for a later try or marked failed when retries run out. Removals and
 * re-insertions happen inside queue transactions: a pass that completes commits, and one that
 * throws rolls back so the event stays queued. Counters in _stats track events and the records
 * inside them, while halt() asks the loop to stop and blocks until run has finished.
 */
package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.destination.IWmAuditDestination;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

/**
 * Gets a message off the queue, and tries again to write it out.
 */
public class RetryQueueWorker extends AbstractQueueWorker
{
   /**
    * Cleared by halt() to stop taking new events; volatile so run sees the change.
    */
   private volatile boolean _haveAtIt;
   /**
    * Set only in run's finally block, so halt() can wait for the loop to exit.
    */
   private volatile boolean _finished;

   private IWmAuditingAdministrator _mgr;
   private String _qName;
   
   /*==========================================
    * ctors
    *========================================*/
   RetryQueueWorker(IWmRetryQueue inWmqReader)
   {
      super( (WmBaseAuditQueue) inWmqReader );
      
      _haveAtIt = true;
      _finished = false;
      _mgr = WmAuditingComponent.getAdministrator();
      _qName = _wmq.getConfiguration().getName();
      
      setDaemon( true );
      _pjl.getLogger().debug("2407", this.getId());
   }
   
   /*==========================================
    * operations
    *========================================*/
   @Override
   public void halt()
   {
      // Blocks the calling thread, checking every 500 ms until run has set _finished.
      _pjl.getLogger().debug("2409", this.getId());
      _haveAtIt = false;
      while ( !_finished )
      {
         snooze(500L);
      }
      _pjl.getLogger().debug("2408", this.getId());
   }
      
   @Override
   public void run()
   {
      // Events are removed from the retry queue and committed once stored;
      // on failure the removal is rolled back.
      long msgsInQ = 0;
      int recsInWrapped = 0;
      try
      {
         while ( _haveAtIt || msgsInQ > 0 )
         {
            if ( !_haveAtIt )
            {
               _pjl.getLogger().debug("2421", new Object[]{_qName, msgsInQ});
            }
            RetryableAuditEvent rae = null;
            Throwable eventThrowable = null;
            // Reset each pass so a rollback counts only the records of the event just removed.
            recsInWrapped = 0;
            try
            {
               rae = ((WmBaseLWQQueue)_wmq).remoov();
               // A null result means nothing was removed, so there is nothing to submit or commit
               // on this pass.
               if ( rae != null )
               {
                  recsInWrapped = auditRecordsInEvent(rae.getWrappedEvent());
                  // false means the event was neither stored nor re-inserted, so it goes to
                  // failEvent before the removal is committed; true covers both a stored event and
                  // one put back for another try.
                  if (!submitEvent(rae))
                  {
                     _wmq.failEvent(rae);
                     _stats.incrementEventsFailed();
                     _stats.incrementRecordsFailed(recsInWrapped);
                  }
                  _wmq.commit();
               }
            }
            catch ( Throwable t )
            {
               eventThrowable = t;
               // Rolls back only when an event was removed, so the removal is undone and the event
               // stays queued; a failing rollback is logged and the loop goes on.
               if ( rae != null )
               {
                  try
                  {
                     _wmq.rollback();
                     _stats.incrementEventsRolledBack();
                     _stats.incrementRecordsRolledBack(recsInWrapped);
                  }
                  catch ( Throwable tt )
                  {
                     _pjl.getLogger().warn("2419", new Object[]{_qName, tt.getLocalizedMessage()});
                  }
               }
            }
            finally
            {
               // Logged in finally so the warning appears once per failed pass, after any
               // rollback.
               if (eventThrowable != null)
               {
                  _pjl.getLogger().warn("2410", new Object[]{eventThrowable.getLocalizedMessage(), this.getId()}, eventThrowable);
               }
            }
         }
      }
      catch ( Throwable t )
      {
         // Anything escaping the per-event handling ends the worker; _finished is still set below
         // so halt() returns.
         _pjl.getLogger().error("2410", new Object[]{t.getLocalizedMessage(), this.getId()}, t);
      }
      finally
      {
         _finished = true;
      }
   }

   /**
    * A null event or a null record array counts as 0 records.
    */
   private int auditRecordsInEvent(WmAuditLogEvent inAlEvent)
   {
      int rc = 0;
      if (inAlEvent != null)
      {
         IWmAuditRecord[] recs = inAlEvent.getAuditRecords();
         rc = (recs == null) ? 0 : recs.length;
      }
      return rc;
   }
   
   /**
    * Returns true when the event was written or re-queued, false when it should be treated as
    * failed. Example: with a 5000 ms backoff, a last attempt at 10,000 and now at 13,000, 3,000 <
    * 5,000, so no write happens. Retries are then not spent and the event is re-inserted without
    * counting as retried.
    */
   private boolean submitEvent(RetryableAuditEvent rae)
   {
      long now = System.currentTimeMillis();
      long lastSubmitTime = rae.getTimeOfLastAttempt();
      boolean wasRetried = false;

      // first, try the destination write
      if (now - lastSubmitTime >= rae.getBackoffMsecs())
      {
         wasRetried = true;
         // A retry is spent on every attempt, including one where the destination cannot be found.
         rae.decrementRetries();
         rae.setTimeOfLastAttempt( System.currentTimeMillis() );
         String destName = rae.getDestinationName();
                  
         IWmAuditDestination dest = ((WmAuditingImpl)_mgr).getAuditDestination(destName);
         if (dest == null)
         {
            _pjl.getLogger().debug( "2413", this.getId());
         }
         else
         {
            _pjl.getLogger().debug( "2411",
                                    new Object[] { this.getId(),
                                                   rae.toString(),
                                                   destName } );
            try
            {
               int recsInWrapped = auditRecordsInEvent(rae.getWrappedEvent());
               // Processed counts rise before the write, so a failed write leaves them counted as
               // processed but not committed.
               _stats.incrementEventsProcessed();
               _stats.incrementRecordsProcessed(recsInWrapped);

               dest.logEvent(rae.getWrappedEvent());

               _stats.incrementEventsCommitted();
               _stats.incrementRecordsCommitted(recsInWrapped);
               return true;
            }
            catch ( WmAuditDestinationException ade )
            {
               Throwable cause = (ade.getCause() != null) ? ade.getCause() : ade;
               String reason = cause.getMessage();
               _pjl.getLogger().debug( "2412",
                                       new Object[] { this.getId(),
                                                      rae.toString(),
                                                      destName,
                                                      reason },
                                       ade );
               WmAuditLogEvent evt = rae.getWrappedEvent();
               // The exception reports how many records were already written. The event is
               // replaced with what removeProcessedRecords returns for that count, so later
               // attempts carry only the remainder.
               evt = removeProcessedRecords( evt, ade.getNumRecordsProcessed() );
               rae.setWrappedEvent( evt );
            }
         }
      }
      // if failed, then re-enqueue for more tries
      if ( rae.getNumRetries() > 0 )
      {
         try
         {
            ((WmBaseLWQQueue)_wmq).insert( rae );
            // Re-insertion commits here, separately from the commit run makes after submitEvent
            // returns.
            _wmq.commit();
            if ( wasRetried )
            {
               _stats.incrementEventsRetried();
               // Uses the event after trimming, so only records still pending count as retried.
               _stats.incrementRecordsRetried(auditRecordsInEvent(rae.getWrappedEvent()));
            }
            return true;
         }
         catch ( WmAuditQueueException cause )
         {
            // If the insert or commit fails, the queue work is rolled back and control falls
            // through to return false, so run marks the event failed.
            try
            {
               _wmq.rollback();
            }
            catch (WmAuditQueueException nested )
            {
               // ignored
            }
         }
      }
      
      // at this point we're out of possibilities, and the event was not put back on the queue
      _pjl.getLogger().debug("2418", this.getId());
      return false;
   }

}
