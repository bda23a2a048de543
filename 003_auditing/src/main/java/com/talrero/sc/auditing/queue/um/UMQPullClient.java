package com.talrero.sc.auditing.queue.um;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nQueue;
import com.pcbsys.nirvana.client.nQueueReaderContext;
import com.pcbsys.nirvana.client.nQueueSyncTransactionReader;
import com.talrero.sc.auditing.api.queue.IWmAuditUMSession;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;
import com.talrero.sc.auditing.queue.PackageJournalLogger;
import com.talrero.sc.auditing.queue.RetryableAuditEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to pull log events from a Universal Messaging persistent queue.
 */
public class UMQPullClient extends UMQClientBase
{   
    /**
     * PackageJournalLogger instance.
     */
    protected PackageJournalLogger _pjl = new PackageJournalLogger();
    
    /**
     * In milliseconds. It serves as the single-event read timeout, the nap after an empty read,
     * and the floor for every batch read timeout.
     */
    static final long DEFAULT_READ_TIMEOUT = 50;
    
    /**
     * _reader and _session exist only between open() and close().
     */
    private nQueueSyncTransactionReader _reader = null;
    private IWmAuditUMSession _session = null;
    private nQueue _queue = null;
    private long _readTimeoutMs = DEFAULT_READ_TIMEOUT;
    private int _batchSize;
    private long _batchIntervalMs;
    /**
     * close() sets this so that a retrieveBatch() loop on another thread stops after its current
     * pop; open() clears it again.
     */
    private transient volatile boolean closing = false;

    static final String UM_PULL_TRAN_TIMEOUT_PROP = "com.talrero.sc.auditing.UMPullTransactionTimeout";
    /**
     * Stays 0 unless the system property holds a parseable long.
     */
    protected long _UMPullTranTimeout = 0;
       
    /**
     * Constructor that sets the timeout for read() operations.
     */
    protected UMQPullClient(UMQParameters inParams, long inReadTimeoutMs)
    {
        // Batch size 1 with the Integer.MAX_VALUE interval sentinel means no batching: one event
        // per retrieveBatch() call.
        this(inParams, inReadTimeoutMs, 1, Integer.MAX_VALUE); //here, 1 means one batch event.
    }

    protected UMQPullClient(UMQParameters inParams, long inReadTimeoutMs, int inBatchSize)
    {
        // Batches limited by count only, with no time limit.
        this(inParams, inReadTimeoutMs, inBatchSize, Integer.MAX_VALUE); //inBatchSize > 1
    }
    
    protected UMQPullClient(UMQParameters inParams, long inReadTimeoutMs,
                            int inBatchSize,
                            int inBatchIntervalSecs)
    {
        super(inParams.getQueueName(), inParams.getUmUri(),
              inParams.getMaxQueueSize(), inParams.getAlQueueType());
       
        _readTimeoutMs = inReadTimeoutMs;
        // The Integer.MAX_VALUE interval sentinel maps to 0 ms below; any other value is converted
        // from seconds, e.g. 5 becomes 5000 ms.
        _batchSize = inBatchSize;
        //the batch interval is Integer.MAX_VALUE if it is not explicitly set up for a batch event.
        _batchIntervalMs = inBatchIntervalSecs == Integer.MAX_VALUE ? 0 : (inBatchIntervalSecs * 1000);
        // initialize the tx monitoring
        try {
            // An absent property gives "0". An unparseable value is caught, logged as warning
            // 2070, and leaves the timeout at 0.
            _UMPullTranTimeout = Long.valueOf(System.getProperty(UM_PULL_TRAN_TIMEOUT_PROP, "0"));
            if (_pjl.getLogger().isDebugEnabled()) {
                _pjl.getLogger().debug("2071", new Object[] {_UMPullTranTimeout});
            }
        } catch (Throwable t) {
            _pjl.getLogger().warn("2070", new Object[] {UM_PULL_TRAN_TIMEOUT_PROP, t.getMessage()});    
        }
    }
    
