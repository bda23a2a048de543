/*
 * Configures log4j once from plugins.xml with the plug-in appenders writing under ./plugins.
 * Journal loggers then write through them, and the tests count and read the files each appender
 * leaves. Several appenders write on other threads, so checks poll for files or text before
 * asserting.
 */
package com.talrero.sc.logging.log4j;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The plug-ins inside log4j 1.2, configured by XML as a host does (src/test/resources/plugins.xml). */
public class PluginsTest {
  /**
   * Absolute so the path set as a system property does not depend on later directory changes.
   */
  private static final File DIR = new File("plugins").getAbsoluteFile();

  @BeforeClass
  public static void configure() {
    // Leftover files from an earlier run are deleted first, since the tests assert exact file
    // counts.
    for (File f : files(DIR)) f.delete();
    // This is set before configuring so the property is present while the XML is read.
    System.setProperty("plugins.dir", DIR.getPath());
    DOMConfigurator.configure(PluginsTest.class.getResource("/plugins.xml"));
  }

  @AfterClass
  public static void shutDown() {
    // Closes every appender, including the timer and async ones, after the last test.
    LogManager.shutdown();
  }

  private static WmJournalLogger journal(String comp) {
    return WmLoggerFactory.getInstance().create("testlog.messages", comp, "s");
  }

  private static List<File> files(File dir) {
    List<File> out = new ArrayList<File>();
    File[] kids = dir.listFiles();
    // Recurses into subdirectories and returns files only; a missing directory (listFiles gives
    // null) yields an empty list.
    if (kids != null) for (File f : kids) if (f.isDirectory()) out.addAll(files(f)); else out.add(f);
    return out;
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private static void waitFor(File dir, int count) throws Exception {
    // Polls at most 50 times, 100 ms apart (about 5 s), and returns quietly on timeout so the
    // caller's assertion reports the count.
    for (int i = 0; i < 50 && files(dir).size() != count; i++) Thread.sleep(100);
  }

  @Test
  public void fileTypeRollsBySizeAndCleansOldFiles() throws Exception {
    WmJournalLogger log = journal("size");
    // 1500 numbered lines plus "last" force size rollovers; afterwards exactly two files may
    // remain, with the newest line in a.log.
    for (int i = 0; i < 1500; i++) log.info("1001", Integer.valueOf(i));
    log.info("1001", "last");
    File dir = new File(DIR, "size");
    waitFor(dir, 2);
    List<File> all = files(dir);
    assertEquals(all.toString(), 2, all.size());
    assertTrue(read(new File(dir, "a.log")).contains("INFO: Hello last"));
  }

  @Test
  public void directoryTypesWriteUnderDateHostTimeAndRollByTime() throws Exception {
    WmJournalLogger log = journal("dir");
    log.info("1001", "first");
    ((WmRollingDirectoryAppender) Logger.getLogger("WEBMETHODS.DEFAULT.dir").getAppender("RDIR")).rollFileOver();
    log.info("1001", "second");

    List<File> dirFiles = files(new File(DIR, "dir"));
    assertEquals(1, dirFiles.size());
    // Expected layout is <date>/h1/<hh-mm>/b.log under dir.
    assertTrue(dirFiles.get(0).getPath().matches(".*/dir/\\d{4}-\\d\\d-\\d\\d/h1/\\d\\d-\\d\\d/b\\.log"));
    assertTrue(read(dirFiles.get(0)).contains("INFO: Hello second"));
    List<File> rolled = files(new File(DIR, "rdir"));
    assertEquals(rolled.toString(), 2, rolled.size());
    assertTrue(rolled.get(0).getPath().contains("/localhost/"));
  }

  @Test
  public void dailyFileRollsToDatedName() throws Exception {
    WmJournalLogger log = journal("daily");
    log.info("1001", "before");
    WmDailyFileAppender app = (WmDailyFileAppender) Logger.getLogger("WEBMETHODS.DEFAULT.daily").getAppender("DAILY");
    app.rollFileOver();
    log.info("1001", "after");
    // The rolled file is c.log plus today's date, e.g. c.log.2026-01-07.
    File dated = new File(DIR, "daily/c.log" + new java.text.SimpleDateFormat("'.'yyyy-MM-dd").format(new java.util.Date()));
    assertTrue(read(dated).contains("Hello before"));
    String current = read(new File(DIR, "daily/c.log"));
    // After the roll the current file holds only the later line.
    assertTrue(current, current.contains("INFO:  Hello after") && !current.contains("before"));
  }

  @Test
  public void timeAndSizeCountsFilesAndStopsTimerOnClose() throws Exception {
    Logger l = Logger.getLogger("ts");
    for (int i = 0; i < 1000; i++) l.info("line " + i);
    List<File> all = files(new File(DIR, "ts"));
    // 1000 lines must have produced at least three files, one of them with the "-2" suffix for
    // today.
    assertTrue(all.toString(), all.size() >= 3);
    String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    assertTrue(new File(DIR, "ts/e.log." + day + "-2").exists());
    l.getAppender("TS").close();
    // Closing the appender must end its timer thread; each thread with that name is given up to 5
    // s to finish before the check.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("TimeAndSizeBasedRolloverAppenderTimer")) t.join(5000);
      assertFalse(t.getName().equals("TimeAndSizeBasedRolloverAppenderTimer") && t.isAlive());
    }
  }

