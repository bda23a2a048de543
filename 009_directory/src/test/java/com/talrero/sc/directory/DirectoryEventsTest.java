/*
 * Checks that principal listeners hear changes in a fixed order, and that an extra role resolver
 * adds roles on top of static membership only while it is registered. Both tests register on the
 * shared system object and unregister in finally.
 */
package com.talrero.sc.directory;

import static org.junit.Assert.*;

import com.talrero.sc.directory.impl.RoleResolverHelper;
import java.util.*;
import org.junit.Test;

/** Principal-change notifications and custom role resolvers (INPROC). */
public class DirectoryEventsTest extends DirectoryTestBase {

    @Test
    public void listenersHearEachKindOfChange() {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // Records only the last path segment of the principal ID with the action code, as in
        // gus:1.
        IDirectoryPrincipalListener l = (id, action) -> heard.add(id.substring(id.lastIndexOf('/') + 1) + ":" + action);
        system.addDirectoryPrincipalListener(l);
        try {
            String sys = admin.getDirectoryServiceByName("system").getID();
            String gus = admin.createPrincipal(sys, 0, "gus", null).getID();
            admin.addPrincipalToGroup(gus, id("staff", 1));
            admin.addPrincipalToRole(gus, id("admins", 2));
            admin.modifyPrincipal(gus, Map.of("phone", "123"));
            system.refreshPrincipal(gus);
            admin.deletePrincipal(gus);
        } finally {
            system.removeDirectoryPrincipalListener(l);
        }
        // Six calls but five codes: the exact sequence is pinned, so a change in which calls
        // notify, or in their order, fails here.
        assertEquals(Arrays.asList("gus:1", "gus:3", "gus:4", "gus:5", "gus:2"), heard);
    }

    @Test
    public void resolversAddRolesAndHelperGivesStaticMembership() {
        String alice = id("alice", 0), admins = id("admins", 2), auditors = id("auditors", 2);
        // The helper gets a fixed candidate list that includes a user; alice's static role among
        // them is auditors alone.
        RoleResolverHelper helper = new RoleResolverHelper(admin, Arrays.asList(admins, auditors, id("bob", 0)));
        assertEquals(Arrays.asList(auditors), helper.getStandardRoleMembership(alice));
        IDirectoryRoleResolver r = new IDirectoryRoleResolver() {
            public boolean canResolvePrincipal(String dn) {
                return dn.equals(alice);
            }

            public String[] getRoleMembership(String dn) {
                return new String[] { admins, id("bob", 0) };
            }
        };
        system.addDirectoryRoleResolver(r);
        try {
            // alice's count goes from 1 to 2 though the resolver returns two IDs, one of them a
            // user; bob, refused by canResolvePrincipal, keeps his 1.
            assertEquals(2, admin.getRoleMembership(alice).size());
            assertEquals(1, admin.getRoleMembership(id("bob", 0)).size());
        } finally {
            system.removeDirectoryRoleResolver(r);
        }
        assertEquals(1, admin.getRoleMembership(alice).size());
    }
}
