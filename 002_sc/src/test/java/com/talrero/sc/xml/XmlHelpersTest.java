/*
 * Checks DocHelper and XPathHelper: building a document, turning it into bytes and parsing it
 * back, and XPath reads converted to typed values with defaults. It also covers namespace
 * prefixes, per-node results for lists, schema validation, and the messages of XmlHelperException.
 * The shared cfg document is parsed from a literal and reused by several tests. expect asserts
 * that a call throws XmlHelperException with a message that starts with the given text.
 */
package com.talrero.sc.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * cfg holds two n elements, one numeric and one not, so list conversion yields one value and
     * one failure. p:q lies in urn:p under a prefix that the XPath side only learns through
     * mapPrefixToNamespace.
     */
    private final XPathHelper cfg = new XPathHelper(new ByteArrayInputStream(
            ("<cfg xmlns:p='urn:p'><n>7</n><n>x</n><f>2.5</f><b>TRUE</b><p:q>ns</p:q>"
                    + "<c>java.lang.String</c></cfg>").getBytes()));

    @Test
    public void documentsGoToBytesAndBackAndXPathGivesTypedValues() throws Exception {
        DocHelper helper = new DocHelper();
        Document doc = helper.newDocument();
        doc.appendChild(doc.createElement("root")).setTextContent("t");
        // The document is turned into bytes and parsed back, so the read below checks both
        // directions.
        XPathHelper h = new XPathHelper(helper.parseDocument(helper.docToBytes(doc)));
        assertEquals("t", h.get("/root", String.class));
        // Two n nodes match, and the expected 7 shows that the first one is used.
        assertEquals(7, cfg.getInt("/cfg/n", 0));
        // No node matches /cfg/none, so the default 9 is returned.
        assertEquals(9L, cfg.getLong("/cfg/none", 9L));
        assertEquals(2.5, cfg.getDouble("/cfg/f", 0), 0);
        assertEquals(2.5f, cfg.getFloat("/cfg/f", 0), 0);
        assertTrue(cfg.getBoolean("/cfg/b", false));
        assertEquals(String.class, cfg.loadClass("/cfg/c", getClass().getClassLoader()));
        // Asking for Element returns the matched node itself rather than its text.
        assertEquals("n", cfg.get("/cfg/n", Element.class).getTagName());
        // The query prefix x differs from the document's own prefix p; only the namespace URI has
        // to agree.
        cfg.mapPrefixToNamespace("x", "urn:p");
        assertEquals("ns", cfg.get("/cfg/x:q", String.class));
    }

    @Test
    public void listKeepsTheFailureOfEachNode() {
        // Each matching node is converted separately and wrapped with its own result, so the
        // failure on "x" leaves the 7 in place.
        List<ListValue<Integer>> list = cfg.getList("/cfg/n", Integer.class);
        assertEquals(Integer.valueOf(7), list.get(0).getValue());
        assertNull(list.get(1).getValue());
        assertEquals("Cannot build the value java.lang.Integer.java.lang.Integer(x)",
                list.get(1).getException().getMessage());
        // No match gives an empty list.
        assertEquals(0, cfg.getList("/cfg/none", Integer.class).size());
    }

    @Test
    public void validatesAgainstASchema() throws Exception {
        File xsd = write("t.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='n' type='xs:int'/></xs:schema>");
        // validate returns the parsed document when the file is valid.
        assertEquals("5", DocHelper.validate(write("ok.xml", "<n>5</n>"), xsd)
                .getDocumentElement().getTextContent());
        // A file that is not well-formed and a file whose content breaks the schema type both
        // raise the same "not valid" prefix.
        File bad = write("bad.xml", "<n>5");
        expect("The XML document is not valid: ",
                () -> DocHelper.validate(bad, xsd));
        File wrong = write("wrong.xml", "<n>five</n>");
        expect("The XML document is not valid: ", () -> DocHelper.validate(wrong, xsd));
        // A null file gets its own message instead of the validation prefix.
        expect("No XML file was given to validate.", () -> DocHelper.validate(null, xsd));
    }

    @Test
    public void badInputIsReportedWithItsCause() {
        expect("The XML data cannot be parsed: ",
                () -> DocHelper.parse("<a>".getBytes()));
        // The cast selects the byte[] overload of parse.
        expect("No XML data was given to parse.", () -> DocHelper.parse((byte[]) null));
        expect("Invalid XPath expression: /cfg/[", () -> cfg.get("/cfg/[", String.class));
        // Object has no public constructor that takes a Node or a String, so conversion fails and
        // the message names Object(String).
        expect("The requested class has no public constructor taking a Node or a String: "
                + "java.lang.Object.<init>(java.lang.String)", () -> cfg.get("/cfg/n", Object.class));
    }

    /**
     * getBytes uses the platform default charset, which is enough for the ASCII text written here.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * Only XmlHelperException is caught. Any other exception, including the AssertionError from
     * fail when the call returns normally, escapes and fails the test.
     */
    private static void expect(String start, Runnable call) {
        try {
            call.run();
            fail("no exception: " + start);
        } catch (XmlHelperException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(start));
        }
    }
}
