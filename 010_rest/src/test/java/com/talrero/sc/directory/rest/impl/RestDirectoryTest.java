package com.talrero.sc.directory.rest.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** A REST session against a small front end that answers from the in-process directory. */
public class RestDirectoryTest {

	@Test
	public void looksUpAPrincipalOverRest() throws Exception {
		System.setProperty("com.talrero.library.mode", "true");
		PortalSystem.seed(new ByteArrayInputStream("user.alice.firstName=Alice\nuser.alice.lastName=Smith\n".getBytes(StandardCharsets.ISO_8859_1)));
		PortalSystem.main(new String[0]);
		IDirectorySession local = DirectorySystemFactory.getDirectorySystem(Transport.INPROC).createSession();
		ObjectMapper json = new ObjectMapper();
		List<String> commands = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/command/", ex -> {
			String name = ex.getRequestURI().getPath().substring("/api/command/".length());
			commands.add(name);
			Object reply = 1;
			if (name.equals("impersonateandgetaxsrft")) {
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
				reply = "token";
			} else if (name.equals("lookupprincipalbyname")) {
				Map<?, ?> args = json.readValue(ex.getRequestBody(), Map.class);
				IDirectoryUser u = (IDirectoryUser) local.lookupPrincipalByName((String) args.get("principalName"), (Integer) args.get("type"));
				Map<String, Object> m = new HashMap<>();
				m.put("id", u.getID());
				m.put("name", u.getName());
				m.put("dn", u.getDN());
				m.put("fullName", u.getFullName());
				reply = m;
			}
			byte[] body = json.writeValueAsBytes(reply);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			System.setProperty("com.talrero.sc.mws.frontEndUrl", "http://127.0.0.1:" + server.getAddress().getPort());
			System.setProperty("com.talrero.sc.mws.clientPassword", "plain");
			DirectorySession remote = (DirectorySession) DirectorySystemFactory.getDirectorySystem(Transport.REST).createSession();
			for (int i = 0; i < 100 && !remote.isOnline(); i++) {
				Thread.sleep(50);
			}
			assertTrue(remote.isOnline());
			IDirectoryUser alice = (IDirectoryUser) remote.lookupPrincipalByName("alice", IDirectoryPrincipal.TYPE_USER);
			assertEquals("Alice Smith", alice.getFullName());
			assertEquals(local.lookupPrincipalByName("alice", 0).getID(), alice.getID());
			assertTrue(commands.contains("impersonateandgetaxsrft"));
			assertTrue(commands.contains("lookupprincipalbyname"));
		} finally {
			server.stop(0);
		}
	}
}
