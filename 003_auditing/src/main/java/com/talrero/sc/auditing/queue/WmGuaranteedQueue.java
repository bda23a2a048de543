package com.talrero.sc.auditing.queue;

import com.talrero.lwq.Queue;
import com.talrero.lwq.TransactionalQueue;
import com.talrero.lwq.ext.FifoQueue;
import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;

/**
 * GUARANTEED DELIVERY queue.
 * It uses FIFO queue and pushes the event data into a transactional LWQ queue.
 * Events the destination rejects are handed to the guaranteed retry queue.
 * 
 */
public class WmGuaranteedQueue extends WmBaseLWQQueue
{
    
    /**
     * Constructor.
     * 
     * @param cfg -- the queue's configuration
     * @param dfltMaxQSize -- the default maximum queue size
     * @throws WmAuditQueueException
     */
    public WmGuaranteedQueue(IWmQueueConfig cfg, int dfltMaxQSize) throws WmAuditQueueException
    {
        // The base is given the default size first; configure then applies cfg to this instance.
        super(dfltMaxQSize);
        configure(cfg);
    }

    /**
     * Start the event queuing.
     * @throws WmAuditQueueException
     */
    @Override
    public void start() throws WmAuditQueueException
    {
        // A queue with no config cannot start. The check must come before the try, because the
        // catch below reads _cfg.getName().
        if (_cfg == null) {
            throw new WmAuditQueueException("2002", getClass());
        }
        if (!this.isAvailable()) {// start the q only if it isn't available yet
            _pjl.getLogger().debug("2021", _qid);
			try {
				// The FIFO queue is created only when the store has none under this id; an
				// existing one is reopened as is.
				if ( !_queueStore.queueExists(_qid) ) {
					_queueStore.createQueue(_qid, FifoQueue.class);
				}
				// The queue is opened as transactional because queueCommit and queueRollback cast
				// _queue to TransactionalQueue without checking.
				_queue = this._queueStore.openTransactionalQueue(_qid);
				_queue.setMaximumSize(_maxQSize);
				// A queue that is open but not ACTIVE is resumed so the worker can take events
				// from it.
				if ( this.getQueueState() != Queue.State.ACTIVE ) {
			        _queueStore.resumeQueue(_qid); // make sure it's active
				}
                _pjl.getLogger().debug("2015", new Object[] {
                        _qid, IWmQueueConfig.QueueType.GUARANTEED });
			} catch (Exception e) {
	            // Any store failure is wrapped as 2008 and the worker thread is not started.
	            throw new WmAuditQueueException("2008", _cfg.getName(), e, getClass());
			}
			// The worker starts only after the queue is open, sized and active.
			this.startWorkerThread();
			_pjl.getLogger().debug("2013", _qid);
        }
    }
    
    /*
     * Commits the work done on the queue (1 record).
     */
    @Override
    public void commit() throws WmAuditQueueException
    {
        // Each commit is counted as exactly one event and one record in the pusher stats.
        queueCommit(_queue, 1);// 1 record
    }
    
    /*
     * Rolls back the work done on the queue.
     */
    @Override
    public void rollback() throws WmAuditQueueException
    {
        queueRollback(_queue);
    }
    
    /**
     * Opens the transactional LWQ queue for this queue id.
     */
    @Override
    protected Queue createLwqQ() throws WmAuditQueueException 
    {
    	Queue returnQ = null;
    	try {
    		returnQ = _queueStore.openTransactionalQueue(_qid);
    	} catch (Exception e) {
    		Object[] params = {_cfg.getName(), _qid, e};
    		_pjl.getLogger().error("2216", params);
    		throw new WmAuditQueueException("2216", params, e, getClass());
    	}
    	return returnQ;
    }
    
    /*
     * Commits the transactional queue and updates the pusher stats.
     */
    @Override
    protected void queueCommit(Queue inQ, int inRecsCount) throws WmAuditQueueException
    {
        try {
            ((TransactionalQueue) inQ).commit();
            this._pusherStats.incrementEventsCommitted();
            this._pusherStats.incrementRecordsCommitted(inRecsCount);
        } catch (Throwable t) {
            this._pusherStats.incrementEventsFailed();
            this._pusherStats.incrementRecordsFailed(inRecsCount);
            Object[] args = {_cfg.getName(), t.toString()};
            _pjl.getLogger().error("2028", args, t);
            throw new WmAuditQueueException("2028", args, t, getClass());
        }
    }
    
    /*
     * Rolls back the transactional queue.
     */
    @Override
    protected void queueRollback(Queue inQ) throws WmAuditQueueException
    {
        try {
            ((TransactionalQueue) inQ).rollback();
        } catch (Throwable t) {
            Object[] args = {_cfg.getName(), t.toString()};
            _pjl.getLogger().error("2029", args, t);
            throw new WmAuditQueueException("2029", args, t, getClass());
        }
    }
    
    /**
     * Start the worker thread which moves events from this queue to the destination.
     */
    @Override
    public void startWorkerThread() throws WmAuditQueueException
    {
        IWmAuditQueue rtq = null;
        // no worker thread for this queue if one has already been started
        if (_qWorkerThread == null) {
        	// Events this worker cannot deliver go to the manager's guaranteed retry queue, so
        	// _mgr must be a WmAuditingImpl.
        	rtq = ((WmAuditingImpl)_mgr).getGuaranteedRetryQueue();
        	// A closed destination only logs a warning; the worker is still started.
        	if (!_destination.isOpen()) {
        		_pjl.getLogger().warn("2019", _qid);
        	}
        	_qWorkerThread = new AuditQueueWorker(this, (WmBaseAuditQueue)rtq);
        	_qWorkerThread.setFailFast(_destFailFast);
        	_qWorkerThread.start();
        	_pjl.getLogger().debug(
        			"2023", new Object[]{_qid, Long.valueOf(_qWorkerThread.getId())});
        }
    }
    
    /*
     * Stops the worker thread associated with this queue.
     */
    @Override
    public void stopWorkerThread()
    {
        if (_qWorkerThread != null) {
            _qWorkerThread.halt();
            // The stats are saved before the worker is dropped so they outlive it. A later
            // startWorkerThread then creates a fresh worker.
            _saveWorkerStats = _qWorkerThread.getStats();// Save the worker stats...
            _qWorkerThread = null;// ...and drop the worker thread.
        }
    }
    
} // WmGuaranteedQueue class
