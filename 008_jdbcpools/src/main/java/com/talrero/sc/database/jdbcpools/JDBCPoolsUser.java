package com.talrero.sc.database.jdbcpools;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.database.jdbcpools.alias.IJDBCFunctionalAliasUser;
import com.talrero.sc.database.jdbcpools.alias.JDBCFunctionalAlias;
import com.talrero.sc.database.jdbcpools.logging.JDBCPoolsLogger;
import com.talrero.sc.database.jdbcpools.logging.UserLogger;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolUser;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPool;

/**
 * The JDBCPoolsUser class provides access to the user functionality
 * to JDBC database connection pools. You should retrieve an instance of this
 * class from the JDBCPoolsFactory class and then use that to obtain data 
 * base connections from the pool.
 */
public final class JDBCPoolsUser
{
  /**
   * Must stay above _userLogger, because field initializers run in textual order and the logger
   * reads this value.
   */
  private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
  /**
   * Unlike in JDBCPoolsAdmin, the loader is held per instance rather than statically.
   */
  private final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader();
  
  /** Reference to hidden JDBCPools class that does the real work */
  private JDBCPools _jdbcpools = null;
  private JDBCPoolsLogger _userLogger = new UserLogger(BUNDLE_NAME);  
	
  /**
   * Hidden Constructor for class that can only be obtained through the
   * getUserInstance method of JDBCPoolsFactory.
   */	  
  private JDBCPoolsUser()
  {
  	// have user use getUserInstance method of JDBCPoolsFactory
  }

  /**
   * Hidden Constructor for class that can only be obtained through the
   * getUserInstance method of JDBCPoolsFactory.
   *
   * @param jdbcpools - Instance of JDBCPools to obtain local references
   */
  JDBCPoolsUser(JDBCPools jdbcpools)
  {
  	// Not checked for null. Every public method dereferences _jdbcpools.
  	_jdbcpools = jdbcpools;
  }

  /**
   * Find and get a reference to a database connection pool in the 
   * JDBCPoolsManager by its name.
   *
   * @param poolName Name of pool to find
   * @return reference to connection pool with given name
   * @throws PoolUserException if the name is null or empty, or the lookup fails
   */
  public IJDBCConnectionPoolUser lookupPool(String poolName)
    throws PoolUserException
  {
    // Uses the same key, 3703, as the admin checks but throws PoolUserException, which callers may
    // catch as JDBCPoolsException.
    if ((poolName == null) || (poolName.length() < 1))
      throw new PoolUserException(this.BUNDLE_NAME, "3703", CLASS_LOADER);
      
    // User lookups log at TRACE, whereas the admin class logs its operations at DEBUG.
    this._userLogger.log("3101", JDBCPoolsLogger.TRACE, poolName);
    return _jdbcpools.lookupPool(poolName);
  }

  /**
   * Obtains an array of users for all the JDBC connection pool contained in the
   * connection pool manager
   *
   * @return array of connection pool users or null if the manager returned none
   */
  public IJDBCConnectionPoolUser[] getPools()
  {
    // Stays null when the manager returns null, so callers must handle null as well as an empty
    // array.
    IJDBCConnectionPoolUser[] result = null;
    JDBCConnectionPool[] cps = _jdbcpools.getPools();
    
    if (cps != null)
    {
      result = new IJDBCConnectionPoolUser[cps.length];
      // Copies into a new array of the user interface type, so the source array is never exposed.
      for (int i = 0; i < result.length; i++) 
      {
        result[i] = cps[i];
      }
    }
    
    return result;
  }

  /**
   * Gets the number of connection pools in the connection pool manager
   *
   * @return number of pools in manager
   */
  public int getNumPools()
  {
    return _jdbcpools.getNumPools();
  }

  /**
   * Finds and get a reference to a functional alias marked in the
   *	JDBCPoolsManager by its alias name.
   *
   * @param aliasName Name of functional alias to find
   * @return reference to user of functional alias with given name
   * @throws PoolUserException if the name is null or empty, or the lookup fails
   */
  public IJDBCFunctionalAliasUser lookupAlias(String aliasName)
    throws PoolUserException
  {
    if ((aliasName == null) || (aliasName.length() < 1))
      throw new PoolUserException(this.BUNDLE_NAME, "3704", CLASS_LOADER);
      
    // Alias lookups use key 3100 and pool lookups 3101.
    this._userLogger.log("3100", JDBCPoolsLogger.TRACE, aliasName);
    return _jdbcpools.lookupAlias(aliasName);
  }

  /**
   * Obtains an array of user references to the functional aliases defined
   * in the JDBCPoolsManager
   *
   * @return array of functional aliases persisted in the manager, or null if the manager returned none
   */
  public IJDBCFunctionalAliasUser[] getAliases()
  {
    // Null is returned when the manager returns null. An empty source gives an empty array.
    IJDBCFunctionalAliasUser[] result = null;
    JDBCFunctionalAlias[] fas = _jdbcpools.getAliases();
    
    if (fas != null)
    {
      result = new IJDBCFunctionalAliasUser[fas.length];
      for (int i = 0; i < result.length; i++) 
      {
        result[i] = fas[i];
      }
    }

    return result; 
  }

  /**
   * Gets the number of functional aliases defined in the JDBCPoolsManager
   *
   * @return number of functional aliases persisted in the manager
   */
  public int getNumAliases()
  {
    return _jdbcpools.getNumAliases();
  }

}
