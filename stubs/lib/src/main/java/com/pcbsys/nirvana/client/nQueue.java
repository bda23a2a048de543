// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: a queue channel.
package com.pcbsys.nirvana.client;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

public class nQueue {
    private final nSession session;
    private final nChannelAttributes attrs;

    nQueue(nSession session, nChannelAttributes attrs) {
        this.session = session;
        this.attrs = attrs;
    }

    nSession getSession() { return session; }

    nChannelAttributes getAttributes() { return attrs; }

    /**
     * Number of events held, counting those read but not yet committed. Read from the broker's
     * statistics when the broker runs in this JVM, else by browsing the queue.
     */
    public int size() throws nBaseClientException {
        try {
            final BrokerService broker = BrokerRegistry.getInstance().lookup(session.connection().getBrokerName());
            if (broker != null) {
                return (int) broker.getDestination(new ActiveMQQueue(attrs.getName()))
                        .getDestinationStatistics().getMessages().getCount();
            }
            final Session s = session.connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                final QueueBrowser b = s.createBrowser(s.createQueue(attrs.getName()));
                int n = 0;
                for (final Enumeration<?> e = b.getEnumeration(); e.hasMoreElements(); e.nextElement()) {
                    n++;
                }
                return n;
            } finally {
                s.close();
            }
        } catch (nBaseClientException e) {
            throw e;
        } catch (Exception e) {
            throw new nBaseClientException("Cannot count events of " + attrs.getName(), e);
        }
    }

    public nQueueDetails getDetails() throws nBaseClientException {
        return new nQueueDetails(attrs.getName(), size());
    }

    public nQueueSyncTransactionReader createTransactionalReader(nQueueReaderContext ctx) throws nBaseClientException {
        try {
            return new nQueueSyncTransactionReader(session.connection(), attrs.getName(), ctx.getWindow());
        } catch (JMSException e) {
            throw new nBaseClientException("Cannot read queue " + attrs.getName(), e);
        }
    }
}
