/*
 * Starts LoggerConfigurator on a properties or XML file under the working directory, waits for its
 * first setting to take hold, rewrites the file and waits for the new level. A file that does not
 * exist is refused at start.
 */
package com.talrero.sc.logging.log4j.config;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/** The working directory is the configuration root (see the module pom). */
public class LoggerConfiguratorTest {

  private static void write(String path, String text) throws Exception {
    File f = new File(path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Polls up to about 5 s; the identity check works because log4j maps standard level names to its
   * shared Level constants.
   */
  private static void waitForLevel(String logger, Level level) throws Exception {
    for (int i = 0; i < 50 && Logger.getLogger(logger).getLevel() != level; i++) Thread.sleep(100);
    assertEquals(level, Logger.getLogger(logger).getLevel());
  }

  private static void watch(String file, String logger, String before, String after) throws Exception {
    // Checks the file every 100 ms; stop() in finally ends the watch even when an assertion fails.
    LoggerConfigurator c = new LoggerConfigurator(file, 100);
    c.start();
    try {
      waitForLevel(logger, Level.INFO);
      // Gives the modification time a chance to change before the rewrite.
      Thread.sleep(50);
      // Only the level text is swapped, e.g. "=INFO" to "=ERROR", so the rest of the file stays
      // the same.
      write(file, new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8).replace(before, after));
      waitForLevel(logger, Level.ERROR);
    } finally {
      c.stop();
    }
  }

  @Test
  public void propertiesFileIsAppliedAndReappliedOnChange() throws Exception {
    write("conf/w.properties", "log4j.logger.lc.props=INFO\n");
    watch("conf/w.properties", "lc.props", "=INFO", "=ERROR");
    try {
      // start() throws IOException naming the missing file.
      new LoggerConfigurator("conf/none.properties").start();
      fail("missing file accepted");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("none.properties does not exist"));
    }
  }

  @Test
  public void xmlFileIsAppliedThroughTheLogManagerOnChange() throws Exception {
    write("logging/watch.xml", "<c><root><level value='WARN'/></root>"
        + "<logger name='lc.xml'><level value='INFO'/></logger></c>");
    watch("logging/watch.xml", "lc.xml", "'INFO'", "'ERROR'");
  }
}
