package com.talrero.sc.io;

import com.talrero.sc.WmSecureString;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class POSIXConsole extends Console
{

  // Reads standard input in the platform charset through its own stream instead of System.in; one
  // reader serves every instance, as a reader takes in more bytes than the line it returns.
  private static final InputStreamReader inputReader =
      new InputStreamReader(new FileInputStream(FileDescriptor.in));
  private final PrintWriter printWriter;
  private final Character mask;

  /** True if we were able to use stty.  False if not. */
  private boolean hasStty;

  /**
   * Construct the POSIXConsole object.
   * @param inMask the character echoed for each typed character, or
   * NO_ECHO to echo nothing
   */
  public POSIXConsole(Character inMask)
  {
    printWriter = new PrintWriter(System.out);

    mask = inMask;
  }

  public WmSecureString readLine(String prompt, String intro) throws IOException { 
    String origSettings = null;
    try {
      // Reset on every call so putChar echoes real characters unless stty fully succeeds.
      hasStty = false;     // set true only if supported
      // throws IOException if stty not on path
      origSettings = stty("-g");
      // minimal validation of stty output
      if (origSettings.length() == 0 || origSettings.indexOf('=') == -1 && origSettings.indexOf(':') == -1)
      throw new IOException("Invalid stty settings: " + origSettings);

      if (prompt != null && prompt.length() > 0)
      {
          printWriter.write(prompt);
          printWriter.flush();
      }

      // non-canonical input one character at a time, echo off
      stty("-icanon min 1");
      // Terminal echo is turned off; getLine draws the mask itself.
      stty("-echo");
      // Set only after both stty calls succeed.
      hasStty = true;
      return getLine(mask);
    } catch (IOException ioe) {
        // Any IOException, whether stty is missing, its output is rejected, or a read fails, falls
        // back to the base Console; the intro is printed only on this path.
        return new Console().readLine(prompt, intro);
    } finally {
      // Settings are restored on every path, even after the fallback returns; restore errors are
      // ignored.
      if (origSettings != null) {
        try {
          stty(origSettings);
        } catch (IOException e) {              
        }
      }
    }
  }

  /**
   * Reads a line from the terminal, echoing the mask for each character.
   *
   * @return WmSecureString the line read, or null at end of input
   * @throws IOException if reading fails
   */
  protected WmSecureString getLine(Character mask) throws IOException
  {
    int c = -1;
    StringBuffer buf = new StringBuffer();

    // End of input before a newline returns null, whereas the base Console returns the partial
    // text.
    while ((c = inputReader.read()) != -1)
    {
      if (c == (int) '\n' || c == (int) '\r')
      {
        // The newline is written here because terminal echo is off.
        printWriter.write(System.getProperty("line.separator"));
        printWriter.flush();
        return new WmSecureString(buf.toString());
      }
      else if (c == 0x7f)
      {
        // Backspace on an empty buffer is ignored. "\b \b" steps back, blanks the cell and steps
        // back again; with NO_ECHO nothing was drawn, so nothing is erased.
        if (buf.length() > 0)
        {
          buf.deleteCharAt(buf.length() - 1);
          String erase = "\b \b";
          if (mask == null || !mask.equals(Console.NO_ECHO)) {
              printWriter.write(erase);
              printWriter.flush();
          }
        }
      }
      else
      {
        // buffer the char ...
        buf.append((char) c);
        // ... and echo the mask or the char
        putChar(c, mask);
        printWriter.flush();
      }
    }
    return null;
  }

  private void readStream(InputStream is, ByteArrayOutputStream boas)
      throws IOException
  {
      int c;
      while ((c = is.read()) != -1)
          boas.write(c);
  }
  
  /**
   * Calls out to shell to run stty command.
   * @param args the stty arguments
   * @return output of process call if all ok
   */
  private String stty(String args) throws IOException
  {
    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    // "< /dev/tty" makes stty act on the controlling terminal, since the child's standard input is
    // a pipe.
    String[] cmd = {
      "sh",
      "-c",
      "stty " + args + " < /dev/tty"
    };
    Process p = Runtime.getRuntime().exec(cmd);
    try {
        // Stdout is read fully before stderr, and both go into one buffer, so error text becomes
        // part of the returned value.
        readStream(p.getInputStream(), boas);
        readStream(p.getErrorStream(), boas);
        int status = p.waitFor();
        if (status != 0)
          throw new IOException("stty exited with status " + status + ": " + boas.toString().trim());
    } catch (InterruptedException ie) {
      // not caring
    }
    // Trim removes stty's trailing newline.
    return boas.toString().trim();
  }

  /**
   * Puts a character to the output device.  If stty is in use and a
   * mask is set, the mask is written instead (nothing for NO_ECHO);
   * otherwise the character itself is written.
   *
   * @param c int, the character
   * @param mask the mask character
   */
  private void putChar(
          int c,
          Character mask)
          throws
          IOException
  {
    // A mask is drawn only when stty worked; NO_ECHO ('\0') draws nothing, and a null mask echoes
    // the typed character.
    if (hasStty && mask != null) {
        if (mask.charValue() != '\0')
            printWriter.write(mask.charValue());
    } else {
        printWriter.write(c);        
    }
  }

  public static void main(String[] args) {

    try {
      POSIXConsole c = new POSIXConsole(Console.NO_ECHO);
      WmSecureString pw = c.readLine("password: ", "looking for a password");
      System.out.println("pw: '" + pw + "'");
    } catch (Exception t) {
      System.out.println("caught this: " + t.getClass().getName() + "), msg(" + t.getMessage() + ")");
      t.printStackTrace(System.out);
    }
  }

}
