// Stand-in for the Universal Messaging (Nirvana) JNDI provider
// (com.pcbsys.nirvana.nSpace.NirvanaContextFactory), which can't be had here: the broker is an
// ActiveMQ Classic broker. Each InitialContext is an in-memory context over the provider URL that
// hands out the broker's connection factories (names with ".queue.factory_" or
// ".topic.factory_") and destinations (names with ".queue_" are queues, names with "events_" or
// ".topic_" are topics), and keeps what callers bind.
package com.pcbsys.nirvana.nSpace;

import com.pcbsys.nirvana.nJMS.QueueConnectionFactoryImpl;
import com.pcbsys.nirvana.nJMS.TopicConnectionFactoryImpl;
import com.talrero.sc.stubs.naming.MemoryContext;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

public class NirvanaContextFactory implements InitialContextFactory {

    /** The broker URL for a Nirvana provider URL: nsp:// becomes tcp://, nsps:// ssl://. */
    public static String brokerUrl(String providerUrl) {
        if (providerUrl == null) {
            return "vm://localhost?broker.persistent=false";
        }
        return providerUrl.replaceFirst("^nsps://", "ssl://").replaceFirst("^nsp://", "tcp://")
                .replaceFirst("^nhps?://", "tcp://");
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> env) {
        return new NirvanaContext(env);
    }

    static class NirvanaContext extends MemoryContext {
        private final String url;

        NirvanaContext(Hashtable<?, ?> env) {
            super(env);
            url = brokerUrl((String) env.get(Context.PROVIDER_URL));
        }

        @Override
        public Object lookup(String name) throws NamingException {
            try {
                return super.lookup(name);
            } catch (NameNotFoundException e) {
                if (name.contains(".queue.factory_")) {
                    return new QueueConnectionFactoryImpl(url);
                } else if (name.contains(".topic.factory_")) {
                    return new TopicConnectionFactoryImpl(url);
                } else if (name.contains(".queue_")) {
                    return new ActiveMQQueue(name);
                } else if (name.contains("events_") || name.contains(".topic_")) {
                    return new ActiveMQTopic(name);
                }
                throw e;
            }
        }
    }
}