    /**
     * Get the next single event from the channel with the default read timeout. Return null if nothing
     * shows up on the channel before the timeout.
     * 
     * @return an event from the channel; null if nothing shows up before the timeout expires.
     */
    public nConsumeEvent retrieve()
    {
        // Uses _readTimeoutMs (50 ms unless changed); retrieveBatch() ignores it and computes its
        // own timeouts.
        return retrieve(_readTimeoutMs);
    }
    
    /**
     * Get the next single event from the channel with the passed read timeout. Return null if nothing
     * shows up on the channel before the timeout.
     * @param inTimeout a maximum wait time in milliseconds for the next event.
     * 
     * @return an event from the channel; null if nothing shows up before the timeout expires.
     */
    private nConsumeEvent retrieve(long inTimeout)
    {
        nConsumeEvent returnEvent = null;

        try {
            // pop() returns null when the timeout passes with no event. This requires open(),
            // since _reader is null before open() and after close().
            returnEvent = _reader.pop(inTimeout);
        } catch(nBaseClientException nbce) {
            Object[] params = { _queueName, nbce.getClass().getName(), nbce.getLocalizedMessage() };
            _pjl.getLogger().error("2056", params, nbce);
            throw new WmAuditQueueException("2056", params, nbce, PackageJournalLogger.class);
        }
        
        return returnEvent;
    }
        
    /**
     * Return a list of events according to the batch parameters defined at construction time.
     * 
     * 
     * @return the batch of events; an empty list if nothing shows up before the batch interval timeout expires.
     */
    public List<nConsumeEvent> retrieveBatch()
    { 
        List<nConsumeEvent> returnEvents = new ArrayList<>();
        
        // Example: interval 5000 ms and batch size 100, started at t=0. The interval ends at 5000
        // and the first pop waits up to 5000 ms; after an event at t=1200 the next pop waits up to
        // 3800 ms.
        long startTime = System.currentTimeMillis();
        long intervalEnd = calculateBatchIntervalEndTime(startTime);

        nConsumeEvent nextEvent = null;
        long prevReadTime = startTime;
        long timeout = calculateTimeout(intervalEnd, prevReadTime);
        
        // The body always runs once. Without batching it returns at most one event; otherwise it
        // stops at the size limit, at the interval end, or on close().
        do {
            nextEvent = retrieve(timeout);
                
            if(nextEvent != null) {
                returnEvents.add(nextEvent);
                // Only a successful read moves prevReadTime, so the next timeout counts from the
                // last event, not from the last attempt.
                prevReadTime = System.currentTimeMillis();
            } else { // nothing arrived in the meantime, so give up time to let the queue fill back up again.
                // An empty pop costs its timeout plus this 50 ms nap, even when not batching,
                // before the loop checks again.
                long napMs = DEFAULT_READ_TIMEOUT;
                try {
                    Thread.sleep(napMs);
                } catch (InterruptedException ie) {// ignore
                    _pjl.debug("puller.retrieveBatch.nap({0}) is interrupted: {1}", napMs, ie);
                }
            }
                
            timeout = calculateTimeout(intervalEnd, prevReadTime);
        } while (!closing && batchingEvents() && batchNeedsMore(intervalEnd, returnEvents.size()));
        
        return returnEvents;
    }
    
    /**
     * Batching is on if more than one event is wanted or a time interval is set.
     */
    boolean batchingEvents() { return _batchSize > 1 || _batchIntervalMs != 0; }

    
    /**
     * Without batching the end equals the start. For size-only batching it is Long.MAX_VALUE, so
     * only the event count ends the batch.
     */
    private long calculateBatchIntervalEndTime(long inIntervalStart)
    {
        long rc = inIntervalStart + _batchIntervalMs;
        
        // if we are not batching events BY TIME, then set the end of the batch interval far in
        // the future.
        if(batchingEvents() && _batchIntervalMs == 0) {
            rc = Long.MAX_VALUE;
        }
        
        return rc;
    }
    
