package com.talrero.sc.auditing.queue.um;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventAttributes;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.destination.WmFatalDestinationException;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.destination.IWmAuditDestination;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;
import com.talrero.sc.auditing.queue.AbstractQueueWorker;
import com.talrero.sc.auditing.queue.RetryableAuditEvent;
import com.talrero.sc.auditing.queue.WorkerStatsBean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * Worker thread which takes events from a Universal Messaging queue and routes them to the configured destination.
 */
public class AuditUMQueueWorker extends AbstractQueueWorker
{

    /**
     * Destination events are written to.
     */
    private IWmAuditDestination _dest = null;

    /**
     * This is the variable on which the "infinite" loop depends. When it is set to "false", the run() method's loop will terminate at the
     * next iteration.
     */
    private volatile boolean _haveAtIt = true;

    /**
     * This records whether or not the run method has terminated.
     */
    private volatile boolean _finished = false;

    /**
     * Configuration name of the UM Queue Worker thread.
     */
    private String _configName;

    /**
     * Configuration name of this Worker's Destination.
     */
    private String _destinationName;

    /**
     * Queue this worker takes from.
     */
    private WmUniversalMessagingQueue _queue;

    /**
     * Parameters describing the UM queue (and how to access it).
     */
    private UMQParameters _qParams;

    /**
     * Number of times to retry sending an Audit Log Event to its destination before failing it to the queue's error queue.
     */
    private int _retriesAllowed;

    /**
     * Length of time to reinsert a retry event into the queue so that it becomes accessible to be picked up from the retry queue.
     */
    private long _backoffMs;

    /*
     * Fields for batching.
     */
    /**
     * How many events to batch up from the UM queue for logging together.
     */
    private int _batchSize = 1;
    /**
     * How long, in seconds, to wait on a very underloaded system before finishing an (underfill) batch and sending to the destination
     * for logging.
     */
    private int _batchIntervalSecs = Integer.MAX_VALUE;

    /**
     * The object which retrieves messages from the UM Queue.
     */
    private UMQPullClient _eventSource;

    /**
     * How long to tell the queue to wait, in ms, for events to arrive if we poll and none are there.
     */
    private long _readTimeoutMs;

    /**
     * Indicates whether this worker should pause and wait for the queue to become reachable.
     */
    private volatile boolean _queueFailFast = false;

    /**
     * Constructor
     * @param inWorkerId         Thread count used in the constructed worker thread's name
     * @param inQ                The queue to which this worker thread is attached.
     * @param inQFFFlag          Whether the queue is fail fast.
     */
    AuditUMQueueWorker(String inWorkerId, WmUniversalMessagingQueue inQ, boolean inQFFFlag)
    {
        super(inQ);
        setName(AuditUMQueueWorker.class.getSimpleName() + '-' + inWorkerId);

        this._queue = inQ;

        initFieldsFromQueue(inQ);
        initFieldsFromQueueConfig(inQ.getConfiguration());
        initFieldsFromDestConfig(inQ.getConfiguration());

        this._queueFailFast = inQFFFlag;
        
        setDaemon(true);
        _pjl.getLogger().debug("2442", new Object[] { _configName, _qParams.getQueueName(), _qParams.getUmUri(), getName(),
                        Long.valueOf(_readTimeoutMs) });
    }

    /**
     * Helper method to extract all the field values constructor needs from the queue handed in.
     * @param inQ The queue object from which to initialize the new worker.
     */
    private void initFieldsFromQueue(WmUniversalMessagingQueue inQ)
    {
        this._dest = inQ.getDestination();
        this._qParams = inQ.getParameters();

        this._readTimeoutMs = inQ.getReadTimeoutMillis();
    }

    /**
     * Helper method to extract all the field values constructor needs from the configuration object handed in.
     * @param inCfg The configuration object to use in initializing the new worker.
     */
    private void initFieldsFromQueueConfig(IWmQueueConfig inCfg)
    {
        this._configName = inCfg.getName();
        
        this._destinationName = inCfg.getDestination();
        this._retriesAllowed = inCfg.getRetries();
        this._backoffMs = inCfg.getBackoff();
    }

