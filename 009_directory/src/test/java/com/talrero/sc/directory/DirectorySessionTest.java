/*
 * Covers sessions, lookups by each key, password sign-in, paged search, the principal list view, a
 * search query's JSON, roles, membership and principal changes, all against fixed test data whose
 * names and counts the assertions rely on. Type 0, 1 and 2 in lookups give a user, a group and a
 * role, as find and the instanceof checks show.
 */
package com.talrero.sc.directory;

import static org.junit.Assert.*;

import com.talrero.portal.bizPolicy.IContextProvider;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.dir.IDirSystemBizPolicy;
import com.talrero.portal.mech.IMechanicsManager;
import com.talrero.portal.mech.alias.IAliasMechanics;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.system.PortalSystem;
import com.talrero.portal.system.impl.Portal;
import com.talrero.sc.directory.DirectorySearchQuery.RefineQueryField;
import com.talrero.sc.directory.impl.DirPrincipalListView;
import com.talrero.sc.directory.impl.DirectorySession;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.Test;

/** Sessions, look-ups, sign-in, search with paging, roles, membership and principal changes (INPROC). */
public class DirectorySessionTest extends DirectoryTestBase {

    /**
     * Keeps list order, so order is part of each assertion that uses it.
     */
    private static List<String> names(List<? extends IDirectoryPrincipal> list) {
        return list.stream().map(IDirectoryPrincipal::getName).collect(Collectors.toList());
    }

    @Test
    public void sessionRunsAsAdminOrAsTheGivenUser() {
        IDirectoryUser alice = (IDirectoryUser) find("alice", 0);
        // The admin session runs as sysadmin, while a session made for a user runs in that user's
        // context.
        assertEquals("sysadmin", ((DirectorySession) admin).getContext().getUserName());
        // try-with-resources closes the session.
        try (IDirectorySession s = system.createSession(alice)) {
            assertEquals("alice", ((DirectorySession) s).getContext().getUserName());
            // a user's session looks up principals as sysadmin
            assertEquals("bob", s.lookupPrincipalByName("bob", 0).getName());
        }
    }

    @Test
    public void looksUpPrincipalsByNameDnIdAliasAndUuid() throws Exception {
        IDirectoryUser alice = (IDirectoryUser) find("alice", 0);
        assertEquals("Alice", alice.getFirstName());
        assertEquals("Alice Archer", alice.getFullName());
        assertEquals("alice@example.org", alice.getEmail());
        // Lookup by DN takes an optional service name; a name that matches no service gives null.
        assertEquals(alice, admin.lookupPrincipalByDN(alice.getDN(), 0));
        assertEquals(alice, admin.lookupPrincipalByDN(alice.getDN(), 0, "system"));
        assertNull(admin.lookupPrincipalByDN(alice.getDN(), 0, "nosuch"));
        assertEquals(alice, admin.lookupPrincipalByID(alice.getID()));
        assertEquals("system", alice.getDirectoryService().getName());
        assertTrue(find("staff", 1) instanceof IDirectoryGroup);
        assertTrue(find("admins", 2) instanceof IDirectoryRole);
        IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
        ((IAliasMechanics) mm.getMechanics("alias")).createAlias("boss", alice.getURI(), true);
        // The alias made through the mechanics manager resolves back to alice.
        assertEquals(alice, admin.lookupPrincipalByAlias("boss"));
        assertEquals("Alice", ((IDirectoryUser) admin.lookupUserByUUID("u-0001", "system")).getFirstName());
        assertNull(admin.lookupUserByUUID("u-none", "system"));
        // An unknown ID throws with key 005 rather than returning null, unlike lookup by UUID.
        try {
            admin.lookupPrincipalByID("/directory/system/user/nobody");
            fail();
        } catch (DirectoryException e) {
            assertEquals("005", e.getMessageKey());
        }
    }

    @Test
    public void currentUserIsTheThreadsUser() throws Exception {
        IContextProvider cp = (IContextProvider) PortalSystem.getComponentProvider(IContextProvider.class);
        // CURRENT_USER resolves through the context set on the thread; finally clears it so other
        // tests do not run as bob.
        Portal.get().setCurrentContext(cp.acquireContext("bob"));
        try {
            assertEquals("bob", admin.lookupPrincipalByID(IDirectorySession.CURRENT_USER).getName());
        } finally {
            Portal.get().setCurrentContext(null);
        }
    }

