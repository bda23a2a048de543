package com.talrero.sc.database.jdbcpools.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC Connection from a pool of JDBC connections.
 *
 *
 */
public interface IJDBCPooledConnection extends Connection
{

   //
   // --- Constants ----------------------------------------------------------------
   //

   //
   // --- Public Methods -----------------------------------------------------------
   //

   /**
    * Add a statement to the statement cache.
    *
    * @param key         The (non-null) unique key to identify the statement in the cache
    * @param oStatement  The statement to cache
    *
    * @return the newly cached statement
    * @throws CacheNotConfiguredException if statement cache is not configured
    */
   public Statement cacheStatement(String key, Statement oStatement) throws CacheNotConfiguredException;


   /**
    * Remove the statement associated with the given key from the statement cache.
    *
    * @param key         The (non-null) unique key to identify the statement in the cache
    * @return the uncached statement or null if the key does not exist in the cache
    * @throws CacheNotConfiguredException if statement cache is not configured
    */
   public Statement uncacheStatement(String key) throws CacheNotConfiguredException;


   /**
    * Return the statement associated with the key from the statement cache.
    *
    * @param key         The (non-null) unique key to identify the statement in the cache
    * @return the cached statement or null if the key does not exist in the cache
    * @throws CacheNotConfiguredException if statement cache is not configured
    */
   public Statement getStatement(String key) throws CacheNotConfiguredException;


   /**
    * Return true if the underlying database is SQL Server
    * 
    * @return true if the underlying database is SQL Server
    * @throws SQLException
    */
   public boolean dbIsSqlServer() throws SQLException;
   
   
   /**
    * Return true if the underlying database is Oracle
    * 
    * @return true if the underlying database is Oracle
    * @throws SQLException
    */
   public boolean dbIsOracle() throws SQLException;
   
}
