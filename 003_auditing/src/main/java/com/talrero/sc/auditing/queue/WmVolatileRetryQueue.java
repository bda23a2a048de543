package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;

/**
 * Queue of events needing to be retried to deliver to the destination (VOLATILE retry queue).
 * These events were previously rejected by the destination, and need to be retried.
 * 
 */
public class WmVolatileRetryQueue extends WmVolatileQueue implements IWmRetryQueue
{
    
	/**
	 * Constructor
	 * 
	 * @param cfg -- the associated queue config
	 * @param dfltMaxQSize -- the max size of the queue
	 * @throws WmAuditQueueException
	 */
    public WmVolatileRetryQueue(IWmQueueConfig cfg, int dfltMaxQSize) throws WmAuditQueueException
    {
        super(cfg, dfltMaxQSize);
    }

    /**
     * Insert an event into this RETRY queue.
     * 
     * @param evt -- the RetryableAuditEvent to queue
     */
    @Override
    public void insert(RetryableAuditEvent evt)
    {
        // Only delegates, with the event typed as RetryableAuditEvent.
        super.insert(evt);
    }
    
    /**
     * Retrieve the oldest event in this queue.
     */
    @Override
    public RetryableAuditEvent remoov()
    {
        // Only delegates, with the result typed as RetryableAuditEvent.
        return super.remoov();
    }
    
    /**
     * Starts the worker thread which pulls retryable events from the retry queue and
     * sends them to the destination. Overrides the super's implementation.
     */
    @Override
    public void startWorkerThread() throws WmAuditQueueException
    {
        if (_qWorkerThread == null) {
        	// No retry queue is handed on and fail-fast is not set. The RetryQueueWorker reads
        	// retryable events from this queue itself.
        	_qWorkerThread = new RetryQueueWorker(this);
        	_qWorkerThread.start();
        	_pjl.getLogger().debug(
        			"2023", new Object[]{_qid, Long.valueOf(_qWorkerThread.getId())});
        }
    }
    
} // WmVolatileRetryQueue class
