/*
 * Checks that WmSecureString builds equal values from chars, bytes and strings, copies its source,
 * and empties on erase while copies keep their text. Erased or null input is refused with
 * NullPointerException.
 */
package com.talrero.sc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WmSecureStringTest {

    @Test
    public void builtFromCharsBytesAndStringsComparedAndErased() throws Exception {
        char[] chars = {'p', '\u00e9'};
        WmSecureString s = new WmSecureString(chars);
        // Changing the source array after construction leaves s as it was.
        chars[0] = 'x';
        assertEquals(new WmSecureString("p\u00e9"), s);
        // The bytes decoded as UTF-8 give the same value as the chars.
        assertEquals(s, new WmSecureString("p\u00e9".getBytes("UTF-8"), "UTF-8"));
        assertTrue(s.equals("p\u00e9"));
        assertArrayEquals("p\u00e9".getBytes("UTF-8"), s.toByteArray("UTF-8"));
        // Copy made before erase, to show that erasing s does not touch it.
        WmSecureString copy = new WmSecureString(s);
        s.erase();
        // After erase the length is 0 and equals("") is true.
        assertEquals(0, s.length());
        assertTrue(s.equals(""));
        assertNotEquals(copy, s);
        assertEquals("p\u00e9", copy.toString());
    }

    @Test
    public void erasedOrNullValuesAreRefused() {
        WmSecureString s = new WmSecureString("x");
        s.erase();
        // An erased value is still not equal to a new empty WmSecureString.
        assertFalse(s.equals(new WmSecureString("")));
        try {
            // Reading the chars after erase throws NullPointerException.
            s.getChars();
            throw new AssertionError("read after erase");
        } catch (NullPointerException expected) {
        }
        try {
            new WmSecureString((String) null);
            throw new AssertionError("null accepted");
        } catch (NullPointerException expected) {
        }
    }
}
