package com.talrero.sc.database.jdbcpools.logging;

import org.apache.logging.log4j.LogManager;

/**
 * Eviction Logger for JDBCPools
 *
 */
public class EvictionLogger extends JDBCPoolsLogger
{
   //
   // --- Constants ----------------------------------------------------------------
   //
   
   /** Sub-component -> "evict" */
   protected static final String SUBCOMPONENT = "evict";
   
   
   //
   // --- Constructors -------------------------------------------------------------
   //
   
   /**
    * Create a logger for connection eviction messages.
    * @param bundleName  The message bundle to resolve messages
    */
   public EvictionLogger(String bundleName)
   {
      super(bundleName, SUBCOMPONENT);
      // This must follow super(), because _component is only set there. The base constructor never
      // assigns _logger, so without this line every log call would fail. With no property set, the
      // name is "JDBCPools.evict".
      _logger = LogManager.getLogger(_component + "." + SUBCOMPONENT);
   }

   //
   // --- Public Methods -----------------------------------------------------------
   //


   //
   // --- Private/Protected Methods ------------------------------------------------
   //


   //
   // --- Overriding Methods -------------------------------------------------------
   //


}
