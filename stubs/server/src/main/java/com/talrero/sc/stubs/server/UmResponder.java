// Stand-in for the portal server's broker command listener (the portal server can't be had
// here): takes requests from the queue com.talrero.caf.command.request.queue_<clusterId> (those
// with no RequestTo, or with RequestTo naming this server), runs the command as the message's
// userID, and answers on the message's reply queue with its correlation ID, ReplyFrom (this
// server) and IsError (then the text is the error message).
package com.talrero.sc.stubs.server;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.apache.activemq.ActiveMQConnectionFactory;

public class UmResponder implements MessageListener, AutoCloseable {
    private final String serverID;
    private final QueueConnection connection;
    private final QueueSession session;
    private final MessageProducer producer;
    private final AtomicInteger handled = new AtomicInteger();

    public UmResponder(String brokerUrl, String clusterId, String serverID) throws JMSException {
        this.serverID = serverID;
        connection = new ActiveMQConnectionFactory(brokerUrl).createQueueConnection();
        session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(null);
        session.createConsumer(session.createQueue("com.talrero.caf.command.request.queue_" + clusterId),
                "RequestTo IS NULL OR RequestTo = '" + serverID + "'").setMessageListener(this);
        connection.start();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Message m) {
        handled.incrementAndGet();
        try {
            TextMessage reply = session.createTextMessage();
            reply.setJMSCorrelationID(m.getJMSCorrelationID());
            reply.setStringProperty("ReplyFrom", serverID);
            try {
                Map<String, Object> args = Commands.JSON.readValue(((TextMessage) m).getText(), Map.class);
                Object result = Commands.run(m.getStringProperty("commandName"), m.getStringProperty("userID"), args);
                reply.setText(Commands.JSON.writeValueAsString(result));
                reply.setBooleanProperty("IsError", false);
            } catch (Exception e) {
                reply.setText(String.valueOf(e.getMessage()));
                reply.setBooleanProperty("IsError", true);
            }
            producer.send(m.getJMSReplyTo(), reply);
        } catch (JMSException e) {
            e.printStackTrace();
        }
    }

    /** How many requests this server has answered. */
    public int getHandled() {
        return handled.get();
    }

    @Override
    public void close() throws JMSException {
        connection.close();
    }
}
