/*
 * Runs a client JVM's directory calls over REST against a server process in a separate JVM,
 * started from a seed file. start launches the server on a free port, points the client at it
 * through system properties, seeds the client's own portal with a single local user, and then
 * opens the shared session. The online helper waits until a session reports that it is connected.
 * The fall-back tests close the server and, in finally, start a new one on the same port, then
 * wait for the session to come back online so that later tests still reach a server. Listener
 * tests turn each principal event into a short string and poll a queue with a timeout, so a lost
 * event fails an assertion instead of hanging the run.
 */
package com.talrero.sc.directory.rest.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectorySearchQuery;
import com.talrero.sc.directory.DirectorySearchQuery.RefineQueryField;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryPagingCookie;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryPrincipalListener;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;
import com.talrero.sc.directory.cert.CertificateMapping;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.stubs.server.ServerProcess;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Directory jobs of a client JVM over REST against the stand-in server running in its own JVM. */
public class RestDirectoryTest {
    private static String seed;
    private static ServerProcess server;
    private static int port;
    private static IDirectorySystem system;
    private static IDirectorySession session;

    @BeforeClass
    public static void start() throws Exception {
        // The seed path is kept so that every restarted server loads the same data.
        seed = new File(RestDirectoryTest.class.getResource("/server-seed.properties").toURI()).getPath();
        // Port 0 lets the server choose a free port; it is saved in port so restarts reuse it and
        // the front-end URL below stays valid.
        server = new ServerProcess(0, Collections.emptyMap(), seed);
        port = server.getPort();
        System.setProperty("com.talrero.library.mode", "true");
        System.setProperty("com.talrero.sc.directory.rest.check.interval", "1");
        // With this URL set, the factory below picks REST, as the first test asserts.
        System.setProperty("com.talrero.sc.mws.frontEndUrl", "http://127.0.0.1:" + port);
        System.setProperty("com.talrero.sc.mws.clientPassword", "pw");
        // the client's own portal (the fall-back) knows only carol
        PortalSystem.seed(new ByteArrayInputStream("user.carol.lastName=Local\n".getBytes()));
        PortalSystem.main(new String[0]);
        // No transport is passed, so the factory chooses from the properties set above.
        system = DirectorySystemFactory.getDirectorySystem();
        session = online(system.createSession());
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
        system.close();
        server.close();
    }

