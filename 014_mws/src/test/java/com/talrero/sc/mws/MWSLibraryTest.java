/*
 * Starts the library from each of its three configuration sources: database settings in system
 * properties, an install directory holding mws.db.xml, and a JDBC pool alias. Each test then
 * checks that the cluster.xml and systemProperties.properties rows of MWS_CONFIG became
 * com.talrero.sc.mws system properties. The first test also checks the running status and the
 * PortalSystem state, and that shutdown reverses both. The last test checks that preset values are
 * kept and that a missing row does not stop the start.
 */
package com.talrero.sc.mws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.database.jdbcpools.JDBCPools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;

/** Job 1 on its three sources and job 2's status and shutdown, as a host starts the library. */
public class MWSLibraryTest {

    /**
     * Each test sets this before creating the table, so shutDown drops the table on the database
     * that test used.
     */
    private String url;

    @After
    public void shutDown() throws Exception {
        MWSLibrary.shutdown();
        ConfigDb.clearProperties();
        ConfigDb.drop(url);
    }

    private static void assertClusterProperties() {
        assertEquals("c1", System.getProperty("com.talrero.sc.mws.clusterId"));
        assertEquals("nsp://127.0.0.1:9000", System.getProperty("com.talrero.sc.mws.jndiProviderUrl"));
        assertEquals("http://127.0.0.1:8585", System.getProperty("com.talrero.sc.mws.frontEndUrl"));
        // plainpw is the WEBM_CLUSTERUSER value from the systemProperties.properties row.
        assertEquals("plainpw", System.getProperty("com.talrero.sc.mws.clientPassword"));
    }

    @Test
    public void startsFromDatabaseUrlAndShutsDown() throws Exception {
        url = ConfigDb.PG_URL;
        ConfigDb.create(url, "cluster.xml", ConfigDb.CLUSTER_XML, "systemProperties.properties", "WEBM_CLUSTERUSER=plainpw\n");
        System.setProperty("com.talrero.sc.mws.db.url", url);
        System.setProperty("com.talrero.sc.mws.db.driver", "org.postgresql.Driver");
        System.setProperty("com.talrero.sc.mws.db.user", ConfigDb.USER);
        System.setProperty("com.talrero.sc.mws.db.password", ConfigDb.PW);
        MWSLibrary.init();
        assertTrue(MWSLibrary.isInitialized());
        assertTrue(LibraryServerStatus.isServerRunning());
        assertEquals(LibraryServerStatus.LibraryStatus.RUNNING, LibraryServerStatus.getLibraryStatus());
        // The test pins the numeric PortalSystem state while running, and shutdown below must
        // bring it back to 0.
        assertEquals(3, PortalSystem.getState());
        assertClusterProperties();
        // the plain password is not left in the system properties
        assertEquals("", System.getProperty("com.talrero.sc.mws.db.password"));
        MWSLibrary.shutdown();
        assertFalse(MWSLibrary.isInitialized());
        assertFalse(LibraryServerStatus.isServerRunning());
        assertEquals(0, PortalSystem.getState());
    }

    @Test
    public void startsFromInstallDirectory() throws Exception {
        url = ConfigDb.PG_URL;
        ConfigDb.create(url, "cluster.xml", ConfigDb.CLUSTER_XML, "systemProperties.properties", "WEBM_CLUSTERUSER=plainpw\n");
        Path install = Files.createTempDirectory("mws");
        Path config = Files.createDirectories(install.resolve("MWS/server/default/config"));
        // The URL sits inside its element surrounded by newlines and spaces, so the start succeeds
        // only if that whitespace is ignored.
        Files.writeString(config.resolve("mws.db.xml"), "<db>\n <DRIVER>org.postgresql.Driver</DRIVER>\n <URL>\n  " + url
                + "\n </URL>\n <USER>sctest</USER>\n <PASSWORD>sctest</PASSWORD>\n</db>\n");
        // a host on Windows may give the directory with backslashes
        System.setProperty("com.talrero.sc.mws.install.dir", install.getParent() + "\\" + install.getFileName());
        MWSLibrary.init();
        assertTrue(MWSLibrary.isInitialized());
        assertClusterProperties();
    }

    @Test
    public void startsFromJdbcPoolAlias() throws Exception {
        url = ConfigDb.MARIADB_URL;
        ConfigDb.create(url, "cluster.xml", ConfigDb.CLUSTER_XML, "systemProperties.properties", "WEBM_CLUSTERUSER=plainpw\n");
        // The password manager file goes under security/passman, and the configuration root is set
        // two directories above it.
        Path root = Files.createDirectories(Files.createTempDirectory("jdbc").resolve("security/passman"));
        Files.copy(Path.of("../015_security/config/security/passman/scPassMan.config.xml"),
                root.resolve("scPassMan.config.xml"), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("com.talrero.sc.config.configRoot", root.getParent().getParent().toString());
        // MySQL Connector/J: the pool's driver check lets its connections through
        JDBCPools.initialize().quickConfigAndStart("MWS", "MWSPOOL", url, ConfigDb.USER, ConfigDb.PW,
                "com.mysql.cj.jdbc.Driver", null, null);
        // No db properties are set in this test, so the library reaches the MariaDB table only
        // through the MWS alias bound to pool MWSPOOL.
        System.setProperty("com.talrero.sc.mws.jdbc.pool.alias", "MWS");
        MWSLibrary.init();
        assertTrue(MWSLibrary.isInitialized());
        assertClusterProperties();
    }

    @Test
    public void missingRowsAndPresetValuesLeaveThePropertiesAlone() throws Exception {
        url = ConfigDb.PG_URL;
        // Only cluster.xml is stored, so there is no systemProperties.properties row to read.
        ConfigDb.create(url, "cluster.xml", ConfigDb.CLUSTER_XML);
        System.setProperty("com.talrero.sc.mws.clusterId", "mine");
        System.setProperty("com.talrero.sc.mws.db.url", url);
        System.setProperty("com.talrero.sc.mws.db.driver", "org.postgresql.Driver");
        System.setProperty("com.talrero.sc.mws.db.user", ConfigDb.USER);
        System.setProperty("com.talrero.sc.mws.db.password", ConfigDb.PW);
        MWSLibrary.init();
        assertTrue(MWSLibrary.isInitialized());
        // clusterId was set beforehand and keeps that value, while frontEndUrl, which was unset,
        // is filled in from cluster.xml.
        assertEquals("mine", System.getProperty("com.talrero.sc.mws.clusterId"));
        assertEquals("http://127.0.0.1:8585", System.getProperty("com.talrero.sc.mws.frontEndUrl"));
        // no systemProperties.properties row: logged, and the start goes on
        assertNull(System.getProperty("com.talrero.sc.mws.clientPassword"));
    }
}
