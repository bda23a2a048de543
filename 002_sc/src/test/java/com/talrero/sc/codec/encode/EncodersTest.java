/*
 * Runs one text through each encoder and back, then checks the subrange and array forms, numeric
 * and named references, a caller-supplied entity map and a trailing ampersand.
 */
package com.talrero.sc.codec.encode;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Collections;
import org.junit.Test;

public class EncodersTest {
    /**
     * Holds markup characters, both quotes, a newline, a backslash, the regex metacharacters . and
     * *, and a non-ASCII é.
     */
    private static final String TEXT = "a<b&'\"\n\\.*\u00e9";

    private static void roundTrip(Encoder e, String encoded) {
        assertEquals(encoded, e.encode(TEXT));
        assertEquals(TEXT, e.decode(encoded));
    }

    @Test
    public void eachEncoderEncodesAndDecodesBack() {
        // HTML writes the apostrophe as &#39;, XML as &apos;; neither touches the newline or é.
        roundTrip(HTMLEncoder.encoder(), "a&lt;b&amp;&#39;&quot;\n\\.*\u00e9");
        roundTrip(XMLEncoder.encoder(), "a&lt;b&amp;&apos;&quot;\n\\.*\u00e9");
        roundTrip(JavaEncoder.encoder(), "a<b&\\'\\\"\\n\\\\.*\u00e9");
        roundTrip(RegexpEncoder.encoder(), "a<b&'\"\\n\\\\\\.\\*\u00e9");
        // Four hex digits per char, e.g. a is 0061 and é is 00e9.
        roundTrip(HexEncoder.encoder(), "0061003c0062002600270022000a005c002e002a00e9");
        // Only the newline and é become decimal references (&#10;, &#233;).
        roundTrip(CharRefEncoder.encoder(), "a<b&'\"&#10;\\.*&#233;");
        // Of TEXT, only a and b are kept.
        assertEquals("ab", AsciiEncoder.encoder().encode(TEXT));
    }

    @Test
    public void subrangeFormsStayWithinTheRange() throws Exception {
        StringWriter w = new StringWriter();
        // Offset 2 and length 4 cover "-a_b"; two chars are kept and the count 2 is returned.
        assertEquals(2, AsciiEncoder.encoder().encode("xx-a_b!c".toCharArray(), 2, 4, w));
        assertEquals("ab", w.toString());
        char[] dst = "........".toCharArray();
        // Writing starts at index 1 of dst; "a&lt;" is 5 chars and 5 is returned.
        assertEquals(5, HTMLEncoder.encoder().encode("a<".toCharArray(), dst, 1));
        assertEquals(".a&lt;..", new String(dst));
    }

    @Test
    public void referencesDecodeByNameNumberOrCallersMap() throws Exception {
        // Named, hex (&#x41;) and decimal (&#65;) references all decode.
        assertEquals("\u00e9\u00a0AA\u00e9", HTMLEncoder.encoder().decode("&eacute;&nbsp;&#x41;&#65;&#233;"));
        assertEquals("\u00ae\u00ca", HTMLEncoder.encoder().decode("&reg;&Ecirc;"));
        // A lone & followed by a space is left as it is.
        assertEquals("R & D", HTMLEncoder.encoder().decode("R & D"));
        assertEquals("A", HexEncoder.encoder().decode("41"));
        // \101 is octal for A.
        assertEquals("\b\t\u0041", JavaEncoder.encoder().decode("\\b\\t\\101"));
        char[] src = "&co; &lt; &#65; &unk;x".toCharArray();
        StringWriter w = new StringWriter();
        ((XMLEncoder) XMLEncoder.encoder()).decode(src, 0, src.length, w,
                Collections.singletonMap("co", "Company"));
        assertEquals("Company < A x", w.toString());
        assertEquals("&unk;", XMLEncoder.encoder().decode("&unk;"));
    }

    @Test
    public void aTrailingAmpersandIsKept() {
        assertEquals("R&", XMLEncoder.encoder().decode("R&"));
        assertEquals("R&", CharRefEncoder.encoder().decode("R&"));
    }
}
