// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: a connection to the realm (broker). Channels are JMS queues; the attributes they were
// created with are kept per realm in this JVM.
package com.pcbsys.nirvana.client;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;

public class nSession {
    private static final Map<String, Map<String, nChannelAttributes>> CHANNELS = new HashMap<>();

    private final String realm;
    private ActiveMQConnection connection;

    nSession(String realm) { this.realm = realm; }

    /** Connects to the broker. Rolled back events come back at once and without limit. */
    public void init() throws nBaseClientException {
        try {
            final ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(realm);
            final RedeliveryPolicy rp = cf.getRedeliveryPolicy();
            rp.setMaximumRedeliveries(RedeliveryPolicy.NO_MAXIMUM_REDELIVERIES);
            rp.setInitialRedeliveryDelay(0);
            rp.setRedeliveryDelay(0);
            connection = (ActiveMQConnection) cf.createConnection();
            connection.start();
        } catch (JMSException e) {
            throw new nBaseClientException("Cannot connect to realm " + realm, e);
        }
    }

    ActiveMQConnection connection() throws nBaseClientException {
        if (!isConnected()) {
            throw new nBaseClientException("Session on realm " + realm + " is not connected");
        }
        return connection;
    }

    public boolean isConnected() {
        return connection != null && !connection.isClosed() && !connection.isTransportFailed();
    }

    /** Only a single realm is stood in. */
    public boolean isMemberOfCluster() { return false; }

    public nQueue findQueue(nChannelAttributes attrs) throws nBaseClientException {
        connection();
        synchronized (CHANNELS) {
            final nChannelAttributes known = channels().get(attrs.getName());
            if (known == null) {
                throw new nChannelNotFoundException("No channel " + attrs.getName());
            }
            return new nQueue(this, known);
        }
    }

    public nQueue createQueue(nChannelAttributes attrs) throws nBaseClientException {
        connection();
        synchronized (CHANNELS) {
            if (channels().containsKey(attrs.getName())) {
                throw new nChannelAlreadyExistsException("Channel " + attrs.getName() + " exists");
            }
            channels().put(attrs.getName(), attrs);
            return new nQueue(this, attrs);
        }
    }

    private Map<String, nChannelAttributes> channels() {
        return CHANNELS.computeIfAbsent(realm, r -> new HashMap<>());
    }

    void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (JMSException e) {
            // the connection is gone either way
        }
    }
}
