// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: a publish transaction on one queue (a transacted JMS session). Publishing to a full
// channel whose store honours its capacity fails.
package com.pcbsys.nirvana.client;

import java.util.concurrent.atomic.AtomicLong;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class nTransaction {
    static final String TAG = "nTag";
    static final String EVENT_ID = "nEventID";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private final nQueue queue;
    private Session jms;
    private MessageProducer producer;
    private int published;

    nTransaction(nQueue queue) throws nTransactionException {
        this.queue = queue;
        try {
            jms = queue.getSession().connection().createSession(true, Session.SESSION_TRANSACTED);
            producer = jms.createProducer(jms.createQueue(queue.getAttributes().getName()));
        } catch (JMSException | nBaseClientException e) {
            throw new nTransactionException("Cannot start a transaction on " + queue.getAttributes().getName(), e);
        }
    }

    public void publish(nConsumeEvent evt) throws nBaseClientException {
        final nChannelAttributes a = queue.getAttributes();
        if (a.getProperties().isHonorCapacityWhenFull() && a.getMaxEvents() > 0
                && queue.size() + published >= a.getMaxEvents()) {
            throw new nBaseClientException("Channel " + a.getName() + " is full (" + a.getMaxEvents() + " events)");
        }
        try {
            final BytesMessage m = jms.createBytesMessage();
            m.writeBytes(evt.getEventData());
            if (evt.getEventTag() != null) {
                m.setStringProperty(TAG, evt.getEventTag());
            }
            m.setLongProperty(EVENT_ID, IDS.incrementAndGet());
            producer.send(m, evt.isPersistant() ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT,
                    javax.jms.Message.DEFAULT_PRIORITY, a.getTTL());
            published++;
        } catch (JMSException e) {
            throw new nTransactionException("Cannot publish to " + a.getName(), e);
        }
    }

    /** Makes the published events visible and ends the transaction. */
    public void commit() throws nTransactionException {
        try {
            jms.commit();
        } catch (JMSException e) {
            throw new nTransactionException("Commit failed on " + queue.getAttributes().getName(), e);
        } finally {
            try {
                jms.close();
            } catch (JMSException e) {
                // closing an ended transaction
            }
        }
    }
}
