/*
 * Boots the portal once per test class and gives subclasses an INPROC directory system, an admin
 * session and name lookups. The static seeded flag makes the seed resource load only on the first
 * boot in the JVM, while the portal start, the system and the admin session are redone for every
 * class.
 */
package com.talrero.sc.directory;

import com.talrero.portal.system.PortalSystem;
import java.io.InputStream;
import org.junit.BeforeClass;

/** Starts the portal stand-in once with the test seed and opens an admin session (INPROC). */
public abstract class DirectoryTestBase {
    private static boolean seeded;
    protected static IDirectorySystem system;
    protected static IDirectorySession admin;

    @BeforeClass
    public static void boot() throws Exception {
        System.setProperty("com.talrero.library.mode", "true");
        if (!seeded) {
            try (InputStream in = DirectoryTestBase.class.getResourceAsStream("/directory-seed.properties")) {
                PortalSystem.seed(in);
            }
            seeded = true;
        }
        PortalSystem.main(new String[0]);
        system = DirectorySystemFactory.getDirectorySystem(Transport.INPROC);
        admin = system.createSession();
    }

    protected static IDirectoryPrincipal find(String name, int type) {
        return admin.lookupPrincipalByName(name, type);
    }

    /**
     * If no principal has that name and type, find returns null and this throws
     * NullPointerException.
     */
    protected static String id(String name, int type) {
        return find(name, type).getID();
    }
}
