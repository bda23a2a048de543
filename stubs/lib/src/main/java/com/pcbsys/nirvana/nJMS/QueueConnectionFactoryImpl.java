// Stand-in for the Universal Messaging (Nirvana) queue connection factory
// (com.pcbsys.nirvana.nJMS.QueueConnectionFactoryImpl), which can't be had here: an ActiveMQ
// Classic connection factory. The 9-argument createConnection passes the key and trust stores to
// ActiveMQ's SSL transport (used for ssl:// URLs); ActiveMQ takes no certificate alias, cipher
// suites or protocol from a factory, so those stay with the JVM's SSL defaults.
package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import org.apache.activemq.ActiveMQSslConnectionFactory;

public class QueueConnectionFactoryImpl extends ActiveMQSslConnectionFactory {

    public QueueConnectionFactoryImpl(String brokerUrl) {
        super(brokerUrl);
    }

    public QueueConnection createConnection(String user, String password, String keyStore, String keyStorePassword,
            String keyStoreCert, String trustStore, String trustStorePassword, String[] cipherSuites, String protocol)
            throws JMSException {
        SslSettings.apply(this, keyStore, keyStorePassword, trustStore, trustStorePassword);
        return createQueueConnection(user, password);
    }
}
