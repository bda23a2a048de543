package com.talrero.sc.database.jdbcpools.pool;

import com.talrero.sc.database.jdbcpools.PoolUserException;
import com.talrero.sc.database.jdbcpools.connection.IJDBCPooledConnection;

import java.sql.SQLException;

/**
 * JDBC Connection Pool User Interface.
 * Defines the methods for obtaining and releasing pooled connections and reading pool properties.
 *
 * @see IJDBCConnectionPoolAdmin
 */
public interface IJDBCConnectionPoolUser
{
   //
   // ACCESSORS
   //
   
   /**
    * Returns the state of the pool.
    *  Possible states are: 
    *    @see IJDBCConnectionPoolAdmin#POOL_STATE_STOPPED
    *    @see IJDBCConnectionPoolAdmin#POOL_STATE_STOPPING
    *    @see IJDBCConnectionPoolAdmin#POOL_STATE_ACTIVE
    */
   public int getState();
   
   
   /**
    * Per the admin interface, this count is as of the last maintenance run and may be stale.
    */
   public int numAvailableConnections();
   
   
   /**
    * This is the unique name used when managing the pool.
    */
   public String getName();
   
   
   public String getDescription();
   
    
   public String getUrl();
   
    
   /**
    * Unlike the admin interface, this interface offers no password or password manager id getter.
    */
   public String getUserId();
   
   
   public String getDriverClass();

   
   /**
    * This is the minimum the pool attempts to maintain, not a guaranteed count.
    */
   public int getMinConnections();
   
    
   public int getMaxConnections();
    
    
   /**
    * This is the number of seconds a connection must be idle before it can be closed.
    */
   public int getIdleSeconds();
   
    
   /**
    * This is the number of creation attempts made before the pool gives up.
    */
   public int getCreateAttempts();
   
   
   
    
   /**
    * This is the wait in milliseconds between creations while the pool grows to its minimum size.
    */
   public long getRampUpMilliseconds();
   
    
   /**
    * This is the wait in milliseconds after a failed attempt to create a connection.
    */
   public long getBackOffMilliseconds();
   
   
    
    /**
     * This is the prepared statement cache size, and it applies to every connection in the pool.
     */
    public int getMaxCachedStatements();
      
   //
   // --- Public Methods -----------------------------------------------------------
   //
   
   
   /**
    * Obtains a Pooled JDBC Connection and uses the specified credentials
    * if connections are not available.
    *
    * @param userId    User id to log into if a new connection needs to be created.
    *
    * @param password  Password to log into if a new connection needs to be created.
    *
    * @return a pooled connection.
    *
    * @exception PoolUserException if no connection could be fetched
    */
   public IJDBCPooledConnection getConnection(String userId,
                                                String password)
   throws PoolUserException;
   
   
   /**
    * Obtains a Pooled JDBC Connection and uses the specified credentials.
    *
    * @param userId    User id to log into if a new connection needs to be created.
    *
    * @param password  Password to log into if a new connection needs to be created.
    *
    * @param connectTimeOut The maximum number of milliseconds that the Connection request will wait for a
    *        pooled connection to be returned.
    * 
    * @return a pooled connection that has been successfully obtained within the maximum specified timeout.
    *
    * @exception PoolUserException if no connection could be fetched within the specified timeout
    */
   public IJDBCPooledConnection getConnection(String userId,
                                                String password, 
                                                int connectTimeOut)
   throws PoolUserException;

   
   /**
    * Returns the connection to the connection pool for reuse.
    *
    * @param conn  The connection to release to the pool.
    *
    * @exception PoolUserException if the connection could not be returned.
    */
   public void releaseConnection(IJDBCPooledConnection conn)
   throws PoolUserException;
   
    
   /**
    * Returns the connection to the connection pool for reuse specifying the last SQL exception
    * that the JDBC client encountered on the connection
    *
    * @param conn  The connection to release to the pool.
    * @param se    The last SQLException that the connection encountered.
    *
    * @exception PoolUserException if the connection could not be returned.
    */
   public void releaseConnection(IJDBCPooledConnection conn, SQLException se)
   throws PoolUserException;
   
    
   /**
    * Returns the connection to the connection pool for reuse specifying the last SQL exception
    * that the JDBC client encountered on the connection   
    *
    * @param conn  The connection to release to the pool.
    * @param e     The last Exception that the connection encountered (if any).
    *              This exception may also contain chained JDBC exceptions.
    * @param destroy   If true, the connection will be force a destroy of the physical connection held by the pooled connection.
    * @exception PoolUserException if the connection could not be returned.
    */
   public void releaseConnection(IJDBCPooledConnection conn, SQLException e, boolean destroy)
   throws PoolUserException;
}
