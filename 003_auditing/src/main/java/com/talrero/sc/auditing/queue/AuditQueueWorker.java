/*
 * Daemon thread that moves events from one audit queue to its destination: each pass removes an
 * event, hands it to the destination, then commits the removal, or rolls it back when anything is
 * thrown. A destination failure is absorbed in processEvent, which trims the records already
 * written and either fails the event or sends it to the retry queue, so the main-queue removal is
 * still committed. halt clears the run flag and blocks until run has drained the queue and set
 * _finished. While fail-fast is on, reads pause and the capacity checker is polled instead.
 */
package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.destination.WmFatalDestinationException;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.destination.IWmAuditDestination;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

public class AuditQueueWorker extends AbstractQueueWorker {

    private IWmAuditDestination                         _dest = null;
    /**
     * _haveAtIt and _finished are volatile because halt writes one and spins on the other from
     * another thread.
     */
    private volatile boolean                            _haveAtIt = true;
    private volatile boolean                            _finished = false;

    private WmBaseAuditQueue                            _retryQ = null;
    private String                                      _retryQName;
    private String                                      _destinationName;
    private IWmQueueConfig                              _cfg = null;
    private QueueCapacityChecker                        _capacityChecker = null;


    AuditQueueWorker(WmBaseAuditQueue wmq, WmBaseAuditQueue rtq) {
        super(wmq);

        _cfg = wmq.getConfiguration();
        _destinationName = _cfg.getDestination();
        _dest = wmq.getDestination();
        // Shares the queue's own checker, which may be null; getEvent tests for that.
        _capacityChecker = wmq._capacityChecker;
        _retryQ = rtq;
        _retryQName = rtq.getConfiguration().getName();

        // Daemon, so this thread does not keep the JVM running.
        this.setDaemon(true);

        _pjl.getLogger().debug("2402", new Object[] { _cfg.getName(), getId() });
    }


    @Override
    public void halt() {
        _pjl.getLogger().debug("2404", _cfg.getName());
        _haveAtIt = false;
        // Blocks the caller until the finally block in run sets _finished, which can take as long
        // as draining the queue.
        while(!_finished) {
            snooze(500);
        }
        _pjl.getLogger().debug("2403", _cfg.getName());
    }


    @Override
    public void run() {
        long msgsInQ = 0;
        try {
            int drainTries = 0;
            // Once halted, msgsInQ is read from the queue on each pass, and the loop ends when it
            // is 0 or unknown (-1), or after 100 empty reads seen after halt.
            while((_haveAtIt || ((msgsInQ = _wmq.getNumEventsInQueue()) > 0)) && (drainTries < 100)) {
                if(!_haveAtIt) {
                    _pjl.getLogger().debug("2421", new Object[] { _cfg.getName(), msgsInQ });
                }
                WmAuditLogEvent evt = null;
                try {
                    evt = getEvent();
                    // Empty reads count toward the 100-try limit only after halt; while running
                    // they are not counted.
                    if(!_haveAtIt && (evt == null)) {
                        _pjl.getLogger().trace("2423", new Object[] { _cfg.getName() });
                        drainTries++;
                        if(drainTries >= 100) {
                            _pjl.getLogger().warn("2424", new Object[]{ _cfg.getName(), "100" });
                        }
                    }
                    if(evt != null) {
                        processEvent(evt);
                        // The removal is committed even when the destination failed, because
                        // processEvent has by then failed the event or moved it to the retry
                        // queue.
                        _wmq.commit();
                        _stats.incrementEventsCommitted();
                    }
                } catch(Throwable t) {
                    // Rollback is tried only when an event was removed, returning it to the queue
                    // for a later pass; a failure of the rollback itself is only journaled.
                    if(evt != null) {
                        try {
                            _wmq.rollback();
                            _stats.incrementEventsRolledBack();
                        } catch(Throwable tt) {
                            _pjl.getLogger().warn("2419", new Object[] { _cfg.getName(), tt.getLocalizedMessage() });
                        }
                    }
                    _pjl.getLogger().warn("2405", new Object[] { t.getLocalizedMessage(), _cfg.getName() }, t);
                }
            }
        } catch(Throwable t) {
            // Reached only for errors outside the per-event try, such as from getNumEventsInQueue
            // in the loop test.
            _pjl.getLogger().error("2405", new Object[] { t.getLocalizedMessage(), _cfg.getName() }, t);
        } finally {
            _pjl.getLogger().debug("2420", new Object[] { _cfg.getName(), _stats.toString() });
            // Set in finally so halt returns even when run ends on an error.
            _finished = true;
        }
    }


