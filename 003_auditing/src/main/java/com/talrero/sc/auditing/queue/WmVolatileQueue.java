package com.talrero.sc.auditing.queue;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.Queue;
import com.talrero.lwq.ext.FifoQueue;
import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;

/**
 * VOLATILE (or Best Effort Delivery) queue.
 * Events go into a basic (non-transactional) LWQ queue; nothing is committed or rolled back.
 * 
 */
public class WmVolatileQueue extends WmBaseLWQQueue
{
    
    /**
     * Constructor.
     * 
     * @param cfg -- the queue's configuration
     * @param dfltMaxQSize -- the default maximum queue size
     * @throws WmAuditQueueException
     */
    public WmVolatileQueue(IWmQueueConfig cfg, int dfltMaxQSize) throws WmAuditQueueException
    {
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
        if (_cfg == null) {
            throw new WmAuditQueueException("2002", getClass());
        }
        if (!this.isAvailable()) {// start the q only if it isn't available yet
            _pjl.getLogger().debug("2021", _qid);
    		try {
    			// The FIFO queue is created only when the store has none under this id.
    			if ( !_queueStore.queueExists(_qid) ) {
    				_queueStore.createQueue(_qid, FifoQueue.class);
    			}
    			// A basic, non-transactional queue. commit and rollback are no-ops, so nothing
    			// taken from it is ever rolled back.
    			_queue = _queueStore.openBasicQueue(_qid);
    			_queue.setMaximumSize(_maxQSize);
    			// A queue that is open but not ACTIVE is resumed so the worker can take events
    			// from it.
    			if ( this.getQueueState() != Queue.State.ACTIVE ) {
    				_queueStore.resumeQueue(_qid); // make sure it's active
    			}
                _pjl.getLogger().debug("2015", new Object[] {
                        _qid, IWmQueueConfig.QueueType.VOLATILE });
    		} catch (Exception e) {
    			// Any store failure is wrapped as 2008 and the worker thread is not started.
    			throw new WmAuditQueueException("2008", _cfg.getName(), e, this.getClass());
    		}
    		this.startWorkerThread();
            _pjl.getLogger().debug("2013", _qid);
        }
    }
    
    /*
     * Does nothing. "Volatile" queue won't commit anything.
     */
    @Override
    public void commit() throws WmAuditQueueException
    {
        // nothing to do here
    }
    
    /*
     * Does nothing. "Volatile" queue won't roll back anything.
     */
    @Override
    public void rollback() throws WmAuditQueueException
    {
        // nothing to do here
    }
    
    /**
     * Opens the basic LWQ queue for this queue id.
     */
    @Override
    protected Queue createLwqQ() throws LwqException 
    {
		// Unlike the guaranteed queue, an LwqException here propagates as is, without logging or
		// wrapping.
		return _queueStore.openBasicQueue(_qid);
    }
    
    /**
     * No stats are updated here, whereas the guaranteed queue counts commits and failures.
     */
    @Override
    protected void queueCommit(Queue inQ, int inRecsCount) throws WmAuditQueueException
    {
            // nothing to do here
    }
    
    @Override
    protected void queueRollback(Queue inQ) throws WmAuditQueueException
    {
            // nothing to do here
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
        	// Events this worker cannot deliver go to the manager's volatile retry queue, so _mgr
        	// must be a WmAuditingImpl.
        	rtq = ((WmAuditingImpl)_mgr).getVolatileRetryQueue();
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
            // The stats are saved before the worker is dropped so they outlive it; the next start
            // creates a new worker.
            _saveWorkerStats = _qWorkerThread.getStats();// Save the worker stats...
            _qWorkerThread = null;// ...and drop the worker thread.
        }
    }
    
} // WmVolatileQueue class
