/*
 * Publishes audit events to one UM queue, each in its own transaction, and reports how many events
 * the queue holds. Both publish overloads update the stats bean, serialize the event with the
 * inherited helpers, then hand the bytes to push. push borrows a session from the data source,
 * wraps the bytes in an nConsumeEvent, publishes and commits it, and returns the session in its
 * finally block. A failed push counts the event as failed, logs code 2055 and rethrows it as a
 * WmAuditQueueException. getNumEventsInQueue uses the same borrow-and-return pattern but reports 0
 * when it fails.
 */
package com.talrero.sc.auditing.queue.um;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nQueue;
import com.pcbsys.nirvana.client.nTransaction;
import com.pcbsys.nirvana.client.nTransactionAttributes;
import com.pcbsys.nirvana.client.nTransactionException;
import com.pcbsys.nirvana.client.nTransactionFactory;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.queue.IWmAuditUMSession;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;
import com.talrero.sc.auditing.queue.PackageJournalLogger;
import com.talrero.sc.auditing.queue.QueuePusherStatsBean;
import com.talrero.sc.auditing.queue.RetryableAuditEvent;

import java.io.IOException;

public class UMQPushClient extends UMQClientBase {
    /**
     * Source of the logger used for every debug, warn and error message in this class, each keyed
     * by a message code.
     */
    protected PackageJournalLogger _pjl = new PackageJournalLogger();

    /**
     * This is the key for the system property that specifies the transaction
     * timeout for UM Push transactions.
     */
    static final String UM_PUSH_TRAN_TIMEOUT_PROP = "com.talrero.sc.auditing.UMPushTransactionTimeout";

    /**
     * Transaction timeout applied to UM Push transactions; stays zero if the
     * given property is not set or cannot be parsed.
     */
    protected long _UMPushTranTimeout = 0L;

    /**
     * Counts processed, retried, committed and failed events and records; its totals are logged
     * when the client closes.
     */
    protected QueuePusherStatsBean _statsBean = null;

    public UMQPushClient(final String inQueueName, final String inUri, final int inMaxSize,
            final IWmQueueConfig.QueueType inType) {
        super(inQueueName, inUri, inMaxSize, inType);

        try {
            // getProperty with a "0" default never returns null, but a non-numeric value such as
            // "abc" makes Long.valueOf throw; the catch below then logs 2070 and the timeout stays
            // 0.
            _UMPushTranTimeout = Long.valueOf(System.getProperty(UM_PUSH_TRAN_TIMEOUT_PROP, "0"));
            if (_pjl.getLogger().isDebugEnabled()) {
                _pjl.getLogger().debug("2071", new Object[]{Long.valueOf(_UMPushTranTimeout)});
            }
        } catch (Throwable t) {
            // Catching Throwable lets construction continue with the default timeout whatever the
            // parse failure was.
            _pjl.getLogger().warn("2070", new Object[]{UM_PUSH_TRAN_TIMEOUT_PROP, t.getMessage()});
        }

        // Created after the property parse, so the bean is present once the constructor returns,
        // even if parsing failed.
        _statsBean = new QueuePusherStatsBean();
    }

    @Override
    public void close() {
        // Stats are logged before super.close runs.
        _pjl.getLogger().debug("2213", new Object[]{_queueName, _statsBean.toString()});
        super.close();
    }

    // --< Public API >------------------------------------------------------

    public void publish(final WmAuditLogEvent inEvent) {

        try {
            // Counting happens before serialization, so an event whose serialization throws
            // IOException counts as processed but not as failed.
            _statsBean.incrementEventsProcessed();
            _statsBean.incrementRecordsProcessed(inEvent.getAuditRecords().length);

            byte[] asBytes = eventToBytes(inEvent);
            // The event's toString becomes the tag of the published event.
            push(inEvent.toString(), asBytes, inEvent);

        } catch (IOException ioe) {
            Object[] params = new Object[]{_queueName, inEvent.firstRecId(),
                    ioe.getClass().getName(), ioe.getLocalizedMessage()};

            _pjl.getLogger().error("2055", params);
            throw new WmAuditQueueException("2055", params, ioe, PackageJournalLogger.class);
        }
    }

