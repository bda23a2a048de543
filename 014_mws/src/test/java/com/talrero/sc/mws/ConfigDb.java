/*
 * Sets up the MWS_CONFIG table on the local PostgreSQL or MariaDB test database. create drops and
 * recreates the table, then stores each file as a path row whose content is UTF-8 encoded as
 * Base64 behind a {base64} prefix. drop removes the table after a test, and clearProperties resets
 * the com.talrero.sc.mws system properties.
 */
package com.talrero.sc.mws;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;

/** The test databases and the portal's MWS_CONFIG table with its {base64} rows. */
final class ConfigDb {
    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/sctest";
    static final String MARIADB_URL = "jdbc:mysql://127.0.0.1:3306/sctest";
    static final String USER = "sctest";
    static final String PW = "sctest";
    /**
     * This cluster file is the source of the clusterId, jndiProviderUrl and frontEndUrl properties
     * that MWSLibraryTest asserts.
     */
    static final String CLUSTER_XML =
            "<Cluster clusterId=\"c1\" jndiProviderUrl=\"nsp://127.0.0.1:9000\" frontEndUrl=\"http://127.0.0.1:8585\"/>";

    /** Creates MWS_CONFIG on the database holding the given rows (file path, content pairs). */
    static void create(String url, String... rows) throws Exception {
        try (Connection c = DriverManager.getConnection(url, USER, PW); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS MWS_CONFIG");
            s.execute("CREATE TABLE MWS_CONFIG (FILE_PATH VARCHAR(255), FILE_CONTENT TEXT)");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO MWS_CONFIG (FILE_PATH, FILE_CONTENT) VALUES (?, ?)")) {
                // Rows come in path and content pairs, so an odd count makes rows[i + 1] throw on
                // the last path.
                for (int i = 0; i < rows.length; i += 2) {
                    p.setString(1, rows[i]);
                    p.setString(2, "{base64}" + Base64.getEncoder().encodeToString(rows[i + 1].getBytes(StandardCharsets.UTF_8)));
                    p.executeUpdate();
                }
            }
        }
    }

    static void drop(String url) throws Exception {
        try (Connection c = DriverManager.getConnection(url, USER, PW); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS MWS_CONFIG");
        }
    }

    /** Clears the properties a run sets or reads, so the next start begins from nothing. */
    static void clearProperties() {
        for (String k : new String[] {"clusterId", "jndiProviderUrl", "frontEndUrl", "clientPassword", "install.dir",
                "jdbc.pool.alias", "db.url", "db.driver", "db.user", "db.password"}) {
            System.clearProperty("com.talrero.sc.mws." + k);
        }
    }

    private ConfigDb() {
    }
}
