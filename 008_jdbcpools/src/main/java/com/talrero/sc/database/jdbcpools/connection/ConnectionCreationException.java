package com.talrero.sc.database.jdbcpools.connection;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;

import java.sql.SQLException;

/**
 * This exception is created whenever a request to the Connection pool data manager
 * is made to create a new JDBC connection.
 *
 * If an error occurs during creation a connection, this class will keep track of the exception
 * thrown by the JDBC driver for retrieval by the pool.
 *
 *
 * Internal class.
 */
public class ConnectionCreationException extends JDBCPoolsException
{
   //
   // --- Constants ----------------------------------------------------------------
   //
   private static final long serialVersionUID = 1066L;   


   //
   // --- Data Members -------------------------------------------------------------
   //
   private SQLException _sqlExcept = null;

   //
   // --- Constructors -------------------------------------------------------------
   //
  
   /**
    * 
    * @param inBundleName     The bundle used to create the message.
    * @param inKey            The index of the desired message in inBundle.
    * @param inLoader         The classloader
    * @param se               The SQL exception thrown by the JDBC driver
    */
   public ConnectionCreationException(String inBundleName, String inKey, ClassLoader inLoader, SQLException se) 
   {
	   
      super( inBundleName, inKey, inLoader );
      // The driver exception is stored apart from any cause, so getSQLException returns exactly
      // what was passed here, null included.
      _sqlExcept = se;
      return;
   }
   
   /**
    * 
    * @param inBundleName     The bundle used to create the message.
    * @param inKey            The index of the desired message in inBundle.
    * @param inLoader         The classloader
    */
   
   public ConnectionCreationException(String inBundleName, String inKey, Object inParam, ClassLoader inLoader, SQLException se) 
   {
	   
      super( inBundleName, inKey, inParam, inLoader );
      // The same rule applies here: se is stored as given and may be null.
      _sqlExcept = se;
      return;
   }
   

   
   /**
    * 
    * @param inBundleName     The bundle used to create the message.
    * @param inKey            The index of the desired message in inBundle.
    * @param inLoader         The classloader
    */
   
   public ConnectionCreationException(String inBundleName, String inKey, Object[] inParams, ClassLoader inLoader, SQLException se) 
   {
	   
      super( inBundleName, inKey, inParams, inLoader);
      _sqlExcept = se;
      return;
   }
   
   
   /**
    * 
    * @param inBundleName     The bundle used to create the message.
    * @param inKey            The index of the desired message in inBundle.
    * @param inLoader         The classloader
    */
   
   public ConnectionCreationException(String inBundleName, String inKey, Object[] inParams, Throwable inThrow, ClassLoader inLoader, SQLException se) 
   {
	   
      super( inBundleName, inKey, inParams,  inThrow, inLoader);
      // inThrow becomes the cause while se is kept separately; a caller may pass the same object
      // for both.
      _sqlExcept = se;
      return;
   }   
   
   //
   // --- Public Methods -----------------------------------------------------------
   //
   
   /**
    * Return the SQL Exception created during connection creation failure. This might be the 
    * same in some cases depending on whether the underlying driver created a chained or sql
    * exception.
    * @return the SQL exception that was encountered.
    */
   public SQLException getSQLException()
   {
      // This is null when the constructor received null; the cause chain is not searched.
      return _sqlExcept;
   }

   //
   // --- Private/Protected Methods ------------------------------------------------
   //


   //
   // --- Inherited Methods --------------------------------------------------------
   //
}