    public void publish(final RetryableAuditEvent inEvent) {
        try {
            // Retries feed the retried counters instead of the processed ones.
            _statsBean.incrementEventsRetried();
            _statsBean.incrementRecordsRetried(inEvent.getWrappedEvent().getAuditRecords().length);

            byte[] asBytes = retryableToBytes(inEvent);
            // The wrapped event is passed so that push counts committed or failed records from its
            // audit records.
            push(inEvent.toString(), asBytes, inEvent.getWrappedEvent());

        } catch (IOException ioe) {
            Object[] params = new Object[]{_queueName, inEvent.getWrappedEvent().firstRecId(),
                    ioe.getClass().getName(), ioe.getLocalizedMessage()};

            _pjl.getLogger().error("2055", params);
            throw new WmAuditQueueException("2055", params, ioe, PackageJournalLogger.class);
        }
    }

    // --< Private API >-----------------------------------------------------

    private nTransactionAttributes getTransactionAttributes(final nQueue q)
            throws nTransactionException {
        nTransactionAttributes transAttrs = new nTransactionAttributes(q);
        transAttrs.setTimeout(_UMPushTranTimeout);
        return transAttrs;
    }

    public long getNumEventsInQueue() {
        long rc = 0;
        IWmAuditUMSession aumSess = null;

        try {
            aumSess = _ds.getAuditUMSession(true);
            final nQueue q = getQueue(aumSess.getSession());
            // The size is read from the queue as the broker reports it through the borrowed
            // session.
            rc = q.size();
        } catch (Exception e) {
            Object[] params = new Object[]{_queueName, e.getClass().getName(),
                    e.getLocalizedMessage()};
            _pjl.getLogger().warn("2073", params);
            // A failed lookup reads as an empty queue, so callers cannot tell a failure from a
            // true count of 0.
            rc = 0;
        } finally {
            // The session is returned in finally so it is released whether the size lookup
            // succeeded or failed.
            returnSession(aumSess);
        }

        return rc;
    }

    private void push(final String inTag, final byte[] inBytes, final WmAuditLogEvent inAlEvent) {
        IWmAuditUMSession aumSess = null;
        nTransaction myTrans = null;

        try {
            aumSess = _ds.getAuditUMSession(true);
            final nQueue q = getQueue(aumSess.getSession());

            nConsumeEvent cEvent = new nConsumeEvent(inTag, inBytes);
            // A new transaction is created for every push, using the timeout from the system
            // property.
            myTrans = nTransactionFactory.create(getTransactionAttributes(q));
            // Only GUARANTEED queues mark the event persistent; other types publish it without
            // that flag.
            if (_alQueueType == IWmQueueConfig.QueueType.GUARANTEED) {
                cEvent.setPersistant(true);
            }
            myTrans.publish(cEvent);
            myTrans.commit();

            // Committed counters move only after commit returns, so an event is counted as either
            // committed or failed, never both.
            _statsBean.incrementEventsCommitted();
            _statsBean.incrementRecordsCommitted(inAlEvent.getAuditRecords().length);
        } catch (Throwable t) {
            _statsBean.incrementEventsFailed();
            _statsBean.incrementRecordsFailed(inAlEvent.getAuditRecords().length);

            Object[] params = new Object[]{_queueName, inAlEvent.firstRecId(),
                    t.getClass().getName(), t.getLocalizedMessage()};
            _pjl.getLogger().error("2055", params);
            throw new WmAuditQueueException("2055", params, t, PackageJournalLogger.class);
        } finally {
            returnSession(aumSess);
        }
    }

    /**
     * Returns whether a data source for the backing UM provider is in place.
     */
    @Override
    public boolean isOpen() {
        return _ds != null;
    }

}
