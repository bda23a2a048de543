/*
 * Runs directory-service administration against the test directory: it creates a disabled LDAP
 * service, updates it, reorders the services, checks failures by message key and deletes the
 * service, ending with system then people. expect accepts a DirectoryException whose key matches
 * either directly or on a DirectoryException cause. The second test only checks that the GDPR and
 * TOTP objects stored are the ones given back.
 */
package com.talrero.sc.directory;

import static org.junit.Assert.*;

import com.talrero.portal.framework.auth.totp.ITOTPConfiguration;
import com.talrero.portal.service.dir.gdpr.IGdprConfig;
import com.talrero.sc.directory.IDirectoryService.DIRECTORY_XTYPES;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.Test;

/** Directory-service administration, users count, GDPR and TOTP configuration (INPROC). */
public class DirectoryServiceAdminTest extends DirectoryTestBase {

    private static List<String> ids(List<IDirectoryService> list) {
        return list.stream().map(IDirectoryService::getID).collect(Collectors.toList());
    }

    @Test
    public void createsUpdatesOrdersAndDeletesServices() {
        IDirectoryService sys = admin.getDirectoryServiceByName("system");
        IDirectoryService people = admin.getDirectoryServiceByName("people");
        assertEquals(IDirectoryService.DIRECTORY_TYPE_SYSTEM, sys.getType());
        assertEquals("wm_xt_dbdirsvc", people.getTypeName());
        // The people service holds 5 users in the test data.
        assertEquals(5, admin.getUsersCount(people));
        // The defaults are copied into a mutable map before url and enabled are set.
        Map<String, Object> props = new HashMap<>(admin.getDirectoryServiceDefaultValues(DIRECTORY_XTYPES.LDAP, null));
        props.put("url", "ldap://localhost:389");
        props.put("enabled", "false");
        IDirectoryService ldap = admin.createDirectoryService("corp", DIRECTORY_XTYPES.LDAP, props);
        assertEquals(IDirectoryService.DIRECTORY_TYPE_LDAP, ldap.getType());
        assertFalse(ldap.isEnabled());
        // A disabled service is left out of listDirectoryServices but appears, in order, in
        // listAllDirectoryServices.
        assertFalse(ids(admin.listDirectoryServices()).contains(ldap.getID()));
        assertEquals(Arrays.asList(sys.getID(), people.getID(), ldap.getID()), ids(admin.listAllDirectoryServices()));

        admin.updateDirectoryService(ldap.getID(), Map.of("url", "ldap://other:389", "description", "Corp"));
        Map<String, Object> read = admin.getDirectoryService(ldap.getID()).getProperties();
        assertEquals("ldap://other:389", read.get("url"));
        assertEquals("Corp", read.get("description"));

        // the system directory always stays first
        admin.updateDirectoryServicesOrder(Arrays.asList(ldap.getID(), people.getID(), sys.getID()));
        // Sent as ldap, people, system: system moves to the front and the others keep their given
        // order.
        assertEquals(Arrays.asList(sys.getID(), ldap.getID(), people.getID()), ids(admin.listAllDirectoryServices()));
        // A list missing services gives 013, an empty list 014, and a null type 016.
        expect("013", () -> admin.updateDirectoryServicesOrder(Arrays.asList(sys.getID())));
        expect("014", () -> admin.updateDirectoryServicesOrder(Collections.emptyList()));
        expect("016", () -> admin.createDirectoryService("x", null, new HashMap<>()));

        admin.deleteDirectoryService(ldap.getID());
        assertNull(admin.getDirectoryServiceByName("corp"));
        // Deleting an ID already gone gives 015.
        expect("015", () -> admin.deleteDirectoryService(ldap.getID()));
        // Sets the order back to system then people.
        admin.updateDirectoryServicesOrder(Arrays.asList(sys.getID(), people.getID()));
    }

    private static void expect(String key, Runnable r) {
        try {
            r.run();
            fail("expected " + key);
        } catch (DirectoryException e) {
            // keys thrown inside a try that wraps every exception come as the cause of "003"
            DirectoryException d = e.getCause() instanceof DirectoryException ? (DirectoryException) e.getCause() : e;
            assertEquals(key, d.getMessageKey());
        }
    }

    @Test
    public void keepsGdprAndTotpConfiguration() {
        // Empty anonymous implementations are enough, since the getters must return the very same
        // instances.
        IGdprConfig gdpr = new IGdprConfig() {
        };
        ITOTPConfiguration totp = new ITOTPConfiguration() {
        };
        admin.updateGdprConfig(gdpr);
        admin.updateTotpConfig(totp);
        assertSame(gdpr, admin.getGdprConfig());
        assertSame(totp, admin.getTotpConfig());
    }
}
