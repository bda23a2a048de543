// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: a transactional queue reader. Popped events leave the queue on commit; on rollback they
// go back and come again marked redelivered, with the count raised by one.
package com.pcbsys.nirvana.client;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;

public class nQueueSyncTransactionReader {
    private final Session jms;
    private final MessageConsumer consumer;
    private final String name;

    nQueueSyncTransactionReader(ActiveMQConnection c, String name, int window) throws JMSException {
        this.name = name;
        jms = c.createSession(true, Session.SESSION_TRANSACTED);
        consumer = jms.createConsumer(jms.createQueue(name + "?consumer.prefetchSize=" + window));
    }

    /** The next event, waiting up to ms milliseconds (0: do not wait); null if none came. */
    public nConsumeEvent pop(long ms) throws nBaseClientException {
        try {
            final Message m = ms > 0 ? consumer.receive(ms) : consumer.receiveNoWait();
            if (m == null) {
                return null;
            }
            final BytesMessage bm = (BytesMessage) m;
            final byte[] data = new byte[(int) bm.getBodyLength()];
            bm.readBytes(data);
            final int delivered = m.propertyExists("JMSXDeliveryCount") ? m.getIntProperty("JMSXDeliveryCount") : 1;
            return new nConsumeEvent(m.getStringProperty(nTransaction.TAG), data,
                    m.getLongProperty(nTransaction.EVENT_ID), new nEventAttributes(Math.max(delivered - 1, 0)));
        } catch (JMSException e) {
            throw new nBaseClientException("Cannot read from " + name, e);
        }
    }

    public void commit() throws nBaseClientException {
        try {
            jms.commit();
        } catch (JMSException e) {
            throw new nTransactionException("Commit failed on " + name, e);
        }
    }

    public void rollback() throws nBaseClientException {
        try {
            jms.rollback();
        } catch (JMSException e) {
            throw new nTransactionException("Rollback failed on " + name, e);
        }
    }

    /** Closes the reader; events not committed go back to the queue. */
    public void close() {
        try {
            jms.close();
        } catch (JMSException e) {
            // the session is gone either way
        }
    }
}
