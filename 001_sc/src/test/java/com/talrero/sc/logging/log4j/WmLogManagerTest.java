/*
 * Drives WmLogManager from config files written under ./logging, with FileAppender output landing
 * under ./logs. The tests check keyed lines, the java.util.logging bridge, reload after a file
 * changes, the greedy bridge on the JUL root and that an unreadable file keeps the current setup.
 */
package com.talrero.sc.logging.log4j;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * WmLogManager as a host uses it: the working directory is the configuration root (see the
 * module pom), so the file is ./logging/<name> and logs go to ./logs.
 */
public class WmLogManagerTest {

  /**
   * Root gets the given level and appender F; logger WEBMETHODS.DEFAULT.jul.test is set to DEBUG
   * and marked bridged, so JUL records for jul.test are passed on.
   */
  static void writeConfig(String name, String rootLevel, String logFile) throws Exception {
    String xml = "<webm_journal_logging><root><level value='" + rootLevel + "'/>"
        + "<appender-ref ref='F'/></root>"
        + "<logger name='WEBMETHODS.DEFAULT.jul.test'><level value='DEBUG'/><bridged value='true'/></logger>"
        + "<appender name='F' class='org.apache.log4j.FileAppender'><param name='file' value='" + logFile + "'/>"
        + "<layout class='com.talrero.sc.logging.log4j.DefaultG8dEventLayout'/></appender></webm_journal_logging>";
    // Relative to the working directory, which serves as the configuration root.
    File f = new File("logging", name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
  }

  static String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void initLoggersConfiguresFromFileReloadsOnChangeAndBridgesJul() throws Exception {
    // The old output is removed so the contains and not-contains checks see only this run.
    new File("logs/mgr.log").delete();
    writeConfig(WmLogManager.DEFAULT_CONFIG_FILE_NAME, "INFO", "mgr.log");
    WmLogManager mgr = WmLogManager.getDefault();
    mgr.initLoggers();
    WmJournalLogger log = WmLoggerFactory.getInstance().create("testlog.messages", "COMP", "SUB");
    log.info("1001", "one");
    // A JUL FINE record should come out as DEBUG under a [jul.test. key.
    java.util.logging.Logger.getLogger("jul.test").fine("from jul");
    // A custom level of 850 lies between INFO (800) and WARNING (900) and is expected to be
    // written as INFO.
    java.util.logging.Logger.getLogger("jul.test").log(new java.util.logging.Level("NOTICE", 850) {}, "notice from jul");

    // Lets the file's modification time move on before the rewrite so the change can be noticed.
    Thread.sleep(50);
    writeConfig(WmLogManager.DEFAULT_CONFIG_FILE_NAME, "ERROR", "mgr.log");
    // Waits up to about 5 s for the reload to raise root to ERROR.
    for (int i = 0; i < 50 && log.isInfoEnabled(); i++) Thread.sleep(100);
    log.info("1001", "two");
    log.error("1001", "three");
    mgr.shutDown();

    String out = read("logs/mgr.log");
    assertTrue(out, out.contains("(WEBMETHODS.DEFAULT) [COMP.SUB.1001] ") && out.contains(" INFO: Hello one"));
    assertTrue(out, out.contains("[jul.test.") && out.contains("DEBUG: from jul"));
    assertTrue(out, out.contains("INFO: notice from jul"));
    // Logged after the reload, so INFO is filtered out.
    assertFalse(out, out.contains("Hello two"));
    assertTrue(out, out.contains("ERROR: Hello three"));
  }

  @Test
  public void greedyBridgeTakesOverJulRootAndUninstallsOnShutDown() throws Exception {
    new File("logs/greedy.log").delete();
    writeConfig("greedy.xml", "INFO", "greedy.log");
    WmLogManager mgr = WmLogManager.getDefault();
    // The bridge is passed in, and the manager must hand back that same instance.
    JavaUtilBridgeGreedyHandler bridge = new JavaUtilBridgeGreedyHandler();
    mgr.initLoggers("greedy.xml", bridge);
    assertSame(bridge, mgr.getExternalLoggingBridge());
    java.util.logging.Logger.getLogger("any.jul").warning("greedy warning");
    java.util.logging.Logger.getLogger("any.jul").fine("greedy fine");
    java.util.logging.Logger.getLogger("any.jul").log(new java.util.logging.Level("NOTICE", 850) {}, "greedy notice");
    mgr.shutDown();

    // Shutdown must remove the bridge from the JUL root logger's handlers.
    assertFalse(java.util.Arrays.asList(java.util.logging.Logger.getLogger("").getHandlers()).contains(bridge));
    String out = read("logs/greedy.log");
    assertTrue(out, out.contains("[any.jul]") && out.contains("greedy warning"));
    assertFalse(out, out.contains("greedy fine"));
    // The greedy path prints the level as "INFO :", unlike the keyed lines.
    assertTrue(out, out.contains("INFO : greedy notice"));
  }

  @Test
  public void unreadableFileKeepsConfigurationAndRootCannotChange() throws Exception {
    new File("logs/keep.log").delete();
    writeConfig("keep.xml", "INFO", "keep.log");
    WmLogManager mgr = WmLogManager.getDefault();
    mgr.initLoggers("keep.xml");
    // The missing file's name is recorded, but the setup from keep.xml stays in force, as the
    // "kept" line shows.
    mgr.initLoggers("missing.xml");
    assertEquals("missing.xml", mgr.getConfigurationFileName());
    WmLoggerFactory.getInstance().create("testlog.messages", "COMP", "KEEP").info("1001", "kept");
    mgr.shutDown();
    assertTrue(read("logs/keep.log").contains("Hello kept"));
    // The startup logger name is the factory's name for component C and subcomponent S with ".C.S"
    // replaced by ".startup".
    assertEquals(WmLoggerFactory.getInstance().create("b", "C", "S").getLoggerName().replace(".C.S", ".startup"),
        WmLogManager.startupLoggerName());

    try {
      // Once a manager exists, moving the configuration root is refused.
      WmLogManager.setConfigurationRootDir(new File("elsewhere"));
      fail("root changed after creation");
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("already uses the configuration root"));
    }
  }
}
