package com.talrero.sc.database.jdbcpools.pool;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;
import com.talrero.sc.database.jdbcpools.connection.IJDBCPooledConnectionStats;

import java.sql.SQLException;

/**
 * JDBC Connection Pool Admin Interface.
 * Defines the methods for managing and tuning both static and dynamic properties of pool.
 *
 * @see IJDBCConnectionPoolUser
 */
public interface IJDBCConnectionPoolAdmin
{

   //
   // --- Constants ----------------------------------------------------------------
   //


    /**
     * State in which the pool is stopped.
     *
     * In this state, pool clients will be unable to obtain connections
     * and will not be able to use existing ones.
     * Writing to the pool repository is allowed and the pool can be started.
     *
     * The ability to allow writing to the repository is allowed in the
     * stopped state to allow definition of a pool before it is started.
     */
    public static final int POOL_STATE_STOPPED = 0;
    
    
    /**
     * State in which the pool is being stopped.
     *
     * In this state, pool clients will be unable to obtain connections
     * and will not be able to use existing ones.
     */
    public static final int POOL_STATE_STOPPING = 1;
    

    /**
     * State in which the pool at least one service thread is running and capable of
     * servicing pool user requests for connectionions
     *
     * In this state, the applications may obtain connections from this pool 
     * until the pool is destroyed.
     *
     */
    public static final int POOL_STATE_ACTIVE = 2;

    

   //
   // --- Public Methods -----------------------------------------------------------
   //


   /**
    * Start the pool. Pool can be started in any state except
    * already active. Programmer must be sure to call softStop
    * or hardStop before stopping the entire application.
    *
    * Initializes minimum connections if needed and in the pool
    * and creates a Connection-dedicated thread that runs connection
    * repository.
    * 
    * @throws JDBCPoolsException if the pool cannot be started.
    **/
   public void start() throws JDBCPoolsException;
   
   
   /**
    * Stop the pool gracefully. 
    * 
    * This will do the following:
    *    1. Put the pool in stopped mode
    *    2. Wait till all connections are returned to the pool
    *    3. CLose all connections
    *
    * After this call, the pool can be started or removed from the repository. 
    * However be warned that since this method can run indefinitely, use hardStop
    * as an alternative but use at your own risk of orphaning connections.
    * @throws JDBCPoolsException if the pool could not be stopped due to pending connections in use.
    *
    * @see #hardStop()
    */
   public void softStop() throws JDBCPoolsException;
   
   
   /**
    * This will immediately orphan all connections in use regardless of
    * the number of connections outstanding and close all connections.
    *
    * After this, the pool will stopped.
    */
   public void hardStop() throws JDBCPoolsException;
   
   
   /**
    * Return the state of the pool.
    *
    * @see #POOL_STATE_STOPPED
    * @see #POOL_STATE_STOPPING
    * @see #POOL_STATE_ACTIVE
    *
    * @return the state of the pool.
    */
   public int getState();
   
   
   /**
    * Perform a test of the connection pool.
    * 
    * Obtains a connection from the pool and tests it with the following:
    *    1. A JDBC Driver method that indicates a success for a connection
    *    2. A static SQL statement (Obtained by a table query).
    *
    * @return true if test succeeded, false otherwise
    */
   public boolean test();
   
   
   /**
    * Return an array of statistics of the associated current connections (idle and in use)
    * of the pool. Monitoring tool writers beware: This method can be expensive for pools
    * with a lot of connections and is intended to be used on an administrative thread.
    * @return array of statistics of the associated current connections (idle and in use)
    *   of the pool.
    */
   public IJDBCPooledConnectionStats[] getConnections();
   
   
   /**
    * Return the total number of connections in the pool including both idle and connections in use.
    * @return the total number of connections in the pool.
    */
   public int size();
   
   
   /**
    * Return the number of idle connections as of last run of maintenance thread.
    * @return the number of idle connections as of last run of maintenance thread.
    */
   public int numIdleConnections();
   
   
   /**
    * Return the number of available connections as of last run of maintenance thread.
    * This value should be less than or equal to numIdleConnections().
    *
    * If there are more available connections than idle, it could be possible that 
    * another thread has obtained the idle connection since the last calculation.
    *
    * @return the number of available connections as of last run of maintenance thread.
    */
   public int numAvailableConnections();
   
   
   /**
    * Return the number of outstanding connections as of last run of maintenance thread.
    * @return the number of outstanding connections as of last run of maintenance thread.
    */
   public int numOutstandingConnections();
   
   
   /**
    * Return the number of orphaned connections as of last run of maintenance thread.
    * @return the number of orphaned connections as of last run of maintenance thread.
    */
   public int numOrphanedConnections();
   
   
   /**
    * Return the number of connections served by the pool.
    * This count does not include failed attempts to create connections.
    *
    * @return the number of connections served by the pool.
    */
   public int numConnectionsServed();
      
   
   /**
    * Return the number of errors which occurred when the pool tried to create a fresh connection.
    * @return the number of errors which occurred when the pool tried to create a fresh connection.
    */
   public int numConnectionCreateErrors();
   
   
   /** 
    * Returns the number of connection errors that occurred during usage by pool clients.
    * @return the number of connection errors that occurred during usage by pool clients.
    */
   public int numConnectionUsageErrors();
   
   
   /**
    * Returns the count of clients waiting for connections as of last run of maintenance thread.
    * @return the number of connections client threads blocked waiting for connections.
    */
   public int numBlockedRequestors();
   
   
   /**
    * Returns the number of requests for connections that timed out.
    * 
    * @return the total number of timeouts
    */
   public int numConnectRequestTimeOuts();
   
   
   /**
    * Return the time of most recent exception thrown during usage by pool clients.
    * 
    * @return the time in milliseconds of most recent error
    **/
   public long getTimeOfMostRecentError();
   
   
   /**
    * Return the most recent exception thrown during usage by pool clients.
    *
    * @return the most recent SQL exception.
    **/
   public SQLException getMostRecentError();
   
   
    /** 
     * Saves the pool configuration to an XML configuration file.
     *
     * @param configFileName    The name of the XML file that will be written to.
     **/
    public void saveConfigurationToFile(String configFileName) throws PoolConfigException;
    
    
   /**
    * Return the unique pool name used in managing a pool.
    * @return the unique pool name used in managing a pool.
    */
   public String getName();
    
    
    /**
     * Set the configuration value for the pool name.
     * @param   name    Logical name of the connection pool.
     */
    public void setName(String name) throws PoolConfigException;
    
    
    /**
     * Get the configuration value for this user friendly pool description.
     * @return the configuration value for this user friendly description.
     */
    public String getDescription();
    
    
    /** Set the configuration value for description.
     * 
     * @param   description    A user friendly description of this pool.
     */
    public void setDescription(String description) throws PoolConfigException;
    

