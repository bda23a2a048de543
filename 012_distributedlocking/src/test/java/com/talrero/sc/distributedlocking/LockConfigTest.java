/*
 * Checks that a lock manager configuration survives a round trip: it is read from the shared
 * locks.xml resource, written to a temporary XML file and read back. It also checks that one
 * manager can be picked out of a document holding two. Finally it checks the refusal messages for
 * a missing file, an unknown configuration class and a properties file that lacks the driver key.
 */
package com.talrero.sc.distributedlocking;

import static org.junit.Assert.*;

import com.talrero.sc.distributedlocking.impl.jdbc.JdbcLockFactoryConfig;
import com.talrero.sc.distributedlocking.util.ConfigHelper;
import com.talrero.sc.distributedlocking.util.DbConnectionConfig;
import com.talrero.sc.xml.XPathHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Node;

/** Job 1: the lock manager configuration from and to XML, and the properties variant. */
public class LockConfigTest {

    /**
     * The path resolves against the working directory, so these tests expect to run from the
     * module root. LockJobs reuses this path for its configuration.
     */
    static String configFile() {
        return new File("src/test/resources/locks.xml").getAbsolutePath();
    }

    @Test
    public void xmlConfigurationReadsAndSavesBack() throws Exception {
        LockManagerConfig cfg = ConfigHelper.loadLockManagerConfigFromFile(configFile());
        File out = File.createTempFile("locks", ".xml");
        // saveToXML returns a node whose owner document is what gets serialized, so the reload
        // below reads a whole document.
        ConfigHelper.saveToXMLFile(cfg.saveToXML().getOwnerDocument(), out.getPath());
        JdbcLockFactoryConfig f = (JdbcLockFactoryConfig)
            ConfigHelper.loadLockManagerConfigFromFile(out.getPath()).getFactoryConfig();
        assertEquals("LOCKS", f.getJdbcFuncionalAlias());
        assertEquals(5, f.getConnectionTimeout());
        // The name attribute of the factory element survives the round trip along with the typed
        // alias and timeout values.
        assertEquals("jdbc", f.getAttribute("name"));
    }

    @Test
    public void eachManagerOfADocumentReadsItsOwnFactory() throws Exception {
        String xml = Files.readString(new File(configFile()).toPath());
        // The slice runs from the first lockManagerConfig start tag to the closing root tag.
        // Appending a copy with LOCKS renamed to OTHER gives a second manager that can be told
        // apart from the first.
        String mgr = xml.substring(xml.indexOf("<lockManagerConfig"), xml.indexOf("</distributedLocking>"));
        File f = File.createTempFile("locks", ".xml");
        Files.writeString(f.toPath(), "<distributedLocking>" + mgr + mgr.replace("LOCKS", "OTHER") + "</distributedLocking>");
        // Position 2 selects the renamed copy, so loadConfig must read the factory under the node
        // it is given rather than the first one in the document.
        Node second = new XPathHelper(ConfigHelper.loadNodeFromFile(f.getPath())).get("//lockManagerConfig[2]", Node.class);
        LockManagerConfig cfg = (LockManagerConfig) ConfigHelper.loadConfig(second);
        assertEquals("OTHER", ((JdbcLockFactoryConfig) cfg.getFactoryConfig()).getJdbcFuncionalAlias());
    }

    @Test
    public void badConfigurationsAreRefusedWithTheirMessage() throws Exception {
        try {
            ConfigHelper.loadLockManagerConfigFromFile("/no/such/locks.xml");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/no/such/locks.xml"));
        }
        File f = File.createTempFile("locks", ".xml");
        Files.writeString(f.toPath(), "<distributedLocking><lockManagerConfig className=\"no.Such\"/></distributedLocking>");
        try {
            ConfigHelper.loadLockManagerConfigFromFile(f.getPath());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot create configuration class no.Such"));
        }
    }

    @Test
    public void propertiesVariantLoadsConnectionSettings() throws Exception {
        File f = File.createTempFile("dbconn", ".properties");
        Files.writeString(f.toPath(), DbConnectionConfig.URL_KEY + "=jdbc:postgresql://127.0.0.1:5432/sctest\n"
                                      + DbConnectionConfig.DRIVER_KEY + "=org.postgresql.Driver\n");
        // This loadFromFile belongs to the ConfigHelper in this package, not the imported util
        // one. As the assertion below shows, it returns null for a file that does not exist.
        Properties p = com.talrero.sc.distributedlocking.ConfigHelper.loadFromFile(f.getPath());
        DbConnectionConfig db = new DbConnectionConfig();
        db.loadFromProperties(p);
        assertEquals("org.postgresql.Driver", db.getDriver());
        assertNull(com.talrero.sc.distributedlocking.ConfigHelper.loadFromFile("db.txt"));
        // Only the driver is removed and the URL stays, so the refusal shows that both keys are
        // required.
        p.remove(DbConnectionConfig.DRIVER_KEY);
        try {
            new DbConnectionConfig().loadFromProperties(p);
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("The database connection configuration needs a driver and a URL.", e.getMessage());
        }
    }
}
