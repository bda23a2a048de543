/*
 * Pins the codec to exact values and checks the array and Writer forms it gets from Encoder; a
 * change of DEFAULT_ENCODING, padding or alphabet breaks the first test.
 */
package com.talrero.sc.codec.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import org.junit.Test;

public class BASE64EncoderTest {
    private final BASE64Encoder encoder = new BASE64Encoder();

    @Test
    public void roundTripsKnownValues() {
        assertEquals("Zm9vYmFy", encoder.encode("foobar"));
        assertEquals("w6k=", encoder.encode("\u00e9"));
        // The newline is skipped by the decoder.
        assertEquals("foobar", encoder.decode("Zm9v\nYmFy"));
        byte[] bytes = {0, -1, 16, 32};
        assertEquals("AP8QIA==", new String(encoder.encodeFromBytes(bytes)));
        assertArrayEquals(bytes, encoder.decodeToBytes("AP8QIA==".toCharArray()));
    }

    @Test
    public void arrayAndWriterFormsWriteInPlace() throws Exception {
        char[] dst = "..........".toCharArray();
        assertEquals(4, encoder.encode("hi".toCharArray(), dst, 3));
        assertEquals("...aGk=...", new String(dst));
        // Four output characters from offset 8 would run past the end of the 10-character array,
        // so the call returns 0; decoding two characters at offset 9 returns 0 in the same way.
        assertEquals(0, encoder.encode("hi".toCharArray(), dst, 8));
        assertEquals(0, encoder.decode("aGk=".toCharArray(), dst, 9));
        StringWriter w = new StringWriter();
        assertEquals(0, encoder.encode((String) null, w));
        assertEquals(2, encoder.decode("aGk=", w));
        assertEquals("hi", w.toString());
    }
}
