package com.talrero.sc.database.jdbcpools.alias;

import com.talrero.sc.database.jdbcpools.PoolUserException;
import com.talrero.sc.database.jdbcpools.connection.IJDBCPooledConnection;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolUser;

import java.sql.SQLException;

/**
 * Public calls to the functional alias.
 *
 */

public interface IJDBCFunctionalAliasUser {
   /**
    * Obtain the name of the alias.
    *
    * @return the name of the alias
    */
    String getName();

   /**
    * Obtain the user-provided description for the alias.
    * @return user-provided description of the alias.
    */
   String getDescription();

   /**
    * Obtain the version of this alias as provided by the user.
    * @return version of this alias as provided by the user.
    */
   String getVersion();

   /**
    * Obtain the name of the pool bound to this alias.
    *
    * @return the name of the pool bound to this alias.
    */
   String getPoolName();

   /**
    * Obtain the auto-commit flag for this alias.
    * @return the value for the "autocommit" flag
    */
   boolean getAutocommit();

   /**
    * Obtain the default transaction isolation level for this alias.
    * @return the configured transaction isolation level
    */
   JDBCFunctionalAliasConfig.TxnIsolationLevel getTxnIsolationLevel();

   /**
    * Obtain the readonly status for connections obtained through this alias.
    * @return {@code true} if connections must be read-only
    */
   boolean getReadonly();

   /**
    * Obtain the default catalog assigned to this alias.
    * @return the default catalog
    */
   String getCatalog();

   /**
    * Obtain the pool used by this alias.
    *
    * @return the pool used by this alias
    */
   IJDBCConnectionPoolUser getPoohl();

   /**
    * Retrieve a pooled JDBC connection from this alias for use.
    * @param clientId string uniquely identifying the component that requested
    *                 the connection (used for debugging purposes).
    * @return the requested pooled connection object.
    * @throws AliasConfigException When it is impossible to gain access to
    *                              the connection for some reason.
    * @throws PoolUserException    When the pool-specific error occurs
    *
    * @see #releaseConnection(IJDBCPooledConnection)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException, boolean)
    */
   IJDBCPooledConnection getConnection(
      String clientId)
   throws AliasConfigException, PoolUserException;

   /**
    * Retrieve a pooled JDBC connection from this alias for use.
    * @param clientId string uniquely identifying the component that requested
    *                 the connection (used for debugging purposes).
    * @param waitForConnectionSec the number of seconds to wait for a
    *                             connection.
    * @return the requested pooled connection object.
    * @throws AliasConfigException When it is impossible to gain access to
    *                              the connection for some reason.
    * @throws PoolUserException    When the pool-specific error occurs
    *
    * @see #releaseConnection(IJDBCPooledConnection)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException, boolean)
    */
   IJDBCPooledConnection getConnection(
      String clientId,
      int waitForConnectionSec)
   throws AliasConfigException, PoolUserException;

   /**
    * Return the specified pooled connection to the pool for this alias
    * when the pooled connection is no longer needed.
    *
    * @param conn the connection to return to the pool.
    * @throws AliasConfigException when the configuration of the alias
    *                              is incorrect
    * @throws PoolUserException    when the pool realizes a problem
    *
    * @see #getConnection(String)
    * @see #getConnection(String,int)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException, boolean)
    */
   void releaseConnection(
      IJDBCPooledConnection conn
   )
   throws AliasConfigException, PoolUserException;

   /**
    * Return the specified pooled connection to the pool for this alias
    * when the pooled connection is no longer needed and an error occurred
    * while using it.
    *
    * @param conn    the connection to return to the pool.
    * @param badness optional exception that can be used to make an assesment
    *                of pool usage.
    * @throws AliasConfigException when the configuration of the alias
    *                              is incorrect
    * @throws PoolUserException    when the pool realizes a problem
    *
    * @see #getConnection(String)
    * @see #getConnection(String,int)
    * @see #releaseConnection(IJDBCPooledConnection)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException, boolean)
    */
   void releaseConnection(
      IJDBCPooledConnection conn,
      SQLException badness
   )
   throws AliasConfigException, PoolUserException;

   /**
    * Return the specified pooled connection to the pool for this alias
    * when the pooled connection is no longer needed and an error occurred
    * while using it.
    *
    * @param conn    the connection to return to the pool.
    * @param flush   request the flushing the connection content.
    * @param badness optional exception that can be used to make an assesment
    *                of pool usage.
    * @throws AliasConfigException when the configuration of the alias
    *                              is incorrect
    * @throws PoolUserException    when the pool realizes a problem
    *
    * @see #getConnection(String)
    * @see #getConnection(String,int)
    * @see #releaseConnection(IJDBCPooledConnection)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException)
    */
   void releaseConnection(
      IJDBCPooledConnection conn,
      SQLException          badness,
      boolean               flush
   )
   throws AliasConfigException, PoolUserException;
}