    /**
     * Sets up batching scheme of the worker, based on the configuration parameters of the worker's target destination.
     * @param inCfg The configuration object from which to initialize the worker's batching scheme.
     */
    private void initFieldsFromDestConfig(IWmQueueConfig inCfg)
    {
        IWmAuditDestinationAdmin destAdmin = WmAuditingComponent.getAdministrator().getAuditDestinationAdmin(_destinationName);
        if (destAdmin != null)
        {
            IWmDestinationConfig destCfg = destAdmin.getConfiguration();
            if (destCfg != null)
            {
                this._batchSize = destCfg.getBatchSize();
                this._batchIntervalSecs = destCfg.getBatchInterval();
            }
            else
            {
                _pjl.debug("Found queue {0} with destination {1}, but dest config from q config is null", _configName, _destinationName);
            }
        }
    }

    /**
     * Sets the read timeout for this worker thread.
     * @param inReadTimeoutMs The amount of time, in ms, for the worker to wait on a read from the queue.
     */
    public void setReadTimeoutMs(long inReadTimeoutMs)
    {
        _readTimeoutMs = inReadTimeoutMs;
    }

    /**
     * Accessor method for the fail-fast status of the worker's queue.
     * @return true if the queue fail-fast flag is on; false otherwise.
     */
    public boolean isInQueueFailFast()
    {
        return _queueFailFast;
    }

    /**
     * Accessor method for the fail-fast status of the queue. It should be updated by the queue when the queue discovers that it
     * can no longer be used.
     * @param status Set true when the queue has discovered that it can no longer be used, false otherwise.
     */
    public void setQueueFailFast(boolean status)
    {
        this._queueFailFast = status;
    }

    /**
     * Halt the thread's processing loop and terminate the thread.
     */
    @Override
    public void halt()
    {
        _pjl.getLogger().debug("2445", new Object[] { _configName, getName() });
        this._haveAtIt = false;
        while (!_finished)
        {
            snooze(500L);
        }
    }

    /**
     * @return the number of events in the UM queue from which this worker pulls audit log messages
     */
    public long getNumEventsInQueue()
    {
        return _eventSource == null ? 0L : _eventSource.getNumEventsInQueue();
    }

    /**
     * Values which report the results of sending a batch of audit log events to the Audit Log Destination.
     */
    private enum LoggingResult {
        /**
         * Successful; commit the events from which the audit log events came.
         */
        COMMIT, //
        /**
         * Log writing failed, but should be retried; roll back the events from which the audit log events came.
         */
        ROLLBACK, //
        /**
         * Log writing failed and should be logged to error topic; commit the events from which the audit log events came.
         */
        FAIL;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run()
    {
        _stats = new WorkerStatsBean();

        try
        {
            _eventSource = initEventSource();

            while (_haveAtIt)
            {
                List<nConsumeEvent> evts = null;
                try
                {
                    evts = collectEvents();
                    if (evts.size() > 0)
                    {
                        LoggingResult processed = processEvents(evts);
                        switch (processed) {
                        case COMMIT:
                            this._eventSource.commit();
                            if (evts.size() == 1)
                            {
                                this._stats.incrementEventsCommitted();
                            }
                            break;

                        case ROLLBACK:
                            this._eventSource.rollback();
                            this._stats.incrementEventsRolledBack();
                            break;

                        case FAIL:
                            // this event has already been moved to the DLT; just commit the event
                            this._eventSource.commit();
                            if (evts.size() == 1)
                            {
                                this._stats.incrementEventsFailed();
                            }
                            break;

                        default:
                            break;
                        }

                        if (evts.size() == 1)
                        {
                            this._stats.incrementEventsProcessed();
                        }
                    }
                }
                catch (Throwable t)
                {
                    // this generic catch statement should catch any exception that makes its way out of the retry loop,
                    // as well as any other exception that somehow manages to get not-marked retriable.
                    if (evts != null && evts.size() > 0)
                    {
                        try
                        {
                            this._eventSource.rollback();
                            this._stats.incrementEventsRolledBack();
                        }
                        catch (Throwable tt)
                        {
                            // the processing failed with the original exception "t", but then the rollback also failed.
                            _pjl.getLogger().warn("2419", new Object[] { _configName, tt.getLocalizedMessage() });
                        }
                    }

                    // log the original processing exception.
                    _pjl.getLogger().warn("2432", new Object[] { t.getLocalizedMessage(), getName() }, t);
                }
            }
        }
        catch (WmAuditException ae)
        {
            _pjl.trace("AuditUMQueueWorker.run caught WmAuditException, logging as trace here because it should have been logged elsewhere: {0}",
                            ae);
        }
        catch (Throwable t)
        {
            _pjl.getLogger().error("2432", new Object[] { t.getLocalizedMessage(), String.valueOf(getName()) + "END" }, t);
        }
        finally
        {
            _pjl.getLogger().debug("2447", new Object[] { getName(), _configName, _stats.toString() });
            _finished = true;

            if (_eventSource != null)
            {
                _pjl.getLogger().debug("2448", new Object[] { Long.valueOf(_eventSource.getNumEventsInQueue()), getName() });
                _eventSource.close();
            }
        }
    }

