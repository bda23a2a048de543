package com.talrero.sc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helpers to turn property text into values and to load property files.
 */
public class PropertyHelper {

   /**
    * Returns true for "true", "yes", "on" or "1", false for "false", "no", "off" or "0" (any case);
    * null or any other text gives the default.
    */
   public static boolean stringToBool(String value, boolean defaultValue) {
      if (value != null) {
         String v = value.trim().toLowerCase();
         if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
            return true;
         }
         if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
            return false;
         }
      }
      return defaultValue;
   }

   /**
    * Returns the number the text holds; null or unparsable text gives the default.
    */
   public static long stringToLong(String value, long defaultValue) {
      if (value != null) {
         try {
            return Long.parseLong(value.trim());
         } catch (NumberFormatException e) {
            // use the default
         }
      }
      return defaultValue;
   }

   /**
    * Reads a properties file in the XML format of java.util.Properties.
    */
   public static Properties loadFromXML(String fileName) throws IOException {
      Properties props = new Properties();
      try (InputStream in = new FileInputStream(fileName)) {
         props.loadFromXML(in);
      }
      return props;
   }

   /**
    * Reads a plain properties file.
    */
   public static Properties loadFromProperties(String fileName) throws IOException {
      Properties props = new Properties();
      try (InputStream in = new FileInputStream(fileName)) {
         props.load(in);
      }
      return props;
   }
}
