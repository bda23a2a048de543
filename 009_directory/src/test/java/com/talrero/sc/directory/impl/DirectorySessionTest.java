package com.talrero.sc.directory.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectorySearchQuery;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryPagingCookie;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class DirectorySessionTest {

	private static IDirectorySystem system;

	@BeforeClass
	public static void boot() throws Exception {
		System.setProperty("com.talrero.library.mode", "true");
		String seed = "user.alice.password=secret\nuser.alice.firstName=Alice\nuser.alice.lastName=Smith\n"
				+ "user.bob.password=pw\nuser.carol.password=pw\n"
				+ "group.staff.members=alice,bob\nrole.approvers.members=staff\n";
		PortalSystem.seed(new ByteArrayInputStream(seed.getBytes(StandardCharsets.ISO_8859_1)));
		PortalSystem.main(new String[0]);
		system = DirectorySystemFactory.getDirectorySystem(Transport.INPROC);
	}

	@Test
	public void looksUpAndSignsInUsers() {
		IDirectorySession s = system.createSession();
		IDirectoryUser alice = (IDirectoryUser) s.lookupPrincipalByName("alice", IDirectoryPrincipal.TYPE_USER);
		assertEquals("Alice Smith", alice.getFullName());
		assertEquals(alice, s.lookupPrincipalByID(alice.getID()));
		assertEquals(alice, s.authenticateUser("alice", "secret"));
		assertNull(s.authenticateUser("alice", "wrong"));
	}

	@Test
	public void resolvesGroupAndRoleMembership() {
		IDirectorySession s = system.createSession();
		IDirectoryPrincipal bob = s.lookupPrincipalByName("bob", IDirectoryPrincipal.TYPE_USER);
		IDirectoryPrincipal carol = s.lookupPrincipalByName("carol", IDirectoryPrincipal.TYPE_USER);
		assertEquals("staff", s.getGroupMembership(bob.getID()).get(0).getName());
		assertEquals("approvers", s.getRoleMembership(bob.getID()).get(0).getName());
		assertTrue(s.getRoleMembership(carol.getID()).isEmpty());

		IDirectoryRole approvers = s.listRoles().get(0);
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		system.addDirectoryPrincipalListener((id, action) -> events.add(id + ":" + action));
		s.addPrincipalToRole(carol.getID(), approvers.getID());
		assertEquals("approvers", s.getRoleMembership(carol.getID()).get(0).getName());
		assertEquals(Collections.singletonList(carol.getID() + ":4"), events);
		s.removePrincipalFromRole(carol.getID(), approvers.getID());
	}

	@Test
	public void searchesWithPaging() {
		IDirectorySession s = system.createSession();
		String svc = s.listDirectoryServices().get(0).getID();
		IDirectoryPagingCookie cookie = s.createPagingCookie(svc);
		cookie.setPageSize(2);
		List<IDirectoryPrincipal> page = s.searchDirectory(svc, IDirectoryPrincipal.TYPE_USER, null, cookie);
		assertEquals(2, page.size());
		assertTrue(cookie.getTotal() >= 4);
		cookie.pageForward();
		assertNotNull(s.searchDirectory(svc, IDirectoryPrincipal.TYPE_USER, null, cookie));
		DirectorySearchQuery q = new DirectorySearchQuery("smi", 100, null);
		cookie.setStart(1);
		List<String> names = s.searchDirectory(svc, IDirectoryPrincipal.TYPE_USER, q, cookie).stream()
				.map(IDirectoryPrincipal::getName).collect(Collectors.toList());
		assertEquals(Collections.singletonList("alice"), names);
	}
}
