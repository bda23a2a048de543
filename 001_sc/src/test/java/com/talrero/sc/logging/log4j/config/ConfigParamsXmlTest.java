/*
 * Reads a logging config XML into LoggingConfigParams, writes it back to the saved form and to a
 * log4j DOM, and checks that values survive each step. File names also get the logging/ prefix,
 * and a missing file is reported by name.
 */
package com.talrero.sc.logging.log4j.config;

import static org.junit.Assert.*;

import com.talrero.sc.xml.DocHelper;
import com.talrero.sc.xml.XmlHelperException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigParamsXmlTest {

  /**
   * Covers a threshold, root, a non-additive bridged logger and a FileAppender with a layout.
   */
  private static final String XML = "<cfg><threshold><level value='WARN'/></threshold>"
      + "<root><level value='INFO'/><appender-ref ref='A'/></root>"
      + "<logger name='x.y' additivity='false'><level value='DEBUG'/><bridged value='true'/><appender-ref ref='A'/></logger>"
      + "<appender name='A' class='org.apache.log4j.FileAppender' description='d'><param name='file' value='a.log'/>"
      + "<param name='Append' value='false'/><layout class='org.apache.log4j.PatternLayout'>"
      + "<param name='ConversionPattern' value='%m%n'/></layout></appender></cfg>";

  @Test
  public void xmlToParamsToXmlAndLog4jDocument() throws Exception {
    LoggingConfigParams p = ConfigParamsXml.configFromXml(DocHelper.parse(XML.getBytes(StandardCharsets.UTF_8)));
    assertEquals("WARN", p.getHierarchyThreshold());
    assertEquals("INFO", p.getRootLoggerLevel());
    assertEquals("DEBUG", p.getLoggerLevel("x.y"));
    assertFalse(p.loggerAdditivityOn("x.y"));
    assertTrue(p.isLoggerBridged("x.y"));
    // A relative appender file is read as ./logs/<name>.
    assertEquals("./logs/a.log", p.getAppenderProps("A").get("file"));
    assertEquals("%m%n", p.getAppenderLayoutProps("A").get("ConversionPattern"));

    // Saved form: read back the same, with the file relative to the log directory again.
    byte[] saved = ConfigParamsXml.configToXmlBytes(p);
    // The saved form strips ./logs/ again, so reading it back gives the same ./logs/a.log.
    assertTrue(new String(saved, StandardCharsets.UTF_8).contains("value=\"a.log\""));
    LoggingConfigParams back = ConfigParamsXml.configFromXml(DocHelper.parse(saved));
    assertEquals("WARN", back.getHierarchyThreshold());
    assertTrue(back.isLoggerBridged("x.y"));
    assertFalse(back.loggerAdditivityOn("x.y"));
    assertEquals("./logs/a.log", back.getAppenderProps("A").get("file"));

    Document log4j = ConfigParamsXml.configToLog4jDoc(p);
    Element root = log4j.getDocumentElement();
    assertEquals("log4j:configuration", root.getTagName());
    assertEquals("WARN", root.getAttribute("threshold"));
    // The log4j form keeps the threshold as an attribute, drops the bridged element and keeps the
    // full ./logs/ path.
    assertEquals(0, root.getElementsByTagName("bridged").getLength());
    assertTrue(new String(new DocHelper().docToBytes(log4j), StandardCharsets.UTF_8).contains("value=\"./logs/a.log\""));
  }

  @Test
  public void fileNamesGoUnderLoggingAndMissingFileIsReported() {
    assertEquals("logging/x.xml", ConfigParamsXml.normalizeFileName("x.xml"));
    // The logging/ prefix is added only when it is absent.
    assertEquals("logging/x.xml", ConfigParamsXml.normalizeFileName("logging/x.xml"));
    try {
      ConfigParamsXml.configFromXmlFile("no-such.xml");
      fail("missing file read");
    } catch (XmlHelperException e) {
      // The error message names the missing file.
      assertTrue(e.getMessage(), e.getMessage().contains("no-such.xml"));
    }
  }
}
