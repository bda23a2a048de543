/*
 * Shared control for a set of reader workers on one queue: start resets the collected stats and
 * launches a ReaderMonitor thread, and shutdown clears the stillUp flag and halts that monitor.
 * Subclasses keep the live readers and report their stats, count, queue id and fail-fast state.
 * Stats handed to addWorkerStats are kept in _statsList and added to the live readers' stats on
 * each collectCurrentStats call. The destination fail-fast flag is stored here and then passed to
 * the readers through the subclass.
 */
package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.api.queue.WmAuditQueueException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractReaderSet {

    protected PackageJournalLogger           _pjl = new PackageJournalLogger();

    /**
     * Interval handed to the ReaderMonitor, 60 seconds.
     */
    private long                             DEFAULT_MONITOR_NAP_MILLIS = 60000;

    static int                               DEFAULT_READERS_COUNT = 3;
    /**
     * Used by setReadTimeoutMs when it is given zero or a negative value.
     */
    static long                              DEFAULT_READ_TIMEOUT  = 100;


    /**
     * Starts at 1 and is changed only through setReadersCount, which ignores negatives.
     */
    private volatile AtomicInteger _targetReadersCount = new AtomicInteger(1);

    private long                             _readTimeoutMs = 0;
    private boolean                          _stillUp = true;
    private ReaderMonitor                    _mon;
    private String                           _monThreadName;

    private volatile boolean                 _destFailFast = false;
    private List<WorkerStatsBean>            _statsList;


    public void start() throws WmAuditQueueException {
        this._stillUp = true;
        // A fresh list on each start drops stats kept before an earlier shutdown; addWorkerStats
        // needs start to have run first, since the list is null until then.
        _statsList = new ArrayList<WorkerStatsBean>();
        startMonitor();
    }

    private void startMonitor() {
        _mon = new ReaderMonitor(this, DEFAULT_MONITOR_NAP_MILLIS);
        (new Thread(_mon, _monThreadName)).start();
    }

    public void shutdown() {
        this._stillUp = false;
        shutdownMonitor();
    }

    private void shutdownMonitor() {
        if(_mon != null) {
            _mon.halt();
        }
    }


    /**
     * Sums kept and live stats into a new bean, so calls never share a result; e.g. kept beans
     * with 4 and 6 events processed plus one live worker with 3 give 13.
     */
    public WorkerStatsBean collectCurrentStats() {
        WorkerStatsBean returnBean = new WorkerStatsBean();
        if(_statsList != null) {
            // Locked so that addWorkerStats cannot change the list during iteration.
            synchronized (_statsList) {
                for(WorkerStatsBean nextBean : _statsList) {
                    transferIncrements(returnBean, nextBean);
                }
            }
        }
        List<WorkerStatsBean> activeStats = getActiveWorkerStats();
        for(WorkerStatsBean nextBean : activeStats) {
            transferIncrements(returnBean, nextBean);
        }
        return returnBean;
    }

    /**
     * Adds every counter of one WorkerStatsBean onto the running totals bean.
     */
    private void transferIncrements(WorkerStatsBean inTotals, WorkerStatsBean inIncrement) {
        synchronized (inTotals) {
            inTotals.incrementEventsProcessed(inIncrement.getEventsProcessed());
            inTotals.incrementEventsCommitted(inIncrement.getEventsCommitted());
            inTotals.incrementEventsFailed(inIncrement.getEventsFailed());
            inTotals.incrementEventsRolledBack(inIncrement.getEventsRolledBack());
            inTotals.incrementEventsRetried(inIncrement.getEventsRetried());
            inTotals.incrementRecordsProcessed(inIncrement.getRecordsProcessed());
            inTotals.incrementRecordsCommitted(inIncrement.getRecordsCommitted());
            inTotals.incrementRecordsFailed(inIncrement.getRecordsFailed());
            inTotals.incrementRecordsRolledBack(inIncrement.getRecordsRolledBack());
            inTotals.incrementRecordsRetried(inIncrement.getRecordsRetried());
        }
    }

    protected void addWorkerStats(WorkerStatsBean inBean) {
        synchronized (_statsList) {
            _statsList.add(inBean);
        }
    }

    protected abstract List<WorkerStatsBean> getActiveWorkerStats();

    public abstract int activeReadersCount();

    public boolean stillUp() {
        return this._stillUp;
    }

    public long getReadTimeoutMs() {
        return this._readTimeoutMs;
    }

    public void setReadTimeoutMs(long inMillis) {
        this._readTimeoutMs = inMillis > 0 ? inMillis : DEFAULT_READ_TIMEOUT;
    }


    protected void setMonitorThreadName(String inName) {
        _monThreadName = inName;
    }


    public int getTargetReadersCount() {
        return _targetReadersCount.get();
    }

    public void setReadersCount(int inCount) {
        // Zero is accepted; a negative count leaves the target unchanged and only prints a stack
        // trace showing the caller.
        if(inCount >= 0) {
            _targetReadersCount.getAndSet(inCount);
        }
        else {
            (new Exception("Who called ReaderSet.setReadersCount(" + inCount + ")?")).printStackTrace();
        }
    }


    public abstract String getQueueId();


    public void setDestinationFailFast(boolean status) {
        this._destFailFast = status;
        // The flag is stored first so isInDestinationFailFast already reports it while the readers
        // are being told.
        setReadersDestinationFailFast(_destFailFast);
    }

    protected abstract void setReadersDestinationFailFast(boolean status);


    public boolean isInDestinationFailFast() {
        return this._destFailFast;
    }


    protected abstract int readersInDestinationFailFast();

    protected abstract void adjustReaders();

    public abstract long getNumEventsInQueue();


}
