package com.talrero.sc.io;

import com.talrero.sc.WmSecureString;

import java.io.IOException;

public class Console
{

  /**
   * os.name is matched by prefix; Windows gets this class, which ignores the mask, and everything
   * else gets POSIXConsole.
   */
  public static Console get(Character inMask)
  {
    String os = System.getProperty("os.name").toLowerCase();
    return (os.startsWith("windows") ? new Console() : new POSIXConsole(inMask));
  }
  //  To disable echoing:
  public static final Character NO_ECHO = 0;

  private static java.io.InputStream stdinStream;
  private static java.io.Reader stdinReader;
  // Set when the last line ended with CR, so an LF that follows it is not taken as an empty line.
  private static boolean skipLF;

  private static synchronized java.io.Reader stdin() {
    if (stdinStream != System.in) {
      stdinStream = System.in;
      stdinReader = new java.io.InputStreamReader(stdinStream);
      skipLF = false;
    }
    return stdinReader;
  }

  
  public WmSecureString readLine(String prompt, String intro) throws java.io.IOException { 
    StringBuilder buf = new StringBuilder();
    if (intro != null && intro.length() > 0) {System.out.println(intro); System.out.flush();}
    // Until the first byte arrives, the thread keeps redrawing the prompt to hide echoed input.
    ConsoleMaskingThread masker = new ConsoleMaskingThread(prompt);
    masker.start();
    // Characters are read through the platform charset, so a multi-byte character stays one char;
    // one reader serves every call, as a reader takes in more bytes than the line it returns.
    java.io.Reader in = stdin();
    while (true) {
      int c = in.read();
      if (skipLF) {
        skipLF = false;
        if (c==10) continue;
      }
      // Masking stops at the first byte read.
      if (masker != null) {
        masker.end();
        masker = null;
      }
      // End of input (-1), LF (10) or CR (13) ends the line; 127 is DEL, treated as backspace.
      if (c==-1 || c==10 || c==13) {
        skipLF = (c==13);
        return new WmSecureString(buf.toString());
      } else if (c==127) {
        if (buf.length() > 0)
          buf.deleteCharAt(buf.length()-1);
      } else {
        buf.append((char)c);
      }
    }
  }
  
  // keeps overwriting the typed input with the prompt until input arrives
  private static class ConsoleMaskingThread extends Thread {

    private volatile boolean stop = false;
    private final String prompt;
    public ConsoleMaskingThread(String prompt) { this.prompt = prompt; stop = false;}
    public void end() { stop = true; }
    public void run() {
      int savedPrio = Thread.currentThread().getPriority();
      // Maximum priority helps the redraw keep ahead of the terminal echo.
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      try {
        // The spaces blank what was echoed after the prompt, then the carriage return redraws the
        // prompt from the line start.
        final String MASK = "    \r" + this.prompt;
        while (!stop) {
          System.out.print(MASK);
          System.out.flush();
          try { sleep(1); } catch (InterruptedException ie) { break; }
        }
      } finally {
        Thread.currentThread().setPriority(savedPrio);
      }
    }
  }

  // drives manual testing
  public static void main(String[] args) {
    String intro =
      "\nTesting console password prompt\n\n";
    String prompt = "password: ";
    try {
      Console c = new Console();
      WmSecureString pw = c.readLine(prompt, intro);
      System.out.println("pw: '" + pw + "'");
    } catch (Exception t) {
      System.out.println("caught this: " + t.getClass().getName() + "), msg(" + t.getMessage() + ")");
      t.printStackTrace(System.out);
    }
  }

}
