/*
 * Audit queue backed by a UM queue: inserts go through a UMQPushClient, and a UMReaderSet of
 * worker threads consumes the events. configure builds UMQParameters from the provider settings
 * and keeps the reader count in the config and in any live reader set. start builds a push client
 * and reader set through resetClients when no client exists, opens the client and starts the
 * readers. stop shuts the readers down, saves their stats, then closes and drops the client, so
 * the next start rebuilds both. remove, commit and rollback do nothing, because each push commits
 * its own transaction. The queue fail-fast flag makes insert reject events and the count report
 * -1.
 */
package com.talrero.sc.auditing.queue.um;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;
import com.talrero.sc.auditing.queue.RetryableAuditEvent;
import com.talrero.sc.auditing.queue.WmBaseAuditQueue;
import com.talrero.sc.auditing.queue.WorkerStatsBean;

/**
 * Wrapper around an nQueue for logging.
 */
public class WmUniversalMessagingQueue extends WmBaseAuditQueue {

    /**
     * Non-null only between start and stop, and used as the marker that the queue is running.
     */
    private UMQPushClient _pushClient;
    /**
     * Replaced by resetClients and set to null by stopWorkerThread.
     */
    private UMReaderSet _readers;
    /**
     * Rebuilt on each configure and used to create the push client and the temporary counting
     * client.
     */
    private UMQParameters _qParams;

    /**
     * Set by setQueueFailFast; while it is true, insert throws 2076 and getNumEventsInQueue
     * returns -1.
     */
    private volatile boolean _queueFailFast;

    /**
     * Stats snapshot taken at the last stop, so getReaderStats can answer while no reader set
     * exists; null until the first stop.
     */
    private WorkerStatsBean _savedReaderStats;

    public WmUniversalMessagingQueue(final IWmQueueConfig inCfg, final int inDfltMaxQSize)
            throws WmAuditQueueException {
        super(inDfltMaxQSize);
        // Runs configure from the constructor, so a config without a provider fails construction
        // with IllegalArgumentException.
        this.configure(inCfg);

        _savedReaderStats = null;

    }

    @Override
    public void configure(final IWmQueueConfig inCfg) throws WmAuditQueueException {

        super.configure(inCfg);

        IWmQueueProvider provCfg = inCfg.getProvider();

        String umUri = null;

        if (provCfg != null) {
            umUri = provCfg.getURI();
            // Built with the _maxQSize field inherited from the base class, after super.configure
            // has run.
            _qParams = new UMQParameters(inCfg.getName(), umUri, _maxQSize, inCfg.getType());
            int newCount = inCfg.getProvider().getNumReaderThreads();
            // The reader count is written back into the config so that getReaderThreadsCount reads
            // the same value.
            saveReaderCountInConfig(newCount);

            if (_readers != null) {
                // A live reader set gets only the new target here; workers change when
                // adjustReaders runs.
                _readers.setReadersCount(newCount);
            }

            _pjl.getLogger().debug("2012", _qid);
        } else {
            LocalizedMessage msg = _pjl.newMessage("2102", new Object[]{inCfg.getName()});
            // A missing provider is reported as IllegalArgumentException with localized message
            // 2102, not as a WmAuditQueueException.
            throw new IllegalArgumentException(msg.getMessage());
        }

    }

    private void saveReaderCountInConfig(final int inCount) {
        IWmQueueProvider prov = _cfg.getProvider();
        if (prov != null) {
            prov.setNumReaderThreads(inCount);
            _cfg.setProvider(prov);
        }
    }

    /**
     * @return true if the destination is absent or open, and the push client
     *         is in place and open
     */
    @Override
    public boolean isAvailable() {
        // A missing destination counts as good, but a missing push client makes the queue
        // unavailable.
        boolean destGood = _destination == null ? true : _destination.isOpen();
        boolean pusherGood = _pushClient == null ? false : _pushClient.isOpen();

        return destGood && pusherGood;
    }

