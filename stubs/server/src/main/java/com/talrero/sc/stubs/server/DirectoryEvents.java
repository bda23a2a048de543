// Stand-in for the portal server's directory (CDS) event channels (the portal server can't be had
// here): the websocket /api/cds/listener, which takes clients signed in with Basic user:password
// against the portal stand-in's directory, and, when the broker runs, the topic
// com.talrero.cds.events_<clusterId>. Each principal change seen by the project's in-process
// directory system (009 impl) goes out on both as {"principalID", "action"}.
package com.talrero.sc.stubs.server;

import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.dir.IDirSystemBizPolicy;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.IDirectoryPrincipalListener;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TopicConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public final class DirectoryEvents implements IDirectoryPrincipalListener {
    private static final Set<org.eclipse.jetty.websocket.api.Session> SOCKETS = ConcurrentHashMap.newKeySet();
    private static DirectoryEvents instance;
    private TopicConnection connection;
    private Session session;
    private MessageProducer producer;

    /** Listens to the in-process directory; publishes on the cluster's topic when brokerUrl is set. */
    static synchronized void start(String brokerUrl, String clusterId) throws JMSException {
        if (instance == null) {
            instance = new DirectoryEvents();
            DirectoryCommands.system().addDirectoryPrincipalListener(instance);
        }
        if (brokerUrl != null) {
            instance.connection = new ActiveMQConnectionFactory(brokerUrl).createTopicConnection();
            instance.session = instance.connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            instance.producer = instance.session.createProducer(instance.session.createTopic("com.talrero.cds.events_" + clusterId));
        }
    }

    static synchronized void stop() throws JMSException {
        if (instance != null && instance.connection != null) {
            instance.connection.close();
            instance.connection = null;
            instance.producer = null;
        }
    }

    @Override
    public void onAction(String principalID, int action) {
        try {
            String json = Commands.JSON.writeValueAsString(Map.of("principalID", principalID, "action", action));
            for (org.eclipse.jetty.websocket.api.Session s : SOCKETS) {
                s.getRemote().sendStringByFuture(json);
            }
            synchronized (DirectoryEvents.class) {
                if (producer != null) {
                    producer.send(session.createTextMessage(json));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The websocket endpoint: refuses (403) a client whose Basic credentials don't sign in. */
    public static class ListenerServlet extends WebSocketServlet {
        private static final long serialVersionUID = 1L;

        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.setCreator((req, resp) -> {
                String auth = req.getHeader("Authorization");
                if (auth != null && auth.startsWith("Basic ")) {
                    String[] up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8)
                            .split(":", 2);
                    try {
                        IDirSystemBizPolicy dir = (IDirSystemBizPolicy) ((IBizPolicyManager) PortalSystem
                                .getComponentProvider(IBizPolicyManager.class)).getBizPolicy("directorysystem");
                        if (up.length == 2 && dir.authenticateUser(null, up[0], up[1], null, false) != null) {
                            return new Socket();
                        }
                    } catch (Exception e) {
                        // refused below
                    }
                }
                try {
                    resp.sendForbidden("Not signed in");
                } catch (java.io.IOException e) {
                    // the client sees the connection fail
                }
                return null;
            });
        }
    }

    @WebSocket
    public static class Socket {
        @OnWebSocketConnect
        public void onConnect(org.eclipse.jetty.websocket.api.Session s) {
            SOCKETS.add(s);
        }

        @OnWebSocketClose
        public void onClose(org.eclipse.jetty.websocket.api.Session s, int status, String reason) {
            SOCKETS.remove(s);
        }
    }
}