    /**
     * Example: end 5000 and last read at 4980 give max(20, 50) = 50 ms. For size-only batching the
     * end is Long.MAX_VALUE, so each pop waits practically without limit.
     */
    private long calculateTimeout(long inIntervalEnd, long inPrevTime)
    {
        long defaultNapMs = DEFAULT_READ_TIMEOUT;
        return batchingEvents() ? Math.max(inIntervalEnd - inPrevTime, defaultNapMs) : defaultNapMs;
    }

    /**
     * Both conditions must hold: the interval has not ended and fewer than _batchSize events have
     * been collected.
     */
    private boolean batchNeedsMore(long inIntervalEnd, int inEventsCount)
    {
        return System.currentTimeMillis() < inIntervalEnd && inEventsCount < _batchSize;
    }
        
    /**
     * Recover an WmAuditLogEvent from the passed Universal Messaging event.
     * 
     * 
     * @param inEvent a Universal Messaging event that potentially encodes a serialized WmAuditLogEvent.
     * @return a WmAuditLogEvent instance; null if the passed event is null.
     * @throws WmAuditQueueException if unable to deserialize event from the passed Universal Messaging queue 
     */
    public WmAuditLogEvent extractAuditLogEvent(nConsumeEvent inEvent)
    {
        WmAuditLogEvent returnEvent = null;
        
        // A null event yields null. Undeserializable data is logged and thrown as 2074.
        if(inEvent != null) {
            try {
                byte[] serBytes = inEvent.getEventData();
                returnEvent = eventFromBytes(serBytes);
            } catch(IOException e) {
                Object[] params = { _queueName, WmAuditLogEvent.class.getName(), e.getClass().getName(),
                                    e.getLocalizedMessage() };
                _pjl.getLogger().error("2074", params, e);
                throw new WmAuditQueueException("2074", params, e, PackageJournalLogger.class);
            }
        }
        
        return returnEvent;
    }
    
    /**
     * Recover an RetryableAuditEvent from the passed Universal Messaging event.
     * 
     * 
     * @param inEvent a Universal Messaging event that potentially encodes a serialized RetryableAuditEvent.
     * @return a RetryableAuditEvent instance; null if the passed event is null.
     * @throws WmAuditQueueException if unable to deserialize event from the passed Universal Messaging queue 
     */
    public RetryableAuditEvent extractRetryableAuditLogEvent(nConsumeEvent inEvent)
    {
        RetryableAuditEvent returnEvent = null;
        
        // A null event yields null. Undeserializable data is logged and thrown as 2074.
        if(inEvent != null) {
            try {
                byte[] serBytes = inEvent.getEventData();
                returnEvent = retryableFromBytes(serBytes);
            } catch(IOException e) {
                Object[] params = { _queueName, RetryableAuditEvent.class.getName(), e.getClass().getName(),
                                    e.getLocalizedMessage() };
                _pjl.getLogger().error("2074", params, e);
                throw new WmAuditQueueException("2074", params, e, PackageJournalLogger.class);
            }
        }
        
        return returnEvent;
    }
    
    /**
     * Commit the delivery of message to this channel since last commit or open.
     */
    public void commit()
    {
        try {
            // This covers every event popped since the last commit or rollback on this reader, so
            // a whole batch is acknowledged at once.
            _reader.commit();
        } catch(nBaseClientException nbce) {
            Object[] params = { _queueName, nbce.getClass().getName(), nbce.getLocalizedMessage() };
            _pjl.getLogger().error("2057", params);
            throw new WmAuditQueueException("2057", params, nbce, PackageJournalLogger.class);
        }
    }
    
    /**
     * Rollback the delivery of message to this channel since last commit or open.
     */
    public void rollback()
    {
        try {
            // This returns every event popped since the last commit or rollback, including a whole
            // batch, to the queue.
            _reader.rollback();
        } catch(nBaseClientException nbce) {
            Object[] params = { _queueName, nbce.getClass().getName(), nbce.getLocalizedMessage() };
            _pjl.getLogger().error("2058", params);
            throw new WmAuditQueueException("2058", params, nbce, PackageJournalLogger.class);
        }
    }
    