  @Test
  public void timeAndSizeBuiltInCodeWritesItsFile() throws Exception {
    String base = new File(DIR, "tsc/f.log").getPath();
    TimeAndSizeBasedRolloverAppender app =
        new TimeAndSizeBasedRolloverAppender(new org.apache.log4j.PatternLayout("%m%n"), base, "'.'yyyy-MM-dd");
    Logger l = Logger.getLogger("tsc");
    l.setAdditivity(false);
    l.addAppender(app);
    l.info("built in code");
    app.close();
    String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    // For 2026-01-07 the expected name is f.log.2026-01-071.
    assertTrue(read(new File(base + "." + day + "1")).contains("built in code"));
  }

  @Test
  public void halfDayPeriodRoundsAndStepsBackWithinTheDay() {
    TimePeriod p = new TimePeriod();
    p.setType("'.'yyyy-MM-dd-a");
    java.util.Calendar c = new java.util.GregorianCalendar(2026, 0, 7, 9, 30);
    assertEquals(new java.util.GregorianCalendar(2026, 0, 7, 0, 0).getTime(), p.roundToType(c.getTime()));
    c.set(java.util.Calendar.HOUR_OF_DAY, 14);
    assertEquals(new java.util.GregorianCalendar(2026, 0, 7, 12, 0).getTime(), p.roundToType(c.getTime()));
    assertEquals(new java.util.GregorianCalendar(2026, 0, 7, 0, 0).getTime(), p.getPreviousCheckDate(c.getTime()));
  }

  @Test
  public void asyncAppenderRendererAndFilter() throws Exception {
    Logger l = Logger.getLogger("misc");
    // The event object itself is logged, so rendered.log must show the message rendered from the
    // bundle.
    l.info(GlobalizedEventFactory.getInstance().create("testlog.messages", "1001", "rendered"));
    Logger.getLogger("misc.secret").info("a secret line");
    File dump = new File(DIR, "dump.log");
    // The dump is written on another thread, so this polls up to about 5 s for the line.
    for (int i = 0; i < 50 && !(dump.exists() && read(dump).contains("a secret line")); i++) Thread.sleep(100);
    String d = read(dump);
    assertTrue(d, d.contains("logger name        => misc.secret") && d.contains("rendered message   => a secret line"));
    // The recorded thread name is the caller's, not the async writer's.
    assertTrue(d, d.contains("thread id          => " + Thread.currentThread().getName() + "\n"));
    String r = read(new File(DIR, "rendered.log"));
    // The secret logger's line reaches the dump but not rendered.log.
    assertTrue(r, r.contains("Hello rendered") && !r.contains("secret"));
  }
}
