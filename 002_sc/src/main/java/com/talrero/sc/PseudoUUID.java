package com.talrero.sc;

import java.util.UUID;

/**
 * Random (version 4) UUIDs for context and record ids.
 */
public class PseudoUUID {

   public static UUID randomUUID() {
      return UUID.randomUUID();
   }

   /** A random UUID in its 36-character text form. */
   public static String randomString() {
      return UUID.randomUUID().toString();
   }
}
