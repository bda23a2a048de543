/*
 * Exercises the configurator against one component that is started for the whole class from a
 * private copy of the shipped configuration. The tests cover four things: cloning and
 * round-tripping a file; adding a logger and destination to the running component and saving them;
 * editing the live copy and polling until the running component applies the change; and feeding an
 * XML document straight to the SQL-code reader. The admin and configurator fields are shared by
 * every test, so a change one test makes to the running configuration is visible to the tests
 * after it.
 */
package com.talrero.sc.auditing;

import static com.talrero.sc.auditing.AuditTestSupport.ROOT;
import static com.talrero.sc.auditing.AuditTestSupport.await;
import static com.talrero.sc.auditing.AuditTestSupport.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.config.WmAuditingConfigurator;

/** Job 4: the configurator (create, read, write, clone, delete, add at run time, hot reload). */
public class ConfiguratorJobTest {
    private static IWmAuditingAdministrator admin;
    private static IWmAuditingConfigurator cfgr;

    @BeforeClass
    public static void start() throws Exception {
        // The file monitor's polling interval is shortened before the component is configured, so
        // the edit in aChangedConfigFileIsAppliedWhileRunning can be noticed within that test's
        // five-second wait.
        System.setProperty("com.talrero.sc.config.fileMonitorInterval", "200");
        // live.xml is a copy of the shipped auditing.xml; the reload test rewrites live.xml and
        // leaves auditing.xml intact for cloneWriteReadDelete.
        final File shipped = new File(ROOT, "config/auditing/auditing.xml");
        AuditTestSupport.write(new File(ROOT, "config/auditing/live.xml"), AuditTestSupport.read(shipped));
        admin = AuditTestSupport.admin();
        cfgr = WmAuditingComponent.getConfigurator();
        admin.configure("live.xml", AuditTestSupport.CTX);
        assertTrue(admin.startAuditing());
    }

    @AfterClass
    public static void stop() {
        admin.shutdownAuditing();
    }

    @Test
    public void cloneWriteReadDelete() throws Exception {
        // The clone is edited and written under a new name. Reading copy.xml back gives the edited
        // server id while the running component still reports server1, so writing a file does not
        // reconfigure what is running.
        final IWmAuditingConfig copy = cfgr.cloneAuditingConfig(cfgr.readAuditingConfig("auditing.xml"));
        copy.setServerId("copy-server");
        cfgr.writeAuditingConfig(copy, "copy.xml");
        assertTrue(Arrays.asList(cfgr.getAuditingConfigFiles(null)).toString().contains("copy.xml"));
        assertEquals("copy-server", cfgr.readAuditingConfig("copy.xml").getServerId());
        assertEquals("server1", admin.getServerId());
        // While the listener is paused, a write with false as third argument must be refused with
        // key 4016. Resuming in finally keeps the listener running for the hot-reload test even if
        // the assertion fails.
        cfgr.pauseListener();
        try {
            cfgr.writeAuditingConfig(copy, "copy.xml", false);
            fail("a paused listener allows only writes that skip it");
        } catch (WmAuditConfigException e) {
            assertEquals("4016", e.getMessageKey());
        } finally {
            cfgr.resumeListener();
        }
        // Deleting removes copy.xml from the listed files, so a later run does not find it already
        // present.
        cfgr.deleteAuditingConfig("copy.xml");
        assertFalse(Arrays.asList(cfgr.getAuditingConfigFiles(null)).toString().contains("copy.xml"));
    }

    @Test
    public void addedPartsRunAtOnceAndAreSaved() throws Exception {
        // A daily rollover capped at three files is attached to a destination whose file URI is
        // absolute under the test root.
        final IWmRolloverConfig roll = cfgr.createRolloverConfig();
        roll.setFrequency(IWmRolloverConfig.RolloverFreq.DAILY);
        roll.setMaxFiles(3);
        final IWmDestinationConfig dest = cfgr.createDestinationConfig("NewFile",
                "file:" + ROOT.getPath() + "/logs/new.log", roll);
        // The logger names the new destination and is added with no queue. The provider hands it
        // out at once, and pushContext is needed because logging with an empty context stack is
        // refused.
        cfgr.addAndSaveNewConfig("added.xml", cfgr.createLoggerConfig("NewLogger", "NewFile", null, false), null, dest);
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("NewLogger");
        l.pushContext();
        l.logRecord(order("NEW-1", 1));
        assertTrue(await(new File(ROOT, "logs"), "new", "NEW-1").contains("NEW-1"));
        final String saved = AuditTestSupport.read(new File(ROOT, "config/auditing/added.xml"));
        // The saved file also holds AsyncLogger, a logger of the running configuration, so
        // added.xml is written as the merged configuration and not only the added parts.
        assertTrue(saved, saved.contains("NewLogger") && saved.contains("AsyncLogger"));
    }

    @Test
    public void aChangedConfigFileIsAppliedWhileRunning() throws Exception {
        final File live = new File(ROOT, "config/auditing/live.xml");
        // Waits more than a second after start copied the file, so the rewrite gets a later
        // modification time even where times are kept in whole seconds.
        Thread.sleep(1100);
        // Three edits: the server id, the URI of the destination writing audit.log, and every
        // logger whose destination element was AuditFile now names AuditDir.
        AuditTestSupport.write(live, AuditTestSupport.read(live).replace(">server1<", ">server2<")
                .replace("/logs/audit.log<", "/logs/audit2.log<").replace("<destination>AuditFile<", "<destination>AuditDir<"));
        // Polls at most 50 times at 100 ms, about five seconds, until SyncLogger reports the new
        // destination. The assertions then check that the same reload also applied the server id
        // and the URI.
        for (int i = 0; i < 50 && !"AuditDir".equals(admin.getAuditLoggerAdmin("SyncLogger").getConfiguration().getDestination()); i++) {
            Thread.sleep(100);
        }
        assertEquals("server2", admin.getServerId());
        assertEquals("AuditDir", admin.getAuditLoggerAdmin("SyncLogger").getConfiguration().getDestination());
        assertTrue(admin.getAuditDestinationAdmin("AuditFile").getConfiguration().getUri().endsWith("/logs/audit2.log"));
    }

    @Test
    public void anIndentedTransientSqlCodeIsListed() throws Exception {
        // The error code sits on its own line with newlines and indentation around it, as in a
        // pretty-printed file.
        final Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream("<sql-error-list>\n  <error>\n    1205\n  </error>\n</sql-error-list>"
                        .getBytes(StandardCharsets.UTF_8)));
        // readSqlCodes is reached through the implementation class. The code counts as listed only
        // if the surrounding whitespace is trimmed, and a listed code is transient, so isFatalCode
        // must be false.
        assertFalse(((WmAuditingConfigurator) cfgr).readSqlCodes(doc).isFatalCode("1205"));
    }
}
