/*
 * Base for threads that drain one audit queue: each worker holds its queue, a journal logger and a
 * stats bean, and subclasses supply run and halt. The fail-fast flag is set from other threads and
 * read by the worker loop. removeProcessedRecords trims an event after a partial destination
 * write, and an uncaught-exception handler journals any error that escapes run.
 */
package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

public abstract class AbstractQueueWorker extends Thread {

    protected WmBaseAuditQueue                          _wmq = null;
    protected PackageJournalLogger                      _pjl = new PackageJournalLogger();

    protected String                                    _qName;
    /**
     * Volatile because setFailFast is called from other threads while the running worker polls
     * this flag.
     */
    protected volatile boolean                          _failFast = false;
    protected WorkerStatsBean                           _stats;


    protected AbstractQueueWorker(WmBaseAuditQueue wmq) {
        super();
        _wmq = wmq;
        // The queue name is read once here, so wmq and its configuration must be non-null when the
        // worker is built.
        _qName = _wmq.getConfiguration().getName();
        _stats = new WorkerStatsBean();
        // Installed before the thread starts so that any Throwable escaping run is journaled with
        // the queue name, thread name and id.
        this.setUncaughtExceptionHandler(new HandlerOfLastResort());
    }


    @Override
    public abstract void run();

    public abstract void halt();


    public void setFailFast(boolean status) {
        _failFast = status;
    }


    public boolean isInFailFast() {
        return _failFast;
    }


    public WorkerStatsBean getStats() {
        return _stats;
    }


    /**
     * Split out the audit records that have already been processed successfully
     * from the String of records retrieved from the queue, allowing only the
     * records <b>not</b> yet successfully processed to remain.
     */
    public static WmAuditLogEvent removeProcessedRecords(WmAuditLogEvent evt,
            int numProcessed) {
        // A null event or a count of zero or less returns evt untouched. Example: 5 records with 2
        // processed gives a new 3-element array holding records 2 to 4; with 5 or more processed,
        // newArrSize is not positive and the records are left as they were.
        if(( evt != null ) && ( numProcessed > 0 )) {
            IWmAuditRecord[] recs = evt.getAuditRecords();
            int newArrSize = recs.length - numProcessed;
            if(newArrSize > 0) {
                IWmAuditRecord[] newRecs = new IWmAuditRecord[newArrSize];
                System.arraycopy(recs, numProcessed, newRecs, 0, newRecs.length);
                evt.setRecords(newRecs);
            }
        }
        return evt;
    }


    protected void snooze(long msecs) {
        try {
            // An interrupt ends the sleep early and is discarded, so callers looping on a flag
            // simply recheck it.
            Thread.sleep(msecs);
        } catch (InterruptedException ignored) {}
    }


    class HandlerOfLastResort implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Object[] params = { _wmq.getConfiguration().getName(), t.getName(), t.getId(), e.getClass().getName(), e.getLocalizedMessage() };
            _pjl.getLogger().error("2401", params, e);
            e.printStackTrace();
        }
    }

}
