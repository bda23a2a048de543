package com.talrero.sc.database.jdbcpools.connection;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;

/**
 * Thrown if caching of SQL statements has not been configured.
 * Internal class.
 */
public class CacheNotConfiguredException extends JDBCPoolsException
{
   //
   // --- Constants ----------------------------------------------------------------
   //
   private static final long serialVersionUID = 1066L;   


   //
   // --- Data Members -------------------------------------------------------------
   //


   //
   // --- Constructors -------------------------------------------------------------
   //
   
   /**
    * This constructor indications a CacheNotConfiguredException 
    * for the specified bundle and message key 
    * @param inBundleName    The bundle used to construct the message.
    * @param inKey           The key of the message in inBundle used as the message.
    * @param inLoader        The classloader getting the error message
    */
   public CacheNotConfiguredException( String inBundleName, String inKey, ClassLoader inLoader )
   {
      // Message lookup is left to JDBCPoolsException; this class adds no state of its own, so the
      // exception type alone tells the caller that the statement cache is not configured.
      super( inBundleName, inKey, inLoader );
      return;
   }


   /**
    * This constructor indications a CacheNotConfiguredException of the specified bundle key 
    * and an optional message parameter  
    * @param inBundleName    The bundle used to construct the message.
    * @param inKey           The key of the message in inBundle used as the message.
    * @param inParam         The parameter to inject into the message text;
    *                        can be null.
    * @param inLoader        The classloader getting the error message
    */
   public CacheNotConfiguredException( String inBundleName, String inKey, Object inParam, ClassLoader inLoader)
   {
      // A single message parameter is passed through as given; null is allowed.
      super( inBundleName, inKey, inParam, inLoader);
      return;
   }

  
   /**
    * This constructor indications a CacheNotConfiguredException of the specified bundle key 
    * and an optional message parameter 
    * @param inBundleName    The bundle used to construct the message.
    * @param inKey           The key of the message in inBundle used as the message.
    * @param inParams        Array of parameters for the message output;
    *                        can be null
    * @param inLoader        The classloader getting the error message
    */
   public CacheNotConfiguredException( String inBundleName, String inKey, Object[] inParams, ClassLoader inLoader)
   {
      // This form is for messages with several placeholders; a null array is allowed and is passed
      // on unchanged.
      super( inBundleName, inKey, inParams,inLoader );
      return;
   }   

   /**
    * This constructor indications a CacheNotConfiguredException of the specified bundle key 
    * and an optional message parameter 
    * @param inBundleName    The bundle used to construct the message.
    * @param inKey           The key of the message in inBundle used as the message.
    * @param inParams        Array of parameters for the message output;
    *                        can be null
    * @param inThrow         The Throwable that caused this exception to be thrown.
    *                        Can be null.
    * @param inLoader        The classloader getting the error message                      
    */
   public CacheNotConfiguredException( String inBundleName, String inKey, Object[] inParams, Throwable inThrow, ClassLoader inLoader)
   {
      // The cause is handed to the superclass so the underlying failure stays attached; inParams
      // and inThrow may each be null.
      super( inBundleName, inKey, inParams,  inThrow, inLoader );
      return;
   }      

   //
   // --- Public Methods -----------------------------------------------------------
   //


   //
   // --- Private/Protected Methods ------------------------------------------------
   //


   //
   // --- Inherited Methods --------------------------------------------------------
   //
}
