// Stand-in helper for the Universal Messaging (Nirvana) connection factories (com.pcbsys.nirvana.nJMS):
// hands the key and trust store settings to ActiveMQ's SSL connection factory.
package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import org.apache.activemq.ActiveMQSslConnectionFactory;

final class SslSettings {
    private SslSettings() {
    }

    static void apply(ActiveMQSslConnectionFactory f, String keyStore, String keyStorePassword, String trustStore,
            String trustStorePassword) throws JMSException {
        try {
            if (keyStore != null) {
                f.setKeyStore(keyStore);
                f.setKeyStorePassword(keyStorePassword);
            }
            if (trustStore != null) {
                f.setTrustStore(trustStore);
                f.setTrustStorePassword(trustStorePassword);
            }
        } catch (Exception e) {
            JMSException j = new JMSException(e.getMessage());
            j.setLinkedException(e);
            throw j;
        }
    }
}