    @Override
    public long getNumEventsInQueue() {

        long rc = 0;
        if (_queueFailFast) {
            // -1 marks fail-fast so it cannot be confused with a real count, which is never
            // negative.
            rc = -1;
            if (_pjl.getLogger().isTraceEnabled()) {
                _pjl.getLogger().trace("2209", _qid);
            }
        } else if (_pushClient != null) {
            // The open push client is asked first, then the readers, and only then a temporary
            // client.
            rc = _pushClient.getNumEventsInQueue();
            if (_pjl.getLogger().isTraceEnabled()) {
                _pjl.getLogger().trace("2210", new Object[]{_qid, Long.valueOf(rc)});
            }
        } else if (_readers != null) {
            rc = _readers.getNumEventsInQueue();
            if (_pjl.getLogger().isTraceEnabled()) {
                _pjl.getLogger().trace("2211", new Object[]{_qid, Long.valueOf(rc)});
            }
        } else {
            // No pusher or reader in place; count with a temporary client.
            rc = countFromNewClient();
            if (_pjl.getLogger().isTraceEnabled()) {
                _pjl.getLogger().trace("2212", new Object[]{_qid, Long.valueOf(rc)});
            }
        }

        return rc;
    }

    private long countFromNewClient() {
        long rc = 0;
        UMQPushClient cl = null;
        try {
            cl = new UMQPushClient(_qParams.getQueueName(), _qParams.getUmUri(),
                    _qParams.getMaxQueueSize(), _qParams.getAlQueueType());
            // Opening can throw; the finally block still closes the client, while a failed count
            // itself comes back as 0 from getNumEventsInQueue.
            cl.open();
            rc = cl.getNumEventsInQueue();
        } finally {
            if (cl != null) {
                cl.close();
            }
        }

        return rc;
    }

    @Override
    public void insert(final WmAuditLogEvent inEvent) throws WmAuditQueueException {
        // Queue fail-fast is checked before the push client, so it rejects events even while the
        // client is open.
        if (_queueFailFast) {
            Object[] params = new Object[]{_cfg.getName(), _qid};
            throw new WmAuditQueueException("2076", params, WmBaseAuditQueue.class);
        }

        if (_pjl.getLogger().isTraceEnabled()) {
            Object[] p2 = new Object[]{_cfg.getName(), inEvent.firstRecId()};
            _pjl.getLogger().trace("2999", p2);
        }

        if (_pushClient != null) {
            if (_pushClient.isOpen()) {
                // Publish failures come back as WmAuditQueueException, logged by the client under
                // code 2055.
                _pushClient.publish(inEvent);

            } else {
                Object[] params = new Object[]{_cfg.getName(), _qid};
                // Code 2059 means the client exists but is closed; 2060 below means there is no
                // client, as after stop.
                throw new WmAuditQueueException("2059", params, WmBaseAuditQueue.class);
            }
        } else {
            Object[] params = new Object[]{_cfg.getName(), _qid};
            throw new WmAuditQueueException("2060", params, WmBaseAuditQueue.class);
        }
    }

    @Override
    public void insertAndCommit(final WmAuditLogEvent inEvt) throws WmAuditQueueException {
        // Delegates directly because each push already commits its own transaction.
        insert(inEvt);
    }

    @Override
    public WmAuditLogEvent remove() throws WmAuditQueueException {
        // Always returns null; events are consumed by the reader workers, not through this method.
        return null;
    }

    @Override
    public void commit() throws WmAuditQueueException {
        /*
         * A no-op
         */
    }

    @Override
    public void rollback() throws WmAuditQueueException {
        /*
         * A no-op
         */
    }

    @Override
    public long getMaxQueueSize() {
        return _maxQSize;
    }

    @Override
    public void start() throws WmAuditQueueException {

        if (_cfg == null) {
            // start needs a configuration; without one it throws 2002.
            throw new WmAuditQueueException("2002", WmBaseAuditQueue.class);
        }

        // Runs only when the push client is missing or not open. After stop the push client is
        // null, so resetClients builds a new client and reader set.
        if (_pushClient == null || !_pushClient.isOpen()) {
            // After stop the client is null, so a new client and reader set are built; an existing
            // but closed client is reopened with the existing readers.
            if (_pushClient == null) {
                resetClients();
            }
            _pushClient.open();
            startWorkerThread();
        }
    }