    @Test
    public void authenticatesByPassword() {
        assertEquals("alice", admin.authenticateUser("alice", "secret1").getName());
        // With the extra argument alice still signs in.
        assertEquals("alice", admin.authenticateUser("alice", "secret1", "123456").getName());
        assertNull(admin.authenticateUser("alice", "wrong"));
        assertNull(admin.authenticateUser("erin", "secret5"));
    }

    @Test
    public void searchesAndPagesForwardAndBack() {
        String people = admin.getDirectoryServiceByName("people").getID();
        IDirectoryPagingCookie cookie = admin.createPagingCookie(people);
        // Page size 2 over the three Nolans: page one gives pat and quinn, the total is 3, and
        // page two gives sam alone.
        cookie.setPageSize(2);
        DirectorySearchQuery q = new DirectorySearchQuery("", 100,
                new RefineQueryField[] { new RefineQueryField("lastName", "Nolan") });
        assertEquals(Arrays.asList("pat", "quinn"), names(admin.searchDirectory(people, 0, q, cookie)));
        assertEquals(3, cookie.getTotal());
        assertTrue(cookie.hasNext());
        cookie.pageForward();
        assertEquals(Arrays.asList("sam"), names(admin.searchDirectory(people, 0, q, cookie)));
        assertFalse(cookie.hasNext());
        // Paging past the last page throws.
        try {
            cookie.pageForward();
            fail();
        } catch (DirectoryException expected) {
        }
        cookie.pageBackward();
        // Back on page one with order Z to A, the page is sam then quinn; the same cookie then
        // serves a new keyword query.
        cookie.setOrderAtoZ(false);
        assertEquals(Arrays.asList("sam", "quinn"), names(admin.searchDirectory(people, 0, q, cookie)));
        assertEquals(Arrays.asList("rosa"), names(admin.searchDirectory(people, 0,
                new DirectorySearchQuery("ros", 10, null), cookie)));
        // The cookie is destroyed once the searches are done.
        admin.destroyPagingCookie(cookie);
    }

    @Test
    public void principalListViewRetainsTheCommonPartAndForgetsWhatIsGone() throws Exception {
        IDirSystemBizPolicy dp = (IDirSystemBizPolicy) ((IBizPolicyManager) PortalSystem
                .getComponentProvider(IBizPolicyManager.class)).getBizPolicy("directorysystem");
        IDirPrincipal alice = dp.lookupPrincipalByID(null, "alice", 0), bob = dp.lookupPrincipalByID(null, "bob", 0);
        DirPrincipalListView list = new DirPrincipalListView();
        list.addAll(Arrays.asList(alice, bob));
        // retainAll keeps bob, the one principal in both lists, and returns true because alice was
        // removed.
        assertTrue(list.retainAll(Arrays.asList(bob, dp.lookupPrincipalByID(null, "carol", 0))));
        assertEquals(Arrays.asList(bob), new ArrayList<>(list));
        assertEquals(0, list.indexOf(bob));
        // The predicate matches by identity, so bob goes and indexOf then gives -1.
        list.removeIf(p -> p == bob);
        assertEquals(-1, list.indexOf(bob));
        list.add(alice);
        assertSame(alice, list.get(0));
        // After release the list is empty, so even alice, just added, is not found.
        list.release();
        assertEquals(-1, list.indexOf(alice));
    }

    @Test
    public void searchQueryAsJson() {
        DirectorySearchQuery q = new DirectorySearchQuery("a\"b", 5,
                new RefineQueryField[] { new RefineQueryField("lastName", "N"), new RefineQueryField("x", null) });
        // Quotes in values are escaped and a null field value is written as the string null; with
        // a null keyword and null fields, keywordQuery is dropped and the array is [].
        assertEquals("{\"keywordQuery\":\"a\\\"b\",\"maxResults\":5,\"refineQueryFields\":[{\"fieldName\":\"lastName\","
                + "\"fieldValue\":\"N\"},{\"fieldName\":\"x\",\"fieldValue\":\"null\"}]}", q.toJson());
        assertEquals("{\"maxResults\":1,\"refineQueryFields\":[]}", new DirectorySearchQuery(null, 1, null).toJson());
    }

