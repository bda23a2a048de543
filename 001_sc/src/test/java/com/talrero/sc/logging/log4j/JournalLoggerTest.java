/*
 * Runs the journal logging path end to end: attach() points a log4j logger named
 * WEBMETHODS.DEFAULT.<component> at a StringWriter, and loggers made by WmLoggerFactory write
 * keyed, localized lines there for regex and substring checks. Event creation and both formatters
 * are also checked without any appender.
 */
package com.talrero.sc.logging.log4j;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class JournalLoggerTest {

  /**
   * Clears appenders and turns off additivity so only this writer gets the output, and sets INFO
   * so debug calls are dropped; it returns the writer to read back.
   */
  private static StringWriter attach(String loggerName, org.apache.log4j.Layout layout) {
    StringWriter out = new StringWriter();
    Logger l = Logger.getLogger(loggerName);
    l.removeAllAppenders();
    l.setAdditivity(false);
    l.setLevel(Level.INFO);
    l.addAppender(new WriterAppender(layout, out));
    return out;
  }

  @Test
  public void journalLoggerWritesKeyedLocalizedLines() {
    StringWriter out = attach("WEBMETHODS.DEFAULT.JRN", new DefaultG8dEventLayout());
    WmJournalLogger log = WmLoggerFactory.getInstance().create("testlog.messages", "JRN", "SUB");
    LogMessageContext ctx = LogMessageContext.getInstance();
    ctx.setUserId("u1");
    // The context's user id should appear in the trailing <...> block, after two spaces.
    log.warn("1001", "world", ctx);
    log.debug("1001", "hidden");
    // Key 9999 is not in the bundle, so the line keeps the key in its brackets and the message
    // reads "Unknown message key: 9999".
    log.error("9999");
    log.error("1001", new Object[] {"list"}, new Exception("x"), ctx);
    String s = out.toString();
    assertTrue(s, s.matches("(?s)\\(WEBMETHODS\\.DEFAULT\\) \\[JRN\\.SUB\\.1001\\] \\S+ \\S+ \\S+ WARN: Hello world  <[^>]*u1[^>]*>.*"));
    assertFalse(s, s.contains("hidden"));
    assertTrue(s, s.contains("[JRN.SUB.9999]") && s.contains("ERROR: Unknown message key: 9999"));
    assertTrue(s, s.contains("ERROR: Hello list"));
  }

  @Test
  public void eventFactoryKeepsSourceIdAndType() {
    GlobalizedEvent e = GlobalizedEventFactory.getInstance(LoggerContext.getInstance("host:1", "TYPE", "base"))
        .create("testlog.messages", "1001", "x");
    assertEquals("host:1", e.getEventSourceId());
    assertEquals("TYPE", e.getEventSourceType());
    assertEquals("Hello x", e.getMessage());
    assertTrue(e.getIsEventLocalized());
    // An event built directly from literal text reports itself as not localized.
    assertFalse(new GlobalizedEvent("T", "S", null, null, "literal text", null, true).getIsEventLocalized());
  }

  @Test
  public void eventWithoutSubcomponentAndWithDottedKeyIsFormatted() {
    GlobalizedEvent e = new GlobalizedEvent("T", "S", null, "testlog.messages", "AB.1001", null, "COMP", null);
    // With no subcomponent the bracket shows "null" in that slot, and a dotted key such as AB.1001
    // is kept whole.
    assertTrue(DefaultG8dFormatter.format(e).contains("[COMP.null.AB.1001]"));
    assertTrue(AlignedG8dFormatter.format(e).contains("[COMP.null.AB.1001]"));
  }

  @Test
  public void sampleBundlesFollowTheLayoutLocale() {
    DefaultG8dEventLayout de = new DefaultG8dEventLayout();
    // With locale "de" the German form of the sample bundle is picked.
    de.setLocale("de");
    StringWriter out = attach("WEBMETHODS.DEFAULT.SMP", de);
    WmLoggerFactory.getInstance().create("com.talrero.sc.logging.log4j.example.SampleResourceBundle", "SMP", "S")
        .info("printOneArg", "z");
    assertTrue(out.toString(), out.toString().contains("INFO: (German) Message with a substitution parameter: z"));
  }
}
