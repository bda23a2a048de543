/*
 * Manages a pool of AuditUMQueueWorker threads that read from one UM queue. The read timeout and
 * target count come from the queue at construction. start names the monitor thread, builds the
 * worker list if it is missing, starts every worker and then runs the base start; adjustReaders
 * later grows or shrinks the list toward the target count. shutdown halts the workers and folds
 * their stats into the base totals before dropping the list. Destination and queue fail-fast flags
 * are pushed to every worker and copied into each new one. The list itself is the lock, and
 * because shutdown sets it to null, most methods check for null again inside the lock.
 */
package com.talrero.sc.auditing.queue.um;

import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.queue.AbstractReaderSet;
import com.talrero.sc.auditing.queue.WorkerStatsBean;

import java.util.ArrayList;
import java.util.List;

public class UMReaderSet extends AbstractReaderSet {

    /**
     * Joined with the queue id to name the monitor thread, e.g. "AL-UM-ReaderMonitor-" plus the
     * id.
     */
    private String MONITOR_THREAD_PREFIX = "AL-UM-ReaderMonitor-";

    /**
     * Null before the first start or adjust and again after shutdown; it also serves as the lock
     * for every access to the workers.
     */
    private List<AuditUMQueueWorker> _pullThreads;
    private WmUniversalMessagingQueue _alQueue;

    /**
     * Kept here so that workers created later start with the same queue fail-fast state.
     */
    private volatile boolean _queueFailFast = false;

    public UMReaderSet(final WmUniversalMessagingQueue inAlQueue) {
        _alQueue = inAlQueue;
        // Timeout and count are copied once here; the count can later change through
        // setReadersCount and takes effect in adjustReaders.
        this.setReadTimeoutMs(_alQueue.getReadTimeoutMillis());
        this.setReadersCount(_alQueue.getReaderThreadsCount());
    }

    // --< Worker Management >-----------------------------------------------

    @Override
    public void start() throws WmAuditQueueException {
        this.setMonitorThreadName(MONITOR_THREAD_PREFIX + _alQueue.getQueueId());
        // Workers are started before the base class start runs.
        startPullers();
        super.start();
    }

    private void startPullers() {
        if (_pullThreads == null) {
            this.initPullThreads();
        }

        synchronized (_pullThreads) {
            for (AuditUMQueueWorker nextWorker : _pullThreads) {
                // The timeout is set just before start, so workers pick up any change made since
                // they were created.
                nextWorker.setReadTimeoutMs(this.getReadTimeoutMs());
                nextWorker.start();
            }
        }
    }

    @Override
    public void shutdown() {
        shutdownPullers();
        super.shutdown();
    }

    private void shutdownPullers() {
        if (_pullThreads != null) {
            synchronized (_pullThreads) {
                for (AuditUMQueueWorker nextWorker : _pullThreads) {
                    // Each worker is halted first and its stats added afterwards, so its counts
                    // survive after the list is dropped.
                    nextWorker.halt();
                    addWorkerStats(nextWorker.getStats());
                }
                _pullThreads.clear();
                // Nulling the field makes the next start or adjust build a fresh list of new
                // workers.
                _pullThreads = null;
            }
        }
    }

    @Override
    protected List<WorkerStatsBean> getActiveWorkerStats() {
        ArrayList<WorkerStatsBean> returnList = new ArrayList<>();
        if (_pullThreads != null) {
            synchronized (_pullThreads) {
                // Checked again inside the lock because shutdown can null the field while this
                // thread waits on the old list.
                if (_pullThreads != null) {
                    for (AuditUMQueueWorker nextWorker : _pullThreads) {
                        // Each entry is a new WorkerStatsBean built from the worker's stats, so
                        // callers get a snapshot.
                        returnList.add(new WorkerStatsBean(nextWorker.getStats()));
                    }
                }
            }
        }
        return returnList;
    }

    @Override
    public int activeReadersCount() {
        int rc = 0;
        if (_pullThreads != null) {
            synchronized (_pullThreads) {
                if (_pullThreads != null) {
                    for (AuditUMQueueWorker nextWorker : _pullThreads) {
                        // Only live threads count; with four workers of which one has died, the
                        // result is 3.
                        if (nextWorker.isAlive()) {
                            rc++;
                        }
                    }
                }
            }
        }
        return rc;
    }

    @Override
    public String getQueueId() {
        return _alQueue.getQueueId();
    }

    @Override
    protected void setReadersDestinationFailFast(final boolean inFlag) {
        if (_pullThreads != null) {
            synchronized (_pullThreads) {
                if (_pullThreads != null) {
                    for (AuditUMQueueWorker nextWorker : _pullThreads) {
                        // Each worker in the current list gets the flag; workers created later get
                        // it from newPuller instead.
                        nextWorker.setFailFast(inFlag);
                    }
                }
            }
        }
    }