    /**
     * Create the pull client used as the event source and open it, retrying until it is open or the thread is halted.
     * 
     * @return UMQPullClient client
     * @throws nIllegalArgumentException
     */
    private UMQPullClient initEventSource() throws nIllegalArgumentException
    {
        // Create the UM wrapper object which processes events received from the UM queue
        UMQPullClient returnClient = new UMQPullClient(_qParams, _readTimeoutMs, _batchSize, _batchIntervalSecs);
        int trialsCount = 0;

        while (_haveAtIt && !returnClient.isOpen())
        {
            // if the queue was created set to fail fast, wait until the queue is no longer fail fast before attempting to open
            if (_queueFailFast)
            {
                waitOutFailFast();
            }

            try
            {
                // open the consumer in order to retrieve events
                returnClient.open();
            }
            catch (WmAuditQueueException aqe)
            {
                Throwable cause = aqe.getCause();
                if (cause instanceof nBaseClientException)
                {
                    Object[] params = { getName(), aqe, cause };
                    _pjl.getLogger().info("2441", params);

                    returnClient.close();
                    trialsCount++;

                    // in case the failure is instantaneous...
                    snooze(1000L);
                }
                else
                {
                    // this wasn't fail to connect - rethrow.
                    returnClient.close();
                    throw aqe;
                }
            }
        }

        _pjl.getLogger().debug("2446", new Object[] { getName(), returnClient, Integer.valueOf(trialsCount), Boolean.valueOf(_haveAtIt) });
        return returnClient;
    }

    /**
     * Retrieve all events in the UM Queue, and continue to do so until we run out of events, the thread is halted, or we otherwise
     * terminate the batch.
     * 
     * @return List<nConsumeEvent> Those events thus obtained. May be empty.
     */
    private List<nConsumeEvent> collectEvents()
    {
        List<nConsumeEvent> returnEvents = new ArrayList<nConsumeEvent>();

        // if the queue is fail fast, wait until it is no longer fail fast before attempting to continue
        if (fastFailing())
        {
            waitOutFailFast();
        }

        if (_eventSource.isOpen())
        {
            if (batchingEvents())
            {
                returnEvents = _eventSource.retrieveBatch();
            }
            else
            {
                nConsumeEvent evt = _eventSource.retrieve();
                if (evt != null)
                {
                    returnEvents = new ArrayList<nConsumeEvent>();
                    returnEvents.add(evt);
                }
            }
        }
        else
        {
            if (_pjl.getLogger().isDebugEnabled())
            {
                _pjl.getLogger().debug("2443", new Object[] { getName(), Long.valueOf(getId()), _configName, _eventSource });
            }
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException ie)
            {
                _pjl.getLogger().trace("2444", new Object[] { getName(), Long.valueOf(getId()), _configName, ie });
            }
        }

        return returnEvents;
    }

    /**
     * @return Whether either this worker or the queue it reads from is fail fast.
     */
    private boolean fastFailing()
    {
        return _failFast || _queueFailFast;
    }

    /**
     * @return true if the event source is batching incoming events; false otherwise.
     */
    private boolean batchingEvents()
    {
        return (_eventSource == null ? false : _eventSource.batchingEvents());
    }

