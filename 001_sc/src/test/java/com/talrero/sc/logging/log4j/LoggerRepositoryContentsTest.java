/*
 * Runs LoggerRepositoryContents.main with System.err captured, then checks that the hierarchy dump
 * lists the root, the new logger with its null level and implied parent, and the error line.
 */
package com.talrero.sc.logging.log4j;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerRepositoryContentsTest {

  @Test
  public void mainDumpsTheHierarchyAsLoggersAppear() {
    // System.err is restored in finally, so a failing main does not leave later tests writing into
    // the buffer.
    PrintStream saved = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    try {
      LoggerRepositoryContents.main(new String[0]);
    } finally {
      System.setErr(saved);
    }
    String out = buf.toString();
    assertTrue(out, out.contains("Loggers; after get(this.that.theother)\nLogger: root"));
    assertTrue(out, out.contains("Logger: this.that.theother\n..level: null\n..parent: this.that\n"));
    assertTrue(out, out.contains("ERROR - test error msg"));
  }
}
