package com.talrero.sc.database.jdbcpools.connection;

/**
 * Statistics for a pooled JDBC connection
 *
 *
 */
public interface IJDBCPooledConnectionStats
{
   //
   // --- Constants ----------------------------------------------------------------
   //

   //
   // --- Public Methods -----------------------------------------------------------
   //

   /**
    * Return the time in milliseconds the connection was created.
    * @return the time in milliseconds the connection was created.
    */
   public long getTimeCreated();

   
   /**
    * Returns true if the connection is currently being used.
    * @return true if the connection is currently being used.
    */
   public boolean isInUse();
   
   
   /**
    * Returns true if the connection is available (not in use).
    * @return true if the connection is available (not in use).
    */
   public boolean isAvailable();
   
   
   /**
    * Returns the time in milliseconds the connection was last fetched from the pool.
    * @return the time in milliseconds the connection was last fetched from the pool.
    */
   public long getTimeFetched();
   
   
   /**
    * Returns the pool name associated with the connection.
    * @return the pool name associated with the connection.
    */
   public String getPoolName();
   
   
   /**
    * if the connection is in use, return the client thread id using the connection.
    * @return the client thread id using the connection.
    */
   public long getClientThreadId();
   
   
   /**
    * if the connection is in use, return the client thread name using the connection.
    * @return the client thread name using the connection.
    */
   public String getClientThreadName();
   
   
   /**
    * (Optional) Return the identity of the client using the connection.
    * This is intended to hold the logged username or user key
    * @return the identity of the client using the connection.
    */
   public String getClientId();
   
   
   /**
    * Return This will be the alias registered in the connection pool manager
    * or null if the pooled connection has not been exposed to the public.
    * @return  This will be the alias registered in the connection pool manager
    * or null if the pooled connection has not been exposed to the public.
    */
   public String getAliasName();
   
   
   /**
    * @return number of cached java.sql.Statement objects
    */
   public int numStatementsCached();
}