    /**
     * Loop until neither this worker nor its queue is fail fast, or the thread is halted.
     */
    private void waitOutFailFast()
    {
        long ffCount = 0;
        while (fastFailing() && _haveAtIt)
        {
            // log on the first pass and then every 360 passes
            if (ffCount == 0 || (ffCount % (360)) == 0)
            {
                _pjl.getLogger().debug("2449", new Object[] { getName(), Long.valueOf(getId()), _configName, Boolean.valueOf(_failFast),
                                Boolean.valueOf(_queueFailFast) });
            }
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException e)
            {
                // we really don't care about the interrupted exception
            }
            ffCount++;
        }
        if (ffCount > 0)
        {
            _pjl.getLogger().debug("2450", new Object[] { getName(), Long.valueOf(getId()), _configName });
        }
    }

    /**
     * Transform the incoming List of Universal Messaging events into an array of Audit Log messages (events) and send them to the
     * Audit Logger's configured Destination.
     * 
     * @param inUMEvents The incoming Universal Messaging events to be turned into objects and sent to the destination.
     * @return the result of writing the events to the destination - whether the UM events should be committed or rolled back.
     * @throws IOException Thrown if -- when deserializing the inUMEvents objects into WmAuditLogEvents -- an error occurs for an input
     *             or output (I/O) reason.
     * @throws ClassNotFoundException Thrown if -- when deserializing the inUMEvents objects into WmAuditLogEvents -- a class is not
     *             defined.
     */
    private LoggingResult processEvents(List<nConsumeEvent> inUMEvents) throws IOException, ClassNotFoundException
    {
        LoggingResult returnResult = LoggingResult.COMMIT;

        if (inUMEvents.size() == 1)
        {
            returnResult = processEvent(inUMEvents.get(0));
        }
        else
        {
            WmAuditLogEvent[] alEvents = extractAlEvents(inUMEvents);

            returnResult = processEvents(alEvents);
        }
        return returnResult;
    }

    /**
     * Unwind the UM Events passed in into AuditLogMessages.
     * @param inUmEvents The incoming UM queue's events to turn into WmAuditLogEvents.
     * @return The WmAuditLogEvent[] contents of the incoming UM Events.
     * @throws IOException Thrown if -- when deserializing the inUmEvents objects into WmAuditLogEvents -- an error occurs for an
     *             input or output (I/O) reason.
     * @throws ClassNotFoundException Thrown if -- when deserializing the inUmEvents objects into WmAuditLogEvents -- a class is not
     *             defined.
     */
    private WmAuditLogEvent[] extractAlEvents(List<nConsumeEvent> inUmEvents) throws IOException, ClassNotFoundException
    {
        List<WmAuditLogEvent> returnList = new ArrayList<WmAuditLogEvent>();
        for (nConsumeEvent nextUmEvent : inUmEvents)
        {
            byte[] serBytes = nextUmEvent.getEventData();

            Object alEventObj = objectFromBytes(serBytes);

            if (alEventObj instanceof WmAuditLogEvent)
            {
                WmAuditLogEvent alEvent = (WmAuditLogEvent)alEventObj;
                returnList.add(alEvent);
            }
            else if (alEventObj instanceof RetryableAuditEvent)
            {
                RetryableAuditEvent retryEvent = (RetryableAuditEvent)alEventObj;

                if (retriesExhausted(nextUmEvent))
                {
                    // don't send this event to the destination because it has exhausted its retry attempts;
                    // log message to info, log message to DLT
                    _pjl.getLogger().info("2415", getName());
                    _wmq.failEvent(retryEvent);
                    _stats.incrementRecordsFailed(retryEvent.getWrappedEvent().getAuditRecords().length);
                }
                else
                {
                    returnList.add(retryEvent.getWrappedEvent());
                }
            }
            else
            {
                // we got an unknown object
                if (alEventObj == null)
                {
                    Object[] params = { getName(), nextUmEvent.getEventID(), Integer.valueOf(inUmEvents.size()) };
                    _pjl.getLogger().error("2458", params);
                    throw new WmAuditDestinationException("2458", params, getClass());
                }
                else
                {
                    Object[] params = { getName(), alEventObj.getClass().getName(), Integer.valueOf(inUmEvents.size()) };
                    _pjl.getLogger().error("2459", params);
                    throw new WmAuditDestinationException("2459", params, getClass());
                }
            }
        }

        return returnList.toArray(new WmAuditLogEvent[returnList.size()]);
    }

    /**
     * @param inEvents The audit log events for which you want the total audit records contained.
     * @return All audit records from all non-null audit log elements in the array.
     */
    private int countRecords(WmAuditLogEvent[] inEvents)
    {
        int rc = 0;
        for (WmAuditLogEvent nextEvent : inEvents)
        {
            if (nextEvent != null)
            {
                rc += nextEvent.getAuditRecords().length;
            }
        }
        return rc;
    }

    /**
     * Determine whether the input event has exhausted its retries.
     * @param inEvent The event to check for exhaustion of its retries.
     * @return true if the incoming event's um redelivery count is greater than allowed retries count; false otherwise.
     */
    private boolean retriesExhausted(nConsumeEvent inEvent)
    {
        boolean rc = false;
        nEventAttributes attrs = inEvent.getAttributes();

        if (attrs.isRedelivered())
        {
            rc = attrs.getRedeliveredCount() > _retriesAllowed;
        }

        return rc;
    }

    /**
     * Do what is necessary to process an event dequeued from Universal Messaging. The incoming event may be an Audit Log Event and,
     * in that case, is sent to its destination via the Audit Logger; OR it may be a Retryable Audit Log Event and, in that case, is
     * sent to its destination using this code.
     * 
     * @param inEvent The event that was dequeued from the Universal Messaging queue and needs to be logged to the destination, re-enqueued,
     *            or failed.
     * @return the result of the handler - whether the inEvent should be committed or rolled back by the caller
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private LoggingResult processEvent(nConsumeEvent inEvent) throws IOException, ClassNotFoundException
    {
        LoggingResult rc = LoggingResult.COMMIT;

        byte[] serBytes = inEvent.getEventData();

        Object alEventObj = objectFromBytes(serBytes);

        if (alEventObj instanceof WmAuditLogEvent)
        {
            // process auditlogevent
            WmAuditLogEvent alEvent = (WmAuditLogEvent)alEventObj;

            _stats.incrementRecordsProcessed(alEvent.getAuditRecords().length);
            rc = process(alEvent, inEvent);
        }
        else if (alEventObj instanceof RetryableAuditEvent)
        {
            RetryableAuditEvent alRetryEvent = (RetryableAuditEvent)alEventObj;

            _stats.incrementRecordsProcessed(alRetryEvent.getWrappedEvent().getAuditRecords().length);
            rc = process(alRetryEvent, inEvent);
        }
        else
        {
            // we got an unknown object
            if (alEventObj == null)
            {
                Object[] params = { getName(), inEvent.getEventID() };
                _pjl.getLogger().error("2437", params);
                rc = LoggingResult.ROLLBACK;
            }
            else
            {
                Object[] params = { getName(), alEventObj.getClass().getName() };
                _pjl.getLogger().error("2436", params);
                rc = LoggingResult.ROLLBACK;
            }
        }

        return rc;
    }

    /**
     * Process the set (batch) of Audit Log Events contained in the incoming array.
     * @param inAlEvents The events to send off to the configured Destination for logging.
     * @return COMMIT if processing succeeded (and all records were committed);
     *         FAIL   if the destination failed fatally (so the events were moved to the dead letter topic).
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private LoggingResult processEvents(WmAuditLogEvent[] inAlEvents) throws IOException, ClassNotFoundException
    {
        LoggingResult returnResult = LoggingResult.COMMIT;

        int recsInEvents = countRecords(inAlEvents);

        this._stats.incrementEventsProcessed(inAlEvents.length);
        this._stats.incrementRecordsProcessed(recsInEvents);

        try
        {
            this._dest.logEvents(inAlEvents);
            returnResult = LoggingResult.COMMIT;

            this._stats.incrementEventsCommitted(inAlEvents.length);
            this._stats.incrementRecordsCommitted(recsInEvents);
        }
        catch (WmFatalDestinationException fde)
        {
            for (WmAuditLogEvent nextEvent : inAlEvents)
            {
                // it's a fatal exception; we can't retry.
                // log message to info and the error topic.
                _pjl.getLogger().info("2415", getName());
                _wmq.failEvent(nextEvent);
            }
            this._stats.incrementEventsFailed(inAlEvents.length);
            this._stats.incrementRecordsFailed(recsInEvents);

            returnResult = LoggingResult.FAIL;
        }

        return returnResult;
    }

    /**
     * Turn an incoming array of bytes into an object.
     * @param inBytes The bytes to deserialize into an object.
     * @return the object thus deserialized.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected Object objectFromBytes(byte[] inBytes) throws IOException, ClassNotFoundException
    {
        Object returnObject = null;

        // read the object bytes, resolving only platform and product classes
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(inBytes))
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                if (!isAcceptedClassName(desc.getName()))
                {
                    throw new InvalidClassException(desc.getName(), "Unsupported class in audit event data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
            {
                for (String nextInterface : interfaces)
                {
                    if (!isAcceptedClassName(nextInterface))
                    {
                        throw new InvalidClassException(nextInterface, "Unsupported class in audit event data");
                    }
                }
                return super.resolveProxyClass(interfaces);
            }
        })
        {
            returnObject = ois.readObject();
        }
        return returnObject;
    }

    /**
     * Determine whether a class named in serialized audit event data may be resolved.
     * @param inName The class name as given in the serialized stream.
     * @return true if the class is a primitive array, a platform class or a product class; false otherwise.
     */
    private static boolean isAcceptedClassName(String inName)
    {
        String name = inName;
        boolean isArray = false;
        while (name.startsWith("["))
        {
            name = name.substring(1);
            isArray = true;
        }
        if (isArray)
        {
            if (name.length() == 1)
            {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";"))
            {
                name = name.substring(1, name.length() - 1);
            }
        }
        return name.startsWith("java.") || name.startsWith("com.talrero.");
    }

    /**
     * Send the incoming audit log message to its destination to be logged.
     * 
     * @param inAlEvent The event to be logged.
     * @param inUmEvent The UM event containing the event to be logged.
     * @return LoggingResult - COMMIT   if logging succeeded,
     *                          ROLLBACK if some records were not logged but retries are available,
     *                          FAIL     if the destination exception was fatal, or retries are exhausted.
     */
    private LoggingResult process(WmAuditLogEvent inAlEvent, nConsumeEvent inUmEvent)
    {
        LoggingResult rc = LoggingResult.COMMIT;
        try
        {
            _dest.logEvent(inAlEvent);
            rc = LoggingResult.COMMIT;

            this._stats.incrementRecordsCommitted(inAlEvent.getAuditRecords().length);
        }
        catch (WmAuditDestinationException ade)
        {
            rc = handleDestException(ade, inAlEvent, inUmEvent);
        }

        return rc;
    }

    /**
     * Handle writing an AuditLogEvent that produced a WmAuditDestinationException.
     * 
     * @param inExcept The exception to handle
     * @param inAlEvent The event that began the processing journey.
     * @param inUmEvent The vessel in which the Audit Log Event was contained.
     * @return LoggingResult - COMMIT   if some records were successfully logged,
     *                                      only good for a non-fatal with at least one record processed and retries to spare.)
     *                          ROLLBACK if no records were successfully logged, but retries remain,
     *                          FAIL     if the destination exception was fatal, or retries are exhausted.
     */
    private LoggingResult handleDestException(WmAuditDestinationException inExcept, WmAuditLogEvent inAlEvent, nConsumeEvent inUmEvent)
    {
        LoggingResult rc = LoggingResult.COMMIT;

        // get the cause's message
        Throwable cause = (inExcept.getCause() == null ? inExcept : inExcept.getCause());
        String reason = cause.getMessage();

        _pjl.getLogger().error("2434", new Object[] { getName(), _destinationName, reason }, inExcept);
        int recsProcessed = inExcept.getNumRecordsProcessed();
        int origEventRecsCount = inAlEvent.getAuditRecords().length;

        // we may have had a partial log failure.
        inAlEvent = removeProcessedRecords(inAlEvent, recsProcessed);

        if (inExcept instanceof WmFatalDestinationException)
        {
            _pjl.getLogger().info("2416", getName());
            _wmq.failEvent(inAlEvent);
            rc = LoggingResult.FAIL;

            this._stats.incrementRecordsFailed(inAlEvent.getAuditRecords().length);

            if (recsProcessed > 0 && recsProcessed != origEventRecsCount)
            {
                // we had a partial batch; record those numbers too.
                this._stats.incrementEventsCommitted();
                this._stats.incrementRecordsCommitted(recsProcessed);
            }
        }
        else
        {
            if (_retriesAllowed > 0)
            {
                rc = retryIfAllowed(inAlEvent, inUmEvent, origEventRecsCount, recsProcessed);
            }
            else
            {
                // it's not fatal, but we don't do retries. Log message to info, log message to DLT
                _pjl.getLogger().info("2415", getName());
                _wmq.failEvent(inAlEvent);
                rc = LoggingResult.FAIL;

                this._stats.incrementRecordsFailed(inAlEvent.getAuditRecords().length);
            }
        }

        return rc;
    }

    /**
     * Resubmit the (left over) records in the input event if it has retries remaining.
     * @param inAlEvent     The Audit Log Event to resubmit for processing if retries remain.
     * @param inUmEvent     The Universal Messaging Event from which the Audit Log Event was extracted.
     * @param inRecsInEvent The number of records the input Audit Log Event contained when it was originally written.
     * @param inRecsProcessed The number of records in the input event that were successfully logged.
     * @return the result of the handler - whether the inUmEvent that housed the inAlEvent should be committed or rolled back by the
     *         caller
     */
     private LoggingResult retryIfAllowed(WmAuditLogEvent inAlEvent, nConsumeEvent inUmEvent, int inRecsInEvent, int inRecsProcessed)
    {
        LoggingResult rc = LoggingResult.COMMIT;

        int umTriesSoFar = extractRedeliveryCount(inUmEvent);

        if (umTriesSoFar <= _retriesAllowed)
        {
            if (inRecsProcessed > 0)
            {
                RetryableAuditEvent rEvt = createRetryEvent(inAlEvent, 0);
                _queue.insert(rEvt);
                rc = LoggingResult.COMMIT;
                this._stats.incrementEventsRetried();
                this._stats.incrementRecordsCommitted(inRecsProcessed);
                long recsRejected = inRecsInEvent - inRecsProcessed;
                this._stats.incrementRecordsRetried(recsRejected);
            }
            else
            {
                rc = LoggingResult.ROLLBACK;
                this._stats.incrementRecordsRolledBack(inAlEvent.getAuditRecords().length);
            }
        }
        else
        {
            // retries exhausted. Log message to info, log message to DLT
            Object[] params = { getName(), _retriesAllowed };
            _pjl.getLogger().info("2435", params);

            _wmq.failEvent(inAlEvent);
            rc = LoggingResult.FAIL;

            this._stats.incrementRecordsFailed(inAlEvent.getAuditRecords().length);
        }

        return rc;
    }

    /**
     * Send the incoming retryable audit log message to its destination to be logged.
     * 
     * @param inRetryEvent The retryable event to attempt to be logged.
     * @param inUmEvent The UM event containing theretryable event to be logged.
     * @return LoggingResult - COMMIT   if logging succeeded,
     *                          ROLLBACK if some records were not logged but retries are available,
     *                          FAIL     if the destination exception was fatal, or retries are exhausted.
     */
    private LoggingResult process(RetryableAuditEvent inRetryEvent, nConsumeEvent inUmEvent)
    {
        LoggingResult rc = LoggingResult.COMMIT;

        // recalculate retries from UM redelivered count
        WmAuditLogEvent origAlEvent = inRetryEvent.getWrappedEvent();

        int umTries = extractRedeliveryCount(inUmEvent);
        for (int ndx = 0; ndx < umTries; ++ndx)
        {
            inRetryEvent.decrementRetries();
        }

        if (inRetryEvent.getNumRetries() > 0)
        {
            rc = submit(inRetryEvent, origAlEvent, inUmEvent);
        }
        else
        {
            // retries exhausted. Log message to info, log message to DLT
            Object[] params = { getName(), _retriesAllowed };
            _pjl.getLogger().info("2439", params);

            _wmq.failEvent(origAlEvent);
            rc = LoggingResult.FAIL;
            this._stats.incrementRecordsFailed(origAlEvent.getAuditRecords().length);
        }

        return rc;
    }

    /**
     * Submit the audit log event to the destination.
     * @param inRetryEvent  The retryable event that wrapped the audit log event destined for the Destination.
     * @param inAlEvent     The audit log event to attempt to send to the Destination.
     * @param inUmEvent     The UM event that contained the retryable event that contained the audit log event.
     * 
     * @return LoggingResult - COMMIT   if logging succeeded,
     *                          ROLLBACK if some records were not logged but retries are available,
     *                          FAIL     if the destination exception was fatal, or retries are exhausted.
     */
    private LoggingResult submit(RetryableAuditEvent inRetryEvent, WmAuditLogEvent inAlEvent, nConsumeEvent inUmEvent)
    {
        LoggingResult rc = LoggingResult.COMMIT;
        try
        {
            _dest.logEvent(inAlEvent);
            rc = LoggingResult.COMMIT;

            this._stats.incrementRecordsCommitted(inAlEvent.getAuditRecords().length);
        }
        catch (WmAuditDestinationException ade)
        {
            rc = handleDestException(ade, inRetryEvent, inUmEvent);
        }
        return rc;
    }

    /**
     * Handle retrying an event that caused a WmAuditDestinationException.
     * @param inExcept The exception to handle
     * @param inRetryEvent The event that wraps the AuditLogEvent that is intended to go to the configured Destination.
     * @param inUmEvent The vessel in which the Audit Log Event was contained.
     * @return LoggingResult - COMMIT   if some records were successfully logged,
     *                          ROLLBACK if no records were successfully logged, but retries remain,
     *                          FAIL     if the destination exception was fatal, or retries are exhausted.
     */
    private LoggingResult handleDestException(WmAuditDestinationException inExcept, RetryableAuditEvent inRetryEvent,
                    nConsumeEvent inUmEvent)
    {
        WmAuditLogEvent origAlEvent = inRetryEvent.getWrappedEvent();

        LoggingResult rc = LoggingResult.COMMIT;

        // get the cause's message
        Throwable cause = (inExcept.getCause() == null ? inExcept : inExcept.getCause());
        String reason = cause.getMessage();

        String destName = ((IWmAuditDestinationAdmin)_dest).getConfiguration().getName();
        Object[] params = { getName(), inRetryEvent.toString(), destName, reason };
        _pjl.getLogger().debug("2438", params, inExcept);

        int recsProcessed = inExcept.getNumRecordsProcessed();
        int origEventRecsCount = origAlEvent.getAuditRecords().length;
        long recsRejected = origEventRecsCount - recsProcessed;

        // we may have had a partial log failure.
        origAlEvent = removeProcessedRecords(origAlEvent, recsProcessed);
        inRetryEvent.decrementRetries(); // if this stays zero, then we will not retry in this code segment.

        if (inExcept instanceof WmFatalDestinationException)
        {
            _pjl.getLogger().info("2440", getName());
            _wmq.failEvent(origAlEvent);
            rc = LoggingResult.FAIL;

            this._stats.incrementRecordsFailed(recsRejected);
            if (recsProcessed > 0)
            {
                // we must have had a partial batch; record those numbers too.
                this._stats.incrementEventsCommitted();
                this._stats.incrementRecordsCommitted(recsProcessed);
            }
        }
        else
        {
            if (inRetryEvent.getNumRetries() > 0)
            {
                if (recsProcessed == 0)
                {
                    rc = LoggingResult.ROLLBACK;
                    this._stats.incrementRecordsRolledBack(origEventRecsCount);
                }
                else
                {
                    inRetryEvent.setWrappedEvent(origAlEvent);
                    _queue.insert(inRetryEvent);

                    rc = LoggingResult.COMMIT;
                    this._stats.incrementEventsRetried();
                    this._stats.incrementRecordsCommitted(recsProcessed);
                    this._stats.incrementRecordsRetried(recsRejected);
                }
            }
            else
            {
                // retries exhausted. Log message to info, log message to DLT
                Object[] params2 = { getName(), _retriesAllowed };
                _pjl.getLogger().info("2439", params2);

                _wmq.failEvent(origAlEvent);
                rc = LoggingResult.FAIL;

                this._stats.incrementRecordsFailed(recsRejected);

                if (recsProcessed > 0 && recsProcessed != origEventRecsCount)
                {
                    // we had a partial batch; record those numbers too.
                    this._stats.incrementEventsCommitted();
                    this._stats.incrementRecordsCommitted(recsProcessed);
                }
            }
        }
        return rc;
    }

    /**
     * Create a reentrant retryable audit log event containing the (remaining) contents of the input log event.
     * @param inEvent The event that needs to be retried later.
     * @param inProcessedRecs How many records in the input event that have already been committed to the destination and therefore should not be logged again.
     * @return The retryable event wrapping the input event, with content and locations updated.
     */
    private RetryableAuditEvent createRetryEvent(WmAuditLogEvent inEvent, int inProcessedRecs)
    {
        inEvent = removeProcessedRecords(inEvent, inProcessedRecs);
        return new RetryableAuditEvent(inEvent, _destinationName, _retriesAllowed, _backoffMs);
    }

    /**
     * Get the number of times this dequeued UM event has been redelivered.
     * @param inEvent The event from which to extract the redelivery count.
     * @return How many times this UM Event has been delivered to this UM worker thread.
     */
    private int extractRedeliveryCount(nConsumeEvent inEvent)
    {
        nEventAttributes eAttrs = inEvent.getAttributes();
        return (eAttrs == null ? 0 : eAttrs.getRedeliveredCount());
    }

}
