/*
 * Tests how DirectorySystemFactory picks a directory system from the configured protocol list and
 * the cluster, how it fails once the portal is shut down, what a lookup by transport finds after
 * the factory is deactivated, and how a session manager caches one directory session per server
 * session. Every test starts from the INPROC system and admin session that DirectoryTestBase
 * boots. Tests that change system properties, cluster servers or the portal's state undo those
 * changes in finally blocks, so later tests still see the booted setup.
 */
package com.talrero.sc.directory;

import static org.junit.Assert.*;

import com.talrero.portal.system.PortalSystem;
import com.talrero.portal.system.cluster.IClusterProvider;
import com.talrero.sc.directory.impl.DirectorySession;
import org.junit.Test;

/** Choosing and starting a directory system, and the per-server-session cache of sessions. */
public class DirectorySystemFactoryTest extends DirectoryTestBase {
    /**
     * System property holding the ordered list of remote transports the factory tries; the test
     * sets it and always clears it again.
     */
    private static final String PROTOCOLS = "com.talrero.cds.remote.transport.protocols";

    @Test
    public void choosesInprocFromTheProtocolList() throws Exception {
        assertTrue(system instanceof com.talrero.sc.directory.impl.DirectorySystem);
        assertSame(system, DirectorySystemFactory.getDirectorySystem());
        // The list mixes upper and lower case and names REST twice, yet the factory must still
        // return the instance that was already booted.
        System.setProperty(PROTOCOLS, "UM,rest,REST");
        try {
            // neither remote transport is present, so INPROC is taken last
            assertSame(system, DirectorySystemFactory.getDirectorySystem());
            // Once the portal is shut down, the factory must throw a DirectoryException with
            // message key 007 instead of returning a system.
            PortalSystem.getPortalSystem().shutdown();
            try {
                DirectorySystemFactory.getDirectorySystem();
                fail();
            } catch (DirectoryException e) {
                assertEquals("007", e.getMessageKey());
            }
        } finally {
            System.clearProperty(PROTOCOLS);
            // Restarting the portal the same way boot does keeps the class's later tests running
            // against a live system.
            PortalSystem.main(new String[0]);
        }
    }

    @Test
    public void singleMwsServerMeansRest() throws Exception {
        IClusterProvider cp = (IClusterProvider) PortalSystem.getComponentProvider(IClusterProvider.class);
        // With a front-end URL set, reloading the cluster servers gives the provider a single
        // server, and the factory is then expected to return null.
        System.setProperty("com.talrero.sc.mws.frontEndUrl", "http://127.0.0.1:1");
        try {
            cp.reloadClusterServers();
            assertNull(DirectorySystemFactory.getDirectorySystem());
        } finally {
            System.clearProperty("com.talrero.sc.mws.frontEndUrl");
            // Reloading again after clearing the URL puts the cluster view back as it was for the
            // other tests.
            cp.reloadClusterServers();
        }
    }

    @Test
    public void serviceLoaderFindsTheInprocSystem() {
        // Deactivating the factory drops its current system, so the lookup below builds a new
        // instance; hence assertNotSame rather than assertSame.
        new DirectorySystemFactory().deactivate();
        System.clearProperty("com.talrero.library.mode");
        try {
            IDirectorySystem found = DirectorySystemFactory.getDirectorySystem(Transport.INPROC);
            assertNotSame(system, found);
            assertEquals(Transport.INPROC, found.getTransport());
            // In this module no UM system is found, and the lookup returns null instead of
            // throwing.
            assertNull(DirectorySystemFactory.getDirectorySystem(Transport.UM));
        } finally {
            // Restores the library-mode value that boot set, since other tests rely on it.
            System.setProperty("com.talrero.library.mode", "true");
        }
    }

    /** A host's session manager: the current user and server session come from the host. */
    static class HostSessions extends BaseCdsSessionManager {
        /**
         * Returned as the current user id; null means the host has no signed-in user.
         */
        String user;
        String serverSession;

        /**
         * Left empty, so this host registers nothing through the hook.
         */
        protected void addSessionExpireListener() {
        }

        public String getCurrentUserId() {
            return user;
        }

        public String getServerSessionId() {
            return serverSession;
        }
    }

    /**
     * The cast only holds for sessions from the INPROC implementation; the user name is read from
     * that session's context.
     */
    private static String userOf(IDirectorySession s) {
        return ((DirectorySession) s).getContext().getUserName();
    }

    @Test
    public void sessionManagerKeepsOneSessionPerServerSession() {
        HostSessions host = new HostSessions();
        host.user = id("alice", 0);
        host.serverSession = "s1";
        IDirectorySession s1 = host.getSession(Transport.INPROC);
        assertEquals("alice", userOf(s1));
        // A null transport under the same server session returns the cached session, so the cache
        // is keyed by server session, not by transport.
        assertSame(s1, host.getSession(null));
        host.user = null;
        host.serverSession = "s2";
        // no user: the session is created without one, which INPROC runs as sysadmin
        assertEquals("sysadmin", userOf(host.getSession(Transport.INPROC)));
        // Removing s1 evicts its cached session, so the next request under s1 must build a fresh
        // one.
        host.removeSession("s1");
        host.serverSession = "s1";
        assertNotSame(s1, host.getSession(Transport.INPROC));
        // An id for a principal that doesn't exist makes session creation throw a
        // DirectoryException.
        host.user = "/directory/system/user/nobody";
        host.serverSession = "s3";
        try {
            host.getSession(Transport.INPROC);
            fail();
        } catch (DirectoryException expected) {
        }
    }
}
