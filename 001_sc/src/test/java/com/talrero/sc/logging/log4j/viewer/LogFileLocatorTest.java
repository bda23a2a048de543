/*
 * Writes two keyed lines, one with an exception, through DefaultG8dEventLayout into viewer/v.log,
 * then reads them back with LogFileLocator and checks the parsed fields. The records also make a
 * round trip through LogFileContents XML.
 */
package com.talrero.sc.logging.log4j.viewer;

import static org.junit.Assert.*;

import com.talrero.sc.logging.log4j.DefaultG8dEventLayout;
import com.talrero.sc.logging.log4j.WmLoggerFactory;
import com.talrero.sc.logging.log4j.ws.LogFileLocator;

import java.io.File;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.Test;

public class LogFileLocatorTest {

  @Test
  public void locatorListsFilesAndReadsRecordsSkippingStackLines() throws Exception {
    File dir = new File("viewer");
    String path = new File(dir, "v.log").getPath();
    Logger l = Logger.getLogger("WEBMETHODS.DEFAULT.VW");
    // The logger is isolated at INFO and the file is truncated (append false) so only these lines
    // are read.
    l.setAdditivity(false);
    l.setLevel(org.apache.log4j.Level.INFO);
    FileAppender app = new FileAppender(new DefaultG8dEventLayout(), path, false);
    l.addAppender(app);
    WmLoggerFactory.getInstance().create("testlog.messages", "VW", "SUB").info("1001", "one");
    WmLoggerFactory.getInstance().create("testlog.messages", "VW", "SUB").error("1001", "two", new IllegalStateException("bad"));
    // The appender is detached and closed before reading so every line has reached the file.
    l.removeAppender(app);
    app.close();

    LogFileLocator loc = new LogFileLocator();
    // The entry name is the same relative path used to create the file.
    assertEquals(path, loc.getFileEntriesOnly("viewer")[0].getName());
    LoggedRecord[] recs = loc.getLogFileContent(path);
    // the info line, the error line and the exception's header line
    assertEquals(3, recs.length);
    assertEquals("WEBMETHODS.DEFAULT", recs[0].getLoggerName());
    assertEquals("VW", recs[0].getComponentId());
    assertEquals("1001", recs[1].getMessageKey());
    assertEquals("ERROR", recs[1].getLogLevel());
    assertEquals("Hello two", recs[1].getMessage());
    // The parsed timestamp must be within a minute of now.
    assertTrue(Math.abs(System.currentTimeMillis() - recs[0].getTime()) < 60000);

    // All records of the file are turned into XML and loaded into a fresh container.
    LogFileContents back = new LogFileContents();
    LogFileContents all = new LogFileContents();
    all.addLogRecords(path);
    back.loadFromXml(all.asXml());
    assertEquals("Hello one", back.getRecords()[0].getMessage());
  }
}