    @Test
    public void rolesAreListedSearchedCreatedAndKeepTheirAttributes() {
        assertTrue(names(admin.listRoles()).containsAll(Arrays.asList("admins", "auditors")));
        IDirectoryRole db = admin.createRole("role.db.provider", "dbrole", Collections.singletonMap("datasource", "ds1"));
        // A role made from a type alias reports type 3 and keeps the alias; a role made by number
        // has that number as its type, and 9 is refused with IllegalArgumentException.
        assertEquals(3, db.getRoleType());
        assertEquals("role.db.provider", db.getRoleTypeAlias());
        assertEquals(1, admin.createRole(1, "static2", null).getRoleType());
        // Values set through modifyPrincipal show on the role object already held, singly and in
        // getAllAttributes, and through the provider pap.role.attribmap.
        admin.modifyPrincipal(db.getID(), Map.of("queryUser", "select 1", "nameList", "n1"));
        assertEquals("ds1", db.getAttribute("datasource"));
        assertEquals("select 1", db.getAllAttributes().get("queryUser"));
        assertEquals("n1", admin.getAttribute(db.getID(), "pap.role.attribmap", "nameList"));
        try {
            admin.createRole(9, "x", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Role searches use ROLE_COOKIE_ID; with page size 2 the first page holds two roles in
        // case-insensitive A to Z order.
        IDirectoryPagingCookie cookie = admin.createPagingCookie(IDirectorySession.ROLE_COOKIE_ID);
        cookie.setPageSize(2);
        List<String> page = names(admin.searchRoles(cookie, -1));
        assertEquals(2, page.size());
        assertTrue(page.get(0).compareToIgnoreCase(page.get(1)) < 0);
    }

    @Test
    public void membershipOfGroupsAndRoles() {
        String dave = id("dave", 0), staff = id("staff", 1), admins = id("admins", 2);
        admin.addPrincipalToGroup(dave, staff);
        assertEquals(Arrays.asList("staff"), names(admin.getGroupMembership(dave)));
        assertTrue(names(admin.getMembers(staff)).contains("dave"));
        // auditors comes through staff: once dave leaves staff his role list is empty.
        assertEquals(Arrays.asList("auditors"), names(admin.getRoleMembership(dave)));
        admin.addPrincipalToRole(dave, admins);
        assertEquals(Arrays.asList("admins", "auditors"), names(admin.getRoleMembership(dave)));
        admin.removePrincipalFromRole(dave, admins);
        admin.removePrincipalFromGroup(dave, staff);
        assertTrue(admin.getRoleMembership(dave).isEmpty());
        try {
            // A role is not a group, so adding dave to it as one throws.
            admin.addPrincipalToGroup(dave, admins);
            fail();
        } catch (DirectoryException expected) {
        }
    }

    @Test
    public void createsModifiesAndDeletesPrincipals() {
        String sys = admin.getDirectoryServiceByName("system").getID();
        // Type 0 makes a user, with initial attributes including a password.
        IDirectoryUser frank = (IDirectoryUser) admin.createPrincipal(sys, 0, "frank",
                Map.of("firstName", "Frank", "password", "pw"));
        Map<String, Object> change = new HashMap<>();
        change.put("title", "Dr");
        change.put("lastName", "Fisher");
        // roleList in a modify map sets role membership and still shows as an attribute.
        change.put("roleList", Arrays.asList(id("admins", 2)));
        // With disabled set to true, sign-in with the right password returns null.
        change.put("disabled", "true");
        admin.modifyPrincipal(frank.getID(), change);
        assertEquals("Dr", frank.getAttribute("title"));
        // The full name joins first and last name: Frank Fisher.
        assertEquals("Frank Fisher", frank.getFullName());
        assertEquals(Arrays.asList("admins"), names(admin.getRoleMembership(frank.getID())));
        assertTrue(frank.getAllAttributes().containsKey("roleList"));
        assertNull(admin.authenticateUser("frank", "pw"));
        admin.deletePrincipal(frank.getID());
        assertNull(find("frank", 0));
    }

    @Test
    public void attributeProvidersNamesTitlesAndTypes() {
        String alice = id("alice", 0);
        // pap.role.attribmap is the only provider listed for principal type 2.
        assertEquals(Arrays.asList("pap.role.attribmap"), admin.listAttributeProviders(2).stream()
                .map(IDirectoryPrincipalAttributeProvider::getName).collect(Collectors.toList()));
        assertEquals("pap.user.profile", admin.getAttributeProvider("pap.user.profile").getName());
        // Names come in the provider's order; titles, extended info and typed attributes cover the
        // same three attributes.
        assertEquals(Arrays.asList("title", "phone", "startPage"), admin.getAttributeNames(alice, "pap.user.profile"));
        assertEquals(3, admin.getAttributeTitles(alice, "pap.user.profile", Locale.ENGLISH).size());
        assertEquals("string", admin.getAttributeExtendedInfo(alice, "pap.user.profile", "title").get("type"));
        assertEquals(3, admin.getTypedAttributes("pap.user.profile", alice).size());
    }
}