    static IDirectorySession online(IDirectorySession s) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, so it waits about 10 seconds at most before the
        // assertion fails.
        for (int n = 0; n < 200 && !((DirectorySession) s).isOnline(); n++) {
            Thread.sleep(50);
        }
        assertTrue(((DirectorySession) s).isOnline());
        return s;
    }

    static List<String> names(List<? extends IDirectoryPrincipal> list) {
        List<String> names = new ArrayList<>();
        for (IDirectoryPrincipal p : list) {
            names.add(p.getName());
        }
        return names;
    }

    /**
     * A linear scan of the listed services by name that returns null when no service matches.
     */
    static String service(String name) {
        for (IDirectoryService s : session.listDirectoryServices()) {
            if (s.getName().equals(name)) {
                return s.getID();
            }
        }
        return null;
    }

    @Test
    public void looksUpAndSignsInOverRest() throws Exception {
        assertEquals(Transport.REST, system.getTransport());
        IDirectoryUser alice = (IDirectoryUser) session.lookupPrincipalByName("alice", IDirectoryPrincipal.TYPE_USER);
        assertEquals("Alice Archer", alice.getFullName());
        // Lookups by name, by ID and by DN must all yield principals equal to each other.
        assertEquals(alice, session.lookupPrincipalByID(alice.getID()));
        assertEquals(alice, session.lookupPrincipalByDN(alice.getDN(), IDirectoryPrincipal.TYPE_USER));
        assertEquals("system", alice.getDirectoryService().getName());
        assertEquals(alice, session.authenticateUser("alice", "secret1"));
        // A wrong password gives null rather than an exception.
        assertNull(session.authenticateUser("alice", "wrong"));
        // a session of that user: the server runs its commands as alice
        IDirectorySession asAlice = online(system.createSession(alice));
        assertEquals(Arrays.asList("staff"), names(asAlice.getGroupMembership(alice.getID())));
        asAlice.close();
    }

    @Test
    public void searchesPageByPageOverRest() {
        String people = service("people");
        IDirectoryPagingCookie cookie = session.createPagingCookie(people);
        // With page size 2, the three people whose last name is Nolan come back as two on the
        // first page and one after pageForward.
        cookie.setPageSize(2);
        // Empty search text, a limit of 100, and one refine field on lastName.
        DirectorySearchQuery q = new DirectorySearchQuery("", 100,
                new RefineQueryField[] { new RefineQueryField("lastName", "Nolan") });
        assertEquals(Arrays.asList("pat", "quinn"), names(session.searchDirectory(people, 0, q, cookie)));
        cookie.pageForward();
        assertEquals(Arrays.asList("sam"), names(session.searchDirectory(people, 0, q, cookie)));
        // A fresh cookie with default paging; the text search "ros" with a limit of 10 and no
        // refine fields matches a single person.
        assertEquals(Arrays.asList("rosa"), names(session.searchDirectory(people, 0, new DirectorySearchQuery("ros", 10, null),
                session.createPagingCookie(people))));
    }

    @Test
    public void managesPrincipalsMembershipAndAttributesOverRest() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // Keeps only the last path segment of the id and adds the action code, so an id ending in
        // /gus with action 1 becomes "gus:1".
        IDirectoryPrincipalListener l = (id, action) -> heard.add(id.substring(id.lastIndexOf('/') + 1) + ":" + action);
        system.addDirectoryPrincipalListener(l);
        try {
            String gus = session.createPrincipal(service("system"), IDirectoryPrincipal.TYPE_USER, "gus", null).getID();
            String staff = session.lookupPrincipalByName("staff", IDirectoryPrincipal.TYPE_GROUP).getID();
            session.addPrincipalToGroup(gus, staff);
            assertEquals(Arrays.asList("staff"), names(session.getGroupMembership(gus)));
            assertEquals(Arrays.asList("auditors"), names(session.getRoleMembership(gus)));
            assertTrue(names(session.getMembers(staff)).contains("gus"));
            session.modifyPrincipal(gus, Map.of("phone", "123"));
            assertEquals("123", session.lookupPrincipalByID(gus).getAttribute("phone"));
            // Finds the provider's ID by name; get() throws NoSuchElementException if no provider
            // has that name.
            String db = session.listAttributeProviders(IDirectoryPrincipal.TYPE_USER).stream()
                    .filter(p -> p.getName().equals("pap.user.db")).findFirst().get().getID();
            // The names come back in the provider's order, and the titles below must number the
            // same two.
            assertEquals(Arrays.asList("title", "phone"), session.getAttributeNames(gus, db));
            assertEquals(2, session.getAttributeTitles(gus, db, Locale.US).size());
            assertEquals("pap.user.db", session.getAttributeProvider(db).getName());
            session.removePrincipalFromGroup(gus, staff);
            assertEquals(Collections.emptyList(), session.getGroupMembership(gus));
            session.deletePrincipal(gus);
            assertNull(session.lookupPrincipalByName("gus", IDirectoryPrincipal.TYPE_USER));
            // the server's principal events, pushed through the websocket
            List<String> events = new ArrayList<>();
            // Stops after five events or when a poll waits 10 seconds without one, so a missing
            // event shows up as a shorter list.
            for (String e; events.size() < 5 && (e = heard.poll(10, TimeUnit.SECONDS)) != null;) {
                events.add(e);
            }
            // Five events for the one principal, matched in the order the server pushed them.
            assertEquals(Arrays.asList("gus:1", "gus:3", "gus:5", "gus:3", "gus:2"), events);
        } finally {
            system.removeDirectoryPrincipalListener(l);
        }
    }

    @Test
    public void createsRolesAndRoleMembershipOverRest() {
        assertTrue(names(session.listRoles()).contains("auditors"));
        // Creates a role through the provider with that alias, with no extra attributes.
        IDirectoryRole leads = session.createRole("role.static.provider", "leads", null);
        assertEquals("role.static.provider", leads.getRoleTypeAlias());
        String alice = session.lookupPrincipalByName("alice", IDirectoryPrincipal.TYPE_USER).getID();
        session.addPrincipalToRole(alice, leads.getID());
        // The new role is listed after the role the user already had.
        assertEquals(Arrays.asList("auditors", "leads"), names(session.getRoleMembership(alice)));
        session.removePrincipalFromRole(alice, leads.getID());
        // A role is removed with deletePrincipal, using the role's ID.
        session.deletePrincipal(leads.getID());
        assertEquals(Arrays.asList("auditors"), names(session.getRoleMembership(alice)));
    }

    @Test
    public void storesFindsAndMapsCertificatesOverRest() throws Exception {
        X509Certificate a;
        try (InputStream in = RestDirectoryTest.class.getResourceAsStream("/alice.cer")) {
            a = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        ICertificateManager cm = session.getCertificateManager();
        // No extra data is passed; the stored certificate is reported with type ssl and the X.509
        // expiry date.
        ICertificate c = cm.createCertificate(a, null);
        assertEquals("ssl", c.getType());
        assertEquals(a.getNotAfter(), c.getNotAfter());
        assertEquals(c, cm.getCertificateByX509(a));
        assertEquals(Arrays.asList(c), cm.getCertificatesBySubjectDN(a.getSubjectX500Principal().getName(), "ssl"));
        String alice = session.lookupPrincipalByName("alice", IDirectoryPrincipal.TYPE_USER).getID();
        cm.getCertificateMapper().addMapping(new CertificateMapping(c.getID(), alice));
        // Once the mapping exists, getUser gives the mapped user's full name.
        assertEquals("Alice Archer", c.getUser());
        assertEquals(Arrays.asList(c), cm.getCertificateMapper().getMappingsByPrincipalID(alice, null));
        cm.deleteCertificate(c.getID());
        assertNull(cm.getCertificateByID(c.getID()));
    }

    @Test
    public void fallsBackInProcessWhileTheServerIsDown() throws Exception {
        // While the server is up it answers lookups, so the user known only to the client's portal
        // is not found.
        assertNull(session.lookupPrincipalByName("carol", IDirectoryPrincipal.TYPE_USER));
        server.close();
        try {
            // the server's alice is out of reach; the client's own carol answers
            assertNull(session.lookupPrincipalByName("alice", IDirectoryPrincipal.TYPE_USER));
            assertEquals("Local", ((IDirectoryUser) session.lookupPrincipalByName("carol", 0)).getLastName());
            // a refused connection has set the detector looking for a server again
            assertFalse(((DirectorySession) session).isOnline());
        } finally {
            // Restarted on the same port in finally, so the configured URL matches again even if
            // an assertion failed.
            server = new ServerProcess(port, Collections.emptyMap(), seed);
        }
        // the detector finds the server again; the new server knows no session, so the client signs in anew
        online(session);
        // After the reconnect, lookups are answered by the server again.
        assertEquals("Alice Archer", ((IDirectoryUser) session.lookupPrincipalByName("alice", 0)).getFullName());
    }

    @Test
    public void pagesOnInProcessWhileTheServerIsDown() throws Exception {
        server.close();
        try {
            // the cookie comes from the client's own portal, which knows sysadmin and carol
            String sys = service("system");
            IDirectoryPagingCookie cookie = session.createPagingCookie(sys);
            // With page size 1 and two users in the client's portal, each page holds one user and
            // the two pages differ.
            cookie.setPageSize(1);
            DirectorySearchQuery q = new DirectorySearchQuery("", 10, null);
            List<String> first = names(session.searchDirectory(sys, 0, q, cookie));
            cookie.pageForward();
            List<String> second = names(session.searchDirectory(sys, 0, q, cookie));
            assertEquals(1, first.size());
            assertEquals(1, second.size());
            assertFalse(first.equals(second));
        } finally {
            server = new ServerProcess(port, Collections.emptyMap(), seed);
        }
        // Waits for the reconnect so that later tests get an online session.
        online(session);
    }

    @Test
    public void aListenerAddedWhileTheServerIsDownIsFedOnceTheNextConnects() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        IDirectoryPrincipalListener l = (id, action) -> heard.add(id.substring(id.lastIndexOf('/') + 1) + ":" + action);
        IDirectoryPrincipalListener next = (id, action) -> { };
        server.close();
        try {
            // The listener is registered while no server is reachable.
            system.addDirectoryPrincipalListener(l);
        } finally {
            server = new ServerProcess(port, Collections.emptyMap(), seed);
        }
        online(session);
        // A second, no-op listener is added after the reconnect; the first listener, added while
        // offline, must still hear the create event.
        system.addDirectoryPrincipalListener(next);
        try {
            session.deletePrincipal(session.createPrincipal(service("system"), IDirectoryPrincipal.TYPE_USER, "hal", null).getID());
            // Only the first event is checked; if none arrives, poll gives null after 10 seconds
            // and the comparison fails.
            assertEquals("hal:1", heard.poll(10, TimeUnit.SECONDS));
        } finally {
            system.removeDirectoryPrincipalListener(l);
            system.removeDirectoryPrincipalListener(next);
        }
    }

    @Test
    public void clientPasswordFromThePortalSystemPropertiesFile() throws Exception {
        Path file = Files.createTempFile("systemProperties", ".properties");
        // The temporary properties file supplies the cluster user entry, while the client password
        // property is set to a wrong value.
        Files.write(file, "WEBM_CLUSTERUSER=pw\n".getBytes());
        System.setProperty("portal.systemProperties.config", file.toString());
        System.setProperty("com.talrero.sc.mws.clientPassword", "wrong");
        try {
            // The session still connects, so the value from the file is the one used.
            IDirectorySession s = online(system.createSession());
            assertNotNull(s.lookupPrincipalByName("alice", IDirectoryPrincipal.TYPE_USER));
            s.close();
        } finally {
            // Puts back the right client password and removes the file, so later tests still
            // connect.
            System.setProperty("com.talrero.sc.mws.clientPassword", "pw");
            System.clearProperty("portal.systemProperties.config");
            Files.delete(file);
        }
    }
}
