package com.talrero.sc.database.jdbcpools.logging;

import org.apache.logging.log4j.LogManager;

/**
 * User Logger for JDBCPools
 *
 */
public class UserLogger extends JDBCPoolsLogger
{
   //
   // --- Constants ----------------------------------------------------------------
   //
   
   /** Sub-component -> "user" */
   protected static final String SUBCOMPONENT = "user";
   
   
   //
   // --- Constructors -------------------------------------------------------------
   //
   
   /**
    * Create a user logger for client activity messages.
    * @param bundleName  The message bundle to resolve messages
    */
   public UserLogger(String bundleName)
   {
      super(bundleName, SUBCOMPONENT);
      // This must follow super(), because _component is only set there. The base constructor never
      // assigns _logger, so without this line every log call would fail. With no property set, the
      // name is "JDBCPools.user".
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