    /**
     * Return the configuration value for the JDBC connection URL.
     * @return the configuration value for the JDBC connection URL.
     * @see #setUrl(String)
     */
    public String getUrl();
    
         
   /**
    * Set the configuration value for this pool's JDBC connection URL.
    *
    * @param url  The JDBC connection URL to set.
    */
    public void setUrl(String url) throws PoolConfigException;
   
   
   /**
    * Return the configuration value for the credential used by the pool for connection creation.
    * @return the configuration value for the credential used by the pool for connection creation.
    */
   public String getUserId();
   
   
   /**
    * Set the value for the credential used by the pool for connection creation.
    * @param userId  The user ID to set.
    */
   public void setUserId(String userId) throws PoolConfigException;
   
    
   /**
    * Set the password manager Id for the password that will be retrieved
    * that will be used as the credential used by the pool for connection creation.
    * @param passManId  The password manager id to set.
    */
    public void setPassManId(String passManId) throws PoolConfigException;
    
    
    /**
     * Return the password manager Id that is used as the the password that will be retrieved
     * that will be used as the credential used by the pool for connection creation.
     *
     * @return the password manager Id.
     */
    public String getPassManId();
      
    
   /**
    * Set the configuration value for the credential used by the pool for connection creation.
    *
    * @param password  The password to set.
    */
   public void setPassword(String password) throws PoolConfigException;
   
   
   /**
    * Retrieve the password value for the credential used by the pool for connection creation.
    * @return the password if it is set internally, null if not.
    */
   public String getPassword();
   
   
   /**
    * Return the configuration value for the driver class used by the pool.
    * @return the configuration value for the driver class used by the pool.
    * @see #setDriverClass(String)
    */
   public String getDriverClass();
   
   
   /**
    * Set the configuration value for the driver class used by the pool.
    * @param driverClass  The driver class to set.
    */
   public void setDriverClass(String driverClass) throws PoolConfigException;
   
   
   /**
    * Return the required minimum number of connections that the pool will attempt to maintain.
    * @return the required minimum number of connections that the pool will attempt to maintain.
    * @see #setMinConnections(int)
    */
   public int getMinConnections();
   
   
   /**
    * Set the minimum number of connections that the pool will attempt to maintain.
    * 
    * @param minConnections The minimum number of connections to set.
    * @see #setMaxConnections(int)
    */
   public void setMinConnections(int minConnections) throws PoolConfigException;
   
   
   /**
    * Return the configuration value for the maximum number of connections allowed in the pool.
    * @return the value of the configuration maximum number of connections allowed.
    * @see #setMaxConnections(int)
    */
   public int getMaxConnections();
   
   
   /**
    * Set the maximum number of connections the pool will maintain at all times.
    * @param maxConnections  The maximum number of connections to set.
    * @see #setMinConnections(int)
    */
   public void setMaxConnections(int maxConnections) throws PoolConfigException;
   
   
   /**
    * Return the required configuration value for the number of seconds that a connection must be idle before it can be closed. 
    * @return  the configuration value for the number of seconds that a connection must be idle before it can be closed. 
    * @see #setIdleSeconds(int)
    */
   public int getIdleSeconds();
   
   
   /**
    * Set the required configuration value for the number of seconds that a connection must be idle before it can be closed. 
    * @param  idleSeconds   Value of the number of seconds that a connection must be idle before it can be closed. 
    * @see #getIdleSeconds()
    */
   public void setIdleSeconds(int idleSeconds) throws PoolConfigException;
   
   
   /**
    * Return the required configuration value for the number of attempts
    * to create a connection before the pool manager gives up.
    * @return the configuration value for the number of attempts to create a connection before the pool manager gives up.
    * @see #setCreateAttempts(int)
    */
   public int getCreateAttempts();
   

