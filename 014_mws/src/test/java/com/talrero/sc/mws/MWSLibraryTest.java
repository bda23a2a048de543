package com.talrero.sc.mws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrero.portal.system.PortalSystem;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;

import org.junit.Test;

public class MWSLibraryTest {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/sctest";

	private static String stored(String text) {
		return "{base64}" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void startsTheLibraryFromTheDatabaseConfiguration() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sctest", "sctest"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS MWS_CONFIG (FILE_PATH VARCHAR(255), FILE_CONTENT TEXT)");
			s.execute("DELETE FROM MWS_CONFIG");
			try (PreparedStatement p = c.prepareStatement("INSERT INTO MWS_CONFIG (FILE_PATH, FILE_CONTENT) VALUES (?, ?)")) {
				p.setString(1, "cluster.xml");
				p.setString(2, stored("<Cluster clusterId=\"c1\" jndiProviderUrl=\"nsp://127.0.0.1:9000\" frontEndUrl=\"http://127.0.0.1:8585\"/>"));
				p.executeUpdate();
				p.setString(1, "systemProperties.properties");
				p.setString(2, stored("WEBM_CLUSTERUSER=plainpw\n"));
				p.executeUpdate();
			}
		}
		System.setProperty("com.talrero.sc.mws.db.url", URL);
		System.setProperty("com.talrero.sc.mws.db.driver", "org.postgresql.Driver");
		System.setProperty("com.talrero.sc.mws.db.user", "sctest");
		System.setProperty("com.talrero.sc.mws.db.password", "sctest");
		try {
			MWSLibrary.init();
			assertTrue(MWSLibrary.isInitialized());
			assertEquals(3, PortalSystem.getState());
			assertEquals("c1", System.getProperty("com.talrero.sc.mws.clusterId"));
			assertEquals("http://127.0.0.1:8585", System.getProperty("com.talrero.sc.mws.frontEndUrl"));
			assertEquals("plainpw", System.getProperty("com.talrero.sc.mws.clientPassword"));
			assertEquals("", System.getProperty("com.talrero.sc.mws.db.password"));
		} finally {
			MWSLibrary.shutdown();
			try (Connection c = DriverManager.getConnection(URL, "sctest", "sctest"); Statement s = c.createStatement()) {
				s.execute("DROP TABLE MWS_CONFIG");
			}
		}
		assertEquals(0, PortalSystem.getState());
	}
}