    @Override
    public void stop() throws WmAuditQueueException {
        if (_pushClient != null) {
            // Readers are stopped before the client is closed, and the null client makes the next
            // start rebuild everything.
            stopWorkerThread();
            _pushClient.close();
            _pushClient = null;
        }
    }

    @Override
    public void setFailFast(final boolean status) {
        super.setFailFast(status);
        if (_readers != null) {
            // Stores the flag in the base class and forwards it to live readers; a later reader
            // set receives it in startWorkerThread.
            _readers.setDestinationFailFast(status);
        }
    }

    @Override
    public void setQueueFailFast(final boolean status) {
        _queueFailFast = status;
        if (_readers != null) {
            // Forwarded to the reader set, which keeps it for workers it creates later.
            _readers.setQueueFailFast(status);
        }
    }

    WorkerStatsBean getReaderStats() {
        // Live stats while readers exist, otherwise the snapshot from the last stop.
        return (_readers == null ? _savedReaderStats : _readers.collectCurrentStats());
    }

    void forceReaderAdjustment() {
        if (_readers != null) {
            // Applies the current target reader count to the live reader set.
            _readers.adjustReaders();
        }
    }

    @Override
    public boolean isInQueueFailFast() {
        return _queueFailFast;
    }

    public int getReaderThreadsCount() {
        // Reads the count kept in the config, which configure and setReaderThreadsCount both
        // update.
        return _cfg.getProvider().getNumReaderThreads();
    }

    @Override
    public void setReaderThreadsCount(final int inNewCount) {
        saveReaderCountInConfig(inNewCount);
        if (_readers != null) {
            _readers.setReadersCount(inNewCount);
        }
    }

    int readersInQueueFailFast() {
        // Delegates to the reader set, so a reader set must be in place.
        return _readers.readersInQueueFailFast();
    }

    int readersInDestinationFailFast() {
        return _readers.readersInDestinationFailFast();
    }

    long getReadTimeoutMillis() {
        return _readTimeoutMillis;
    }

    String getQueueId() {
        return _qid;
    }

    UMQParameters getParameters() {
        return _qParams;
    }

    // ------------[ Overrides ]---------------------------------------------

    @Override
    public void startWorkerThread() throws WmAuditQueueException {
        // Timeout and destination fail-fast are copied into the reader set before it starts its
        // workers.
        _readers.setReadTimeoutMs(_readTimeoutMillis);
        _readers.setDestinationFailFast(_destFailFast);
        _readers.start();
    }

    @Override
    public void stopWorkerThread() {
        _readers.shutdown();
        // Collected after shutdown, which has already added the halted workers' stats to the
        // totals.
        _savedReaderStats = _readers.collectCurrentStats();
        _pjl.getLogger().debug("2457", new Object[]{_cfg.getName(), _savedReaderStats});
        // Dropped here; the next start builds a new reader set through resetClients.
        _readers = null;
    }

    @Override
    public void insert(final RetryableAuditEvent inEvent) throws WmAuditQueueException {
        // Unlike the insert for a WmAuditLogEvent, retried events do not check queue fail-fast
        // first.
        if (_pushClient != null) {
            if (_pushClient.isOpen()) {
                _pushClient.publish(inEvent);

            } else {
                Object[] params = new Object[]{_cfg.getName(), _qid};
                throw new WmAuditQueueException("2059", params, WmBaseAuditQueue.class);
            }
        } else {
            Object[] params = new Object[]{_cfg.getName(), _qid};
            throw new WmAuditQueueException("2060", params, WmBaseAuditQueue.class);
        }
    }

    @Override
    public void insertAndCommit(final RetryableAuditEvent inEvt) throws WmAuditQueueException {
        insert(inEvt);
    }

    private void resetClients() throws WmAuditQueueException {
        // Closes any existing client first; start reaches this method only when the client is
        // null.
        if (_pushClient != null) {
            _pushClient.close();
        }
        _pushClient = new UMQPushClient(_qParams.getQueueName(), _qParams.getUmUri(),
                _qParams.getMaxQueueSize(), _qParams.getAlQueueType());
        if (_readers != null) {
            _readers.shutdown();
        }
        // The new reader set reads its timeout and reader count from this queue in its
        // constructor.
        _readers = new UMReaderSet(this);
    }

} // end class
