// Stand-in for the portal server's system entry point (com.talrero.portal.system.PortalSystem):
// the portal host can't be had here. It hands out the in-memory host (Portal) as every component
// provider, resolves URIs and aliases, and has a main that starts it (state 3) with seed data
// from the properties files named as arguments or in the system property portal.seed.file.
package com.talrero.portal.system;

import com.talrero.portal.system.impl.Portal;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class PortalSystem {
    private static final PortalSystem INSTANCE = new PortalSystem();
    private static final Map<String, Object> PROVIDERS = new ConcurrentHashMap<>();
    private static volatile int state;

    public static PortalSystem getPortalSystem() {
        return INSTANCE;
    }

    public static int getState() {
        return state;
    }

    /** A provider added under a name first, else the in-memory host when it is one of that type. */
    public static Object getComponentProvider(Class<?> c) {
        for (Object p : PROVIDERS.values()) {
            if (c.isInstance(p)) {
                return p;
            }
        }
        Portal portal = Portal.get();
        return c.isInstance(portal) ? portal : null;
    }

    public static void addComponentProvider(String name, Object provider) {
        PROVIDERS.put(name, provider);
    }

    public static Object getDirectoryProvider() {
        return Portal.get();
    }

    public static String getSystemProperty(String k, String d) {
        return System.getProperty(k, d);
    }

    /** Whether the portal runs as the task engine's library (set by the host's start). */
    public static boolean isTELibrary() {
        return Boolean.parseBoolean(System.getProperty("task.library.mode.enable"));
    }

    /** Starts the host: loads the seed files named in args or in portal.seed.file. */
    public static synchronized void main(String[] args) throws IOException {
        String[] files = args != null && args.length > 0 ? args
                : System.getProperty("portal.seed.file") != null ? System.getProperty("portal.seed.file").split(",")
                : new String[0];
        for (String f : files) {
            try (InputStream in = new FileInputStream(f.trim())) {
                seed(in);
            }
        }
        Portal.get().reloadClusterServers();
        state = 3;
    }

    /** Adds seed data in properties form (see Portal.seed). */
    public static void seed(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        Portal.get().seed(p);
    }

    public static void initGuestUser() {
        Portal.get().initGuestUser();
    }

    public IURI acquireURI(String id) throws com.talrero.portal.PortalException {
        return Portal.get().acquireURI(id);
    }

    public void shutdown() {
        state = 0;
    }
}
