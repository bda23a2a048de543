package com.talrero.sc.database.jdbcpools.logging;

import org.apache.logging.log4j.LogManager;

/**
 * Administrative Logger for JDBCPools
 *
 */
public class AdminLogger extends JDBCPoolsLogger
{
   //
   // --- Constants ----------------------------------------------------------------
   //
   
   /** Sub-component -> "admin" */
   protected static final String SUBCOMPONENT = "admin";
   
   
   //
   // --- Constructors -------------------------------------------------------------
   //
   
   /**
    * Create an Administrative logger for client life-cycle messages.
    * @param bundleName  The message bundle to resolve messages
    */
   public AdminLogger(String bundleName)
   {
      super(bundleName, SUBCOMPONENT);
      // This must follow super(), because _component is only set there. The base constructor never
      // assigns _logger, so without this line every log call would fail. With no property set, the
      // name is "JDBCPools.admin".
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