    /**
     * Render this object ready for use.  This method also opens a UM queue reader and prepares this
     * instance for retrieval operations.
     */
    public void open()
    {
        // This must run first because it sets _ds, which the session request below needs.
        super.open();
        
        try {
            // false requests a session that is not pooled.
            _session = _ds.getAuditUMSession(false);
            initReader();
        } catch(WmAuditQueueException aqe) {
            throw aqe;
        } catch(Exception e) {
            Object[] params = { _queueName, e.getClass().getName(), e.getLocalizedMessage() };
            _pjl.getLogger().error("2066", params, e);
            throw new WmAuditQueueException("2066", params, e, PackageJournalLogger.class);
        }
        // This is cleared only after the reader is ready, so a failed open leaves the flag as it
        // was.
        closing = false;

    }
    
    /**
     * Return a boolean indicating if this queue is ready for use.
     *
     * @return true if this object is open for business; false otherwise.
     */
    public boolean isOpen()
    {
        // This also requires the session to be connected, unlike the base check, which only tests
        // _ds.
        return super.isOpen() &&
               _session != null &&
               _session.getSession().isConnected();
    }
        
    
    /**
     * Initialize this object's Universal Messaging queue reader. This method must be called after open.
     * @throws WmAuditQueueException if unable to initialize the reader.
     * @throws nBaseClientException if unable to find/create the channel on the Universal Messaging server.
     */
    private void initReader()
    throws WmAuditQueueException, nBaseClientException
    {
        // Requires _session from open(); the channel is found, or created, through the base class.
        _queue = getQueue(_session.getSession());
        
        nQueueReaderContext ctx = createReaderContext();
        _reader = _queue.createTransactionalReader(ctx);
    }
    
    /**
     * Close this instance of UMQPullClient, giving back any resources it was using.
     */

    public void close()
    {
        // This is set first so that a concurrent retrieveBatch() loop stops.
        closing = true;
        try {
            // The reader is closed inside try so the session is returned even if closing the
            // reader throws.
            closeReader();
        } finally {
            if(_session != null)
                returnSession(_session);
        }

        // This must come after returnSession(), which does nothing once _ds is cleared.
        super.close();
    }
    
    private void closeReader()
    {
        if(_reader != null) {
            _reader.close();
            _reader = null;
        }
    }
    
    /**
     * Return the number of events that are immediately available in the Universal Messaging channel
     * this instance is using.  Note: this method needs to get a snapshot of the internal UM queue short
     * of going through it via listeners or the Queue Browser GUI.  Therefore, use this method with the
     * understanding that performance could be effected.
     * @return the number of events that are immediately available in the Universal Messaging channel
     * this instance is using.
     */
    public long getNumEventsInQueue()
    {
        long rc = 0;
        try {            
            // 0 is returned both before open() and after any error (logged as 2452), so 0 does not
            // prove the queue is empty.
            rc = _queue == null ? 0 : _queue.size();
        } catch(Throwable t) {
            _pjl.getLogger().error("2452", new Object[] { _queueName, t.getLocalizedMessage()}, t);
        }
        
        return rc;
    }

    /**
     * Return the read timeout in milliseconds.
     * @return the read timeout in milliseconds.
     */
    public long getReadTimeoutMs() { return _readTimeoutMs; }

    /**
     * Set the read timeout in milliseconds.
     * @param inMs the read timeout in milliseconds.
     */
    public void setReadTimeoutMs(long inMs) { _readTimeoutMs = inMs; }
    
    /**
     * Return the Universal Messaging transactional reader context to use for this reader.
     * @return a Universal Messaging transactional reader context to use for this reader.
     */
    private nQueueReaderContext createReaderContext()
    {
        nQueueReaderContext returnCtx = new nQueueReaderContext();
               
        // apply the configured transaction timeout
        returnCtx.setTimeout(_UMPullTranTimeout);

        // Example: a batch size of 500 above the default window sets the window to 501. Otherwise
        // the default is kept.
        int windowSize = returnCtx.getWindow();

        // only enlarge the default Universal Messaging window if the batch does not fit
        if (_batchSize > windowSize) {
            returnCtx.setWindow(_batchSize + 1);
        }

        return returnCtx;
    }
}
