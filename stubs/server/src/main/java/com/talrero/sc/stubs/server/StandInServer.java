// Stand-in for the portal server (which can't be had here): starts the portal stand-in with seed
// data, serves POST /api/command/<name> and the websocket /api/cds/listener (directory
// events) on 127.0.0.1:<port>, and, when
// com.talrero.sc.mws.jndiProviderUrl and com.talrero.sc.mws.clusterId are set, starts an embedded
// ActiveMQ broker at that provider URL (nsp://host:port is tcp://host:port) with a command
// responder (the broker takes any user name and password).
// Usage: StandInServer <port> [seed.properties ...]
package com.talrero.sc.stubs.server;

import com.pcbsys.nirvana.nSpace.NirvanaContextFactory;
import com.talrero.portal.system.PortalSystem;
import java.util.Arrays;
import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class StandInServer implements AutoCloseable {
    private final Server http;
    private BrokerService broker;
    private UmResponder responder;

    /** Starts on the port (0: any free port) over the portal stand-in, which must be started. */
    public StandInServer(int port) throws Exception {
        http = new Server();
        ServerConnector connector = new ServerConnector(http);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        http.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(CommandServlet.class, "/api/command/*");
        context.addServlet(DirectoryEvents.ListenerServlet.class, "/api/cds/listener");
        http.setHandler(context);
        http.start();
        String url = System.getProperty("com.talrero.sc.mws.jndiProviderUrl");
        String cluster = System.getProperty("com.talrero.sc.mws.clusterId");
        if (url != null && cluster != null) {
            broker = new BrokerService();
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.addConnector(NirvanaContextFactory.brokerUrl(url));
            broker.start();
            responder = new UmResponder(NirvanaContextFactory.brokerUrl(url), cluster, "server-" + getPort());
        }
        DirectoryEvents.start(broker != null ? NirvanaContextFactory.brokerUrl(url) : null, cluster);
    }

    public int getPort() {
        return ((ServerConnector) http.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        DirectoryEvents.stop();
        if (responder != null) {
            responder.close();
            broker.stop();
        }
        http.stop();
    }

    public static void main(String[] args) throws Exception {
        PortalSystem.main(Arrays.copyOfRange(args, 1, args.length));
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort()
                + (server.broker != null ? ", broker " + System.getProperty("com.talrero.sc.mws.jndiProviderUrl") : ""));
        server.http.join();
    }
}