    @Override
    protected int readersInDestinationFailFast() {
        int rc = 0;
        synchronized (_pullThreads) {
            for (AuditUMQueueWorker nextWorker : _pullThreads) {
                // Counts workers that report destination fail-fast; this method locks on the list
                // without first checking it for null.
                if (nextWorker.isInFailFast()) {
                    rc++;
                }
            }
        }
        return rc;
    }

    public void setQueueFailFast(final boolean status) {
        _queueFailFast = status;
        // The flag is stored before propagation so newPuller hands the same state to workers
        // created afterwards.
        setReadersQueueFailFast(_queueFailFast);
    }

    private void setReadersQueueFailFast(final boolean status) {
        if (_pullThreads != null) {
            synchronized (_pullThreads) {
                if (_pullThreads != null) {
                    for (AuditUMQueueWorker nextWorker : _pullThreads) {
                        // Uses the field, which setQueueFailFast has just set to the same value as
                        // the parameter.
                        nextWorker.setQueueFailFast(_queueFailFast);
                    }
                }
            }
        }
    }

    public boolean isInQueueFailFast() {
        return _queueFailFast;
    }

    int readersInQueueFailFast() {
        int rc = 0;
        synchronized (_pullThreads) {
            for (AuditUMQueueWorker nextWorker : _pullThreads) {
                // Counts workers reporting queue fail-fast; like readersInDestinationFailFast, it
                // expects the list to exist.
                if (nextWorker.isInQueueFailFast()) {
                    rc++;
                }
            }
        }
        return rc;
    }

    // --< AbstractReaderSet overrides >-------------------------------------

    @Override
    public void adjustReaders() {
        if (_pullThreads == null) {
            // Only builds the list; those workers are not started here but by a later
            // startPullers.
            this.initPullThreads();
        } else {
            synchronized (_pullThreads) {
                int oldCount = _pullThreads.size();
                int newCount = this.getTargetReadersCount();
                if (newCount > oldCount) {
                    // With 2 workers and a target of 5, three workers are added with name tails
                    // "2", "3" and "4", each started before it joins the list.
                    int newWorkers = newCount - oldCount;
                    for (int ndx = 0; ndx < newWorkers; ndx++) {
                        AuditUMQueueWorker newWorker = newPuller(String.valueOf(oldCount + ndx));
                        newWorker.start();
                        _pullThreads.add(newWorker);
                    }
                } else if (newCount < oldCount) {
                    // Removes from the tail, so with 5 workers and a target of 3, indexes 4 and
                    // then 3 go, and the remaining indexes stay valid.
                    for (int ndx = oldCount - 1; ndx >= newCount; ndx--) {
                        AuditUMQueueWorker nextWorker = _pullThreads.remove(ndx);
                        nextWorker.halt();
                        addWorkerStats(nextWorker.getStats());
                    }
                } else {
                    // Counts already match, so only a trace is logged.
                    _pjl.getLogger().trace("2456", new Object[]{_alQueue.getQueueId(),
                            Integer.valueOf(oldCount), Integer.valueOf(newCount)});
                }
            }
        }
    }

    @Override
    public long getNumEventsInQueue() {
        long rc = 0;
        if (_pullThreads != null) {
            synchronized (_pullThreads) {
                if (_pullThreads != null && _pullThreads.size() > 0) {
                    // Every worker reads the same queue, so the first worker's count stands for
                    // the queue; with no workers the result stays 0.
                    rc = _pullThreads.get(0).getNumEventsInQueue();
                }
            }
        }
        return rc;
    }

    // --< Private API >-----------------------------------------------------

    private void initPullThreads() {
        // The fresh list is assigned before locking on it, so the size check below always finds it
        // empty.
        _pullThreads = new ArrayList<>();
        synchronized (_pullThreads) {
            int readersCount = this.getTargetReadersCount();
            if (_pullThreads.size() == 0) {
                for (int ndx = 0; ndx < readersCount; ndx++) {
                    _pullThreads.add(newPuller(String.valueOf(ndx)));
                }
            }
        }
    }

    private AuditUMQueueWorker newPuller(final String inNameTail) {
        // The worker id is the queue id, a dash and the tail, e.g. queue "Q1" with tail "2" gives
        // "Q1-2".
        String workerId = _alQueue.getQueueId() + "-" + inNameTail;
        AuditUMQueueWorker returnPuller = new AuditUMQueueWorker(workerId, _alQueue,
                _queueFailFast);
        // New workers copy the set's current destination fail-fast state; queue fail-fast goes in
        // through the constructor.
        returnPuller.setFailFast(this.isInDestinationFailFast());

        return returnPuller;
    }

}