    private WmAuditLogEvent getEvent() {
        WmAuditLogEvent evt = null;
        long ffCount = 0;
        // While fail-fast is on, no event is read; the thread wakes every 500 ms to run the
        // capacity check, and halt also ends the wait.
        while(_failFast && _haveAtIt) {
            // Journals on the first pass and then every 360th, about every 180 seconds at 500 ms
            // per pass.
            if((ffCount == 0) || (ffCount%360 == 0)) {
                _pjl.getLogger().debug("2430", new Object[] { getName(), getId(), _cfg.getName() });
            }
            try {
                Thread.sleep(500);
                if(_capacityChecker != null) {
                    _capacityChecker.check();
                }
            } catch (InterruptedException e) {}
            ffCount++;
        }
        if(ffCount > 0) {
            _pjl.getLogger().debug("2431", new Object[] { getName(), getId(), _cfg.getName() });
        }

        // Reached once fail-fast clears or after halt, so a halted worker still reads during its
        // drain.
        evt = _wmq.remove();
        return evt;
    }



    private void processEvent(WmAuditLogEvent evt) {
        try {
            // Counters rise before the write, so processed counts include events that then fail or
            // are retried.
            _stats.incrementEventsProcessed();
            _stats.incrementRecordsProcessed(evt.getAuditRecords().length);

            // Only WmAuditDestinationException is handled here; anything else escapes to run,
            // which rolls back the removal.
            _dest.logEvent(evt);
        } catch (WmAuditDestinationException ade) {
            Throwable cause = ade.getCause() != null ? ade.getCause() : ade;
            String reason = cause.getMessage();
            _pjl.getLogger().error("2406", new Object[] { _cfg.getName(), _destinationName, reason }, ade); 

            // Split out the audit records that have already been processed successfully
            // from the String of records retrieved from the queue, allowing only the
            // records <b>not</b> yet successfully processed to remain.
            evt = AbstractQueueWorker.removeProcessedRecords(evt, ade.getNumRecordsProcessed());

            // Failed and retried counts below use the trimmed record count: 5 records with 2
            // written count as 3.
            if(ade instanceof WmFatalDestinationException) {
                // Fatal destination errors are never retried.
                _pjl.getLogger().info("2416", _cfg.getName());
                _wmq.failEvent(evt);
                _stats.incrementEventsFailed();
                _stats.incrementRecordsFailed(evt.getAuditRecords().length);
            }
            else {
                // Hand the event to the retry queue when retries are configured.
                if(_cfg.getRetries() > 0 ) {
                    // Retry count and backoff come from this queue's configuration, and the
                    // last-attempt time is set to now.
                    RetryableAuditEvent rae = new RetryableAuditEvent(evt, _destinationName, _cfg.getRetries(), _cfg.getBackoff());
                    rae.setTimeOfLastAttempt(System.currentTimeMillis());
                    try {
                        _retryQ.insertAndCommit(rae);
                        _stats.incrementEventsRetried();
                        _stats.incrementRecordsRetried(evt.getAuditRecords().length);
                    } catch (WmAuditQueueException waqe) {
                        // When the retry queue rejects the event, it is counted as rolled back and
                        // then also failed on this queue.
                        _stats.incrementEventsRolledBack();
                        _stats.incrementRecordsRolledBack(evt.getAuditRecords().length);
                        // It was not possible to insert events into the retry queue.
                        // Log it and we can do no more.
                        _pjl.getLogger().error("2414", new Object[] { _cfg.getName(), _retryQName });
                        _wmq.failEvent(evt);
                        _stats.incrementEventsFailed();
                        _stats.incrementRecordsFailed(evt.getAuditRecords().length);
                    }
                }
                else {
                    // No retries configured: log and fail the event.
                    _pjl.getLogger().info("2415", _cfg.getName());
                    _wmq.failEvent(evt);
                    _stats.incrementEventsFailed();
                    _stats.incrementRecordsFailed(evt.getAuditRecords().length);
                }
            }
        }
    }


}