   /**
    * Return the required configuration value for the number of
    * milliseconds the pool will wait before creating another
    * connection to grow the pool to the minimum size.
    * @return  the configuration value for the number of
    * milliseconds the pool will wait before creating another
    * connection to grow the pool to the minimum size.
    * @see #setRampUpMilliseconds(long)
    */
   public long getRampUpMilliseconds();
   
   
   /**
    * Return the required configuration value for the number of
    * milliseconds the pool will wait after a failed attempt to create
    * to another connection.
    * @return  the configuration value for the number of
    * milliseconds the pool will wait after a failed attempt to create
    * to another connection.
    * @see #setBackOffMilliseconds(long)
    */
   public long getBackOffMilliseconds();
   
   
   /**
    * Set the required configuration value for the number of attempts
    * to create a connection before the pool manager gives up.
    * 
    * @param   createAttempts  The number of connection creation attempts before  
    *          informing the client that no further attempts will be done 
    *          to create a connection.
    * @see #getCreateAttempts()
    */
   public void setCreateAttempts(int createAttempts) throws PoolConfigException;
   
   
   /**
    * Set the required configuration value for the number of
    * milliseconds the pool will wait before creating another
    * connection to grow the pool to the minimum size.
    *
    * A high wait value can make the pool slow to grow whereas a too low value can 
    * result in the JVM becoming immersed in connection creation. 
    *
    * @param rampUpMilliseconds   Number of milliseconds to wait before creating another connection.
    * @see #getRampUpMilliseconds()
    */
   public void setRampUpMilliseconds(long rampUpMilliseconds) throws PoolConfigException;
   
   
   /**
    * Set the required configuration value for the number of
    * milliseconds the pool will wait after a failed attempt to create
    * to another connection.
    *
    * A high wait value can keep client threads blocked. A low value can 
    * consume CPU bandwidth. 
    *
    * @param backOffMilliseconds   Number of milliseconds to wait after a failed attempt to create to another connection.
    * @see #getBackOffMilliseconds()
    */
   public void setBackOffMilliseconds(long backOffMilliseconds) throws PoolConfigException;
   
   
   /**
    * Returns the cache size of prepared statements created by a connection.
    *
    * Note that this will affect all connections (and their statements) throughout the entire pool.
    * 
    * @return  the number of prepared statements cacheable by a connection.
    */
   public int getMaxCachedStatements();
	

   /**
    * Sets the cache size of prepared statements created by a connection.
    *
    * Note that this will affect all connections (and their statements) throughout the entire pool.
    * @param maxStatements       the cache size.
    * @see #getMaxCachedStatements()
    */
   public void setMaxCachedStatements(int maxStatements) throws PoolConfigException;
   
}
