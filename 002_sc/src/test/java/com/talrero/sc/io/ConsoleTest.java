/*
 * Feeds fixed bytes through System.in to Console.readLine and checks how a typed line is ended and
 * edited. Each case reads twice, using a new Console each time. The second read shows whether the
 * first one stopped at the line end and left the rest of the input unread.
 */
package com.talrero.sc.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class ConsoleTest {

    // reads two lines, one after another, from the same input
    private static String read(String typed) throws Exception {
        // System.in is swapped for the test input and restored in finally, so later tests read the
        // real stream again.
        InputStream in = System.in;
        try {
            // ISO-8859-1 maps every char below 256 to one byte, so the string becomes exactly the
            // bytes written in it.
            System.setIn(new ByteArrayInputStream(typed.getBytes("ISO-8859-1")));
            return new Console().readLine("pw: ", null) + "|" + new Console().readLine("pw: ", null);
        } finally {
            System.setIn(in);
        }
    }

    @Test
    public void lineEndsAtNewlineOrEndOfInputWithDeleteApplied() throws Exception {
        assertEquals("ac|rest", read("ab\u007fc\nrest"));
        // With no newline, the first read ends at the end of input and the second read gets an
        // empty string.
        assertEquals("xy|", read("xy"));
        // A delete on an empty line removes nothing, and a lone carriage return ends the line.
        assertEquals("|", read("\u007f\r"));
        // A \r\n pair counts as one line end, so the second read starts at "cd" rather than
        // returning an empty line.
        assertEquals("ab|cd", read("ab\r\ncd\r\n"));
    }

    @Test
    public void multiByteCharactersAreDecodedInThePlatformCharset() throws Exception {
        byte[] typed = "Grüße-7\n".getBytes(StandardCharsets.UTF_8);
        // the ISO-8859-1 string carries the UTF-8 bytes unchanged
        assertEquals(new String(typed, Charset.defaultCharset()).trim() + "|",
                read(new String(typed, StandardCharsets.ISO_8859_1)));
    }
}
