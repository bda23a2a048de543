/*
 * Shared string helpers: the platform line separator and a null-or-empty check.
 */
package com.talrero.sc;

/**
 * String helpers.
 */
public class StringUtils {

   public static final String LINE_SEP = System.getProperty("line.separator");

   public static boolean isEmpty(String s) {
      return s == null || s.length() == 0;
   }
}
