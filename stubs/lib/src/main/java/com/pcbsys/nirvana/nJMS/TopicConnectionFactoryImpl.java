// Stand-in for the Universal Messaging (Nirvana) topic connection factory
// (com.pcbsys.nirvana.nJMS.TopicConnectionFactoryImpl), which can't be had here: an ActiveMQ
// Classic connection factory, as QueueConnectionFactoryImpl.
package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import org.apache.activemq.ActiveMQSslConnectionFactory;

public class TopicConnectionFactoryImpl extends ActiveMQSslConnectionFactory {

    public TopicConnectionFactoryImpl(String brokerUrl) {
        super(brokerUrl);
    }

    public TopicConnection createConnection(String user, String password, String keyStore, String keyStorePassword,
            String keyStoreCert, String trustStore, String trustStorePassword, String[] cipherSuites, String protocol)
            throws JMSException {
        SslSettings.apply(this, keyStore, keyStorePassword, trustStore, trustStorePassword);
        return createTopicConnection(user, password);
    }
}
