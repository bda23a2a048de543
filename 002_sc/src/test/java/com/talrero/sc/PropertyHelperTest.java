/*
 * Covers loading plain and XML property files, and text-to-value parsing with its fallback to the
 * default.
 */
package com.talrero.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Test;

public class PropertyHelperTest {

    @Test
    public void loadsPlainAndXmlFiles() throws Exception {
        File plain = File.createTempFile("props", ".properties");
        File xml = File.createTempFile("props", ".xml");
        plain.deleteOnExit();
        xml.deleteOnExit();
        // Properties.load trims spaces around the separator, so "b = two" gives "two".
        Files.writeString(plain.toPath(), "a=1\nb = two\n");
        Properties p = new Properties();
        p.setProperty("c", "3");
        try (FileOutputStream out = new FileOutputStream(xml)) {
            // Written in the java.util.Properties XML form that loadFromXML expects.
            p.storeToXML(out, null);
        }
        Properties loaded = PropertyHelper.loadFromProperties(plain.getPath());
        assertEquals("two", loaded.getProperty("b"));
        assertEquals("3", PropertyHelper.loadFromXML(xml.getPath()).getProperty("c"));
    }

    @Test
    public void unparsableTextGivesTheDefault() {
        assertTrue(PropertyHelper.stringToBool(null, true));
        // Case is ignored, so "No" is false even with a true default.
        assertFalse(PropertyHelper.stringToBool("No", true));
        assertTrue(PropertyHelper.stringToBool("maybe", true));
        // "x7" fails to parse and gives the default; " 42 " is trimmed before parsing.
        assertEquals(7L, PropertyHelper.stringToLong("x7", 7L));
        assertEquals(42L, PropertyHelper.stringToLong(" 42 ", 7L));
    }
}
