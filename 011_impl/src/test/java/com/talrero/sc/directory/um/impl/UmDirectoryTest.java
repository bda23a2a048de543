/*
 * Runs a client JVM's directory calls through a UM broker against a server process in another JVM.
 * start picks a free port for the broker URL and gives the server and the client the same URL and
 * cluster id. It lists UM before REST in the protocol order, seeds the client's portal with one
 * local user, and opens the shared session. The tests check that lookups are answered by the
 * server, that principal changes reach listeners as events, and that server errors are rethrown as
 * DirectoryUmException.
 */
package com.talrero.sc.directory.um.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryPrincipalListener;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;
import com.talrero.sc.stubs.server.ServerProcess;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Directory jobs of a client JVM over the broker (UM) against the stand-in server in its own JVM. */
public class UmDirectoryTest {
    private static ServerProcess server;
    private static IDirectorySystem system;
    private static IDirectorySession session;

    @BeforeClass
    public static void start() throws Exception {
        int brokerPort;
        // Opening a socket on port 0 and closing it yields a port that was free at that moment;
        // another process can still take it before the broker binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            brokerPort = free.getLocalPort();
        }
        String url = "nsp://127.0.0.1:" + brokerPort;
        // The server also gets port 0, plus the same broker URL and cluster id as the client,
        // passed as properties.
        server = new ServerProcess(0, Map.of("com.talrero.sc.mws.jndiProviderUrl", url, "com.talrero.sc.mws.clusterId", "t1"),
                new File(UmDirectoryTest.class.getResource("/server-seed.properties").toURI()).getPath());
        System.setProperty("com.talrero.library.mode", "true");
        System.setProperty("com.talrero.sc.mws.jndiProviderUrl", url);
        System.setProperty("com.talrero.sc.mws.clusterId", "t1");
        System.setProperty("com.talrero.sc.mws.um.password", "plain");
        System.setProperty("com.talrero.sc.mws.um.remote.command.timeout", "5");
        // UM comes first in the list, so the factory is expected to choose it, as the first test
        // asserts.
        System.setProperty("com.talrero.cds.remote.transport.protocols", "UM,REST");
        // the client's own portal knows only carol
        PortalSystem.seed(new ByteArrayInputStream("user.carol.lastName=Local\n".getBytes()));
        PortalSystem.main(new String[0]);
        system = DirectorySystemFactory.getDirectorySystem();
        session = system.createSession();
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
        system.close();
        server.close();
    }

    static List<String> names(List<? extends IDirectoryPrincipal> list) {
        List<String> names = new ArrayList<>();
        for (IDirectoryPrincipal p : list) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    public void runsDirectoryJobsThroughTheBroker() throws Exception {
        assertEquals(Transport.UM, system.getTransport());
        IDirectoryUser alice = (IDirectoryUser) session.lookupPrincipalByName("alice", IDirectoryPrincipal.TYPE_USER);
        assertEquals("Alice Archer", alice.getFullName());
        // The local user is not found, which shows that answers come from the server and not the
        // client's portal.
        assertNull(session.lookupPrincipalByName("carol", IDirectoryPrincipal.TYPE_USER));
        assertEquals(alice, session.authenticateUser("alice", "secret1"));
        assertEquals(Arrays.asList("auditors"), names(session.getRoleMembership(alice.getID())));
        // a session of that user: the server runs its commands as alice
        IDirectorySession asAlice = system.createSession(alice);
        assertEquals(Arrays.asList("staff"), names(asAlice.getGroupMembership(alice.getID())));
        asAlice.close();
    }

    @Test
    public void principalChangesReachListenersThroughTheTopic() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        IDirectoryPrincipalListener l = (id, action) -> heard.add(id.substring(id.lastIndexOf('/') + 1) + ":" + action);
        system.addDirectoryPrincipalListener(l);
        try {
            // Uses the first service in the list, so the test depends on the order of that list.
            String sys = session.listDirectoryServices().get(0).getID();
            String gus = session.createPrincipal(sys, IDirectoryPrincipal.TYPE_USER, "gus", null).getID();
            session.modifyPrincipal(gus, Map.of("phone", "123"));
            session.deletePrincipal(gus);
            List<String> events = new ArrayList<>();
            // Stops after three events or when a poll waits 10 seconds without one.
            for (String e; events.size() < 3 && (e = heard.poll(10, TimeUnit.SECONDS)) != null;) {
                events.add(e);
            }
            // Three events for the one principal, matched in the order they arrived.
            assertEquals(Arrays.asList("gus:1", "gus:5", "gus:2"), events);
        } finally {
            system.removeDirectoryPrincipalListener(l);
        }
    }

    @Test
    public void aServerErrorComesBackAsTheSessionsError() {
        try {
            // An id the server doesn't know; the error must come back as DirectoryUmException
            // whose message contains the missing name.
            session.lookupPrincipalByID("/directory/system/user/nobody");
            fail();
        } catch (DirectoryUmException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nobody"));
        }
    }
}
