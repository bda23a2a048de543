package com.talrero.sc.database.jdbcpools;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.database.jdbcpools.alias.IJDBCFunctionalAliasAdmin;
import com.talrero.sc.database.jdbcpools.alias.IJDBCFunctionalAliasUser;
import com.talrero.sc.database.jdbcpools.alias.JDBCFunctionalAlias;
import com.talrero.sc.database.jdbcpools.alias.JDBCFunctionalAliasConfig;
import com.talrero.sc.database.jdbcpools.logging.AdminLogger;
import com.talrero.sc.database.jdbcpools.logging.JDBCPoolsLogger;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolAdmin;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPool;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPoolConfig;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPoolConfigurator;

/**
 * The JDBCPoolsAdmin class provides access to the administrative functionality of the JDBC database
 * connection pool API. You should retrieve an instance of this class from the JDBCPoolsFactory class
 * and then use that to manipulate database connection pools.
 */
public final class JDBCPoolsAdmin
{
	/**
	 * Field initializers run in textual order, so this must stay above _adminLogger. Moved below
	 * it, the logger would be built with a null bundle name.
	 */
	private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
	/**
	 * A single class loader is shared by every instance. It is passed to each exception so the
	 * message bundle is resolved through it.
	 */
	private static final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader();
	
	/** Reference to hidden JDBCPools class that does the real work */
	private JDBCPools _jdbcpools = null;
  
	/**
	 * Relies on BUNDLE_NAME having been set by the initializer above.
	 */
	private JDBCPoolsLogger _adminLogger = new AdminLogger(BUNDLE_NAME);
	
	/**
	 * Hidden Constructor for class that can only be obtained through the
	 * getAdminInstance method of JDBCPoolsFactory.
	 */
	private JDBCPoolsAdmin()
	{
		// have user use getAdminInstance method of JDBCPoolsFactory
	}

	/**
	 * Hidden Constructor for class that can only be obtained through the
	 * getAdminInstance method of JDBCPoolsFactory.
	 *
	 * @param jdbcpools - Instance of JDBCPools to obtain local references
	 */
	JDBCPoolsAdmin(JDBCPools jdbcpools)
	{
		// The argument is not checked for null. Every public method except getAvailableDrivers and
		// getConnectUrlFormat dereferences _jdbcpools.
		_jdbcpools = jdbcpools;
	}

	// connection pool admin methods
	/**
	 * Returns a list of the JDBC drivers predefined within sc api.
	 *
	 * @return array of strings representing each driver's class name
	 */
	public String[] getAvailableDrivers()
	{
		// The keys of vendorInfo are driver class names. Passing a typed empty array makes toArray
		// return a String[] sized to the key set, and the order is whatever that key set yields.
		return (String[])JDBCConnectionPoolConfigurator.vendorInfo.keySet().toArray(new String[0]);
	}

	/**
	 * Returns the connection URL template for a specific driver as represented
	 * by the class name
	 *
	 * @param driver - driver's class name
	 * @return connection URL template, or an empty string if the driver is unknown
	 */
	public String getConnectUrlFormat(String driver)
	{
		String url = JDBCConnectionPoolConfigurator.vendorInfo.get(driver);
		// A driver with no entry yields "" rather than null, so callers can test the result's
		// length without a null check.
		if (url != null)
		{
			return url;
		}
		return "";
	}

	/**
	 * Gets the number of currently configured JDBC connection pools in the system
	 *
	 * @return number of configured pools
	 */
	public int getNumPools()
	{
		return _jdbcpools.getNumPools();
	}

	/**
	 * Find a JDBC connection pool in the system through the given name
	 *
	 * @param poolName - name of pool to look for
	 * @return reference to found connection pool
	 * @throws JDBCPoolsException if the name is null or empty, or the lookup fails
	 */
	public IJDBCConnectionPoolAdmin lookupPool(String poolName)
		throws JDBCPoolsException
	{
		// Names are checked before logging or delegating. Every pool-name check in this class uses
		// key 3703 and every alias-name check uses 3704.
		if ((poolName == null) || (poolName.length() < 1))
			throw new JDBCPoolsException(this.BUNDLE_NAME, "3703", CLASS_LOADER);
		
		// Logged before the lookup, so the attempt is recorded even when the lookup throws.
		this._adminLogger.log("3303", JDBCPoolsLogger.DEBUG, poolName);
		return _jdbcpools.lookupPool(poolName);
	}

	/**
	 * Get an array of references to all the database connection pools configured
	 * in the system
	 *
	 * @return array of configured pools
	 */
	public IJDBCConnectionPoolAdmin[] getPools()
	{
		// source.length is read directly, so this relies on getPools returning an array, possibly
		// empty. JDBCPoolsUser.getPools handles null instead.
		JDBCConnectionPool[] source = _jdbcpools.getPools();
		// The result is a new array of the interface type, so callers can store any implementation
		// in it or modify it without touching the array from _jdbcpools.
		IJDBCConnectionPoolAdmin dest[] = new IJDBCConnectionPoolAdmin[source.length];
		for (int i = 0; i < source.length; i++)
		{
			dest[i] = source[i];
		}
		return dest;
	}

	/**
	 * Create a new JDBC connection pool in the system given a config object
	 *
	 * @param config - JDBCConnectionPoolConfig with the supplied configuration
	 * @return reference to the new JDBC connection pool
	 * @throws JDBCPoolsException if the config is null or the connection pool could not be created
	 */
	public IJDBCConnectionPoolAdmin createPool(JDBCConnectionPoolConfig config)
		throws JDBCPoolsException
	{
		// Only null is rejected here. The config's name and other fields are passed on unchecked.
		if (config == null)
			throw new JDBCPoolsException(this.BUNDLE_NAME, "3705", CLASS_LOADER);
		
		// getName() may return null, and it is logged as is.
		this._adminLogger.log("3302", JDBCPoolsLogger.DEBUG, config.getName());
		return _jdbcpools.createPool(config);
	}

	/**
	 * Remove a JDBC connection pool in the system by reference
	 *
	 * @param pool - reference to pool to remove
	 * @return true if the pool get removed successfully
	 * @throws JDBCPoolsException if the pool is null or could not be removed
	 */
	public boolean removePool(IJDBCConnectionPoolAdmin pool)
		throws JDBCPoolsException
	{
		if (pool == null)
			throw new JDBCPoolsException(this.BUNDLE_NAME, "3707", CLASS_LOADER);
		
		// The name is read before removal, while the pool reference is still intact.
		this._adminLogger.log("3304", JDBCPoolsLogger.DEBUG, pool.getName());
		return _jdbcpools.removePool(pool);
	}

	/**
	 * Remove a JDBC connection pool from the system by name
	 *
	 * @param poolName - name of pool to remove
	 * @return true if the pool get removed successfully
	 * @throws JDBCPoolsException if the name is null or empty, or the pool could not be removed
	 */
	public boolean removePool(String poolName)
		throws JDBCPoolsException
	{
		if ((poolName == null) || (poolName.length() < 1))
			throw new JDBCPoolsException(this.BUNDLE_NAME, "3703", CLASS_LOADER);
		
		// Uses the same message key as removal by reference, so both paths log identically.
		this._adminLogger.log("3304", JDBCPoolsLogger.DEBUG, poolName);
		return _jdbcpools.removePool(poolName);
	}

	// functional alias admin methods
	/**
	 * Gets the number of currently configured functional aliases in the system
	 *
	 * @return number of aliases currently configured
	 */
	public int getNumAliases()
	{
		return _jdbcpools.getNumAliases();
	}

	/**
	 * Find a functional alias in the system by name
	 *
	 * @param aliasName - name of alias to look for
	 * @return reference to alias
	 * @throws JDBCPoolsException if the name is null or empty, or the lookup fails
	 */
	public IJDBCFunctionalAliasAdmin lookupAlias(String aliasName)
		throws JDBCPoolsException
	{
		if ((aliasName == null) || (aliasName.length() < 1))
			throw new JDBCPoolsException(this.BUNDLE_NAME, "3704", CLASS_LOADER);
		
		this._adminLogger.log("3307", JDBCPoolsLogger.DEBUG, aliasName);
		return _jdbcpools.lookupAlias(aliasName);
	}

	/**
	 * Get an array of references to all the functional aliases configured in the system
	 *
	 * @return array of configured functional aliases
	 */
	public IJDBCFunctionalAliasAdmin[] getAliases()
	{
		// Same copy as getPools: an empty source gives an empty array, and the source array is
		// never handed out.
		JDBCFunctionalAlias[] source = _jdbcpools.getAliases();
		IJDBCFunctionalAliasAdmin dest[] = new IJDBCFunctionalAliasAdmin[source.length];
		for (int i = 0; i < source.length; i++)
		{
			dest[i] = source[i];
		}
		return dest;
	}

	/**
	 * Create a new functional alias in the system assigning it to a specific connection pool
	 *
	 * @param aliasName - name of the new functional alias
	 * @param aliasDesc - description of the functional alias
	 * @param pool - reference to the connection pool this alias is to depend on
	 * @return reference to the new functional alias
	 * @throws JDBCPoolsException if the name is null or empty, or the alias could not be created
	 */
	public IJDBCFunctionalAliasAdmin createAlias(String aliasName, String aliasDesc, IJDBCConnectionPoolAdmin pool)
		throws JDBCPoolsException
	{
		// Only the alias name is validated. aliasDesc and pool go to _jdbcpools unchecked,
		// including null.
		if ((aliasName == null) || (aliasName.length() < 1))
			throw new JDBCPoolsException(this.BUNDLE_NAME, "3704", CLASS_LOADER);
		
		this._adminLogger.log("3305", JDBCPoolsLogger.DEBUG, aliasName);
		return _jdbcpools.createAlias(aliasName, aliasDesc, pool);
	}
  
	/**
	 * Create a new functional alias in the system assigning it to a specific connection pool
	 * given a config object
	 *
	 * @param config - JDBCFunctionalAliasConfig with the supplied configuration
	 * @param pool - reference to underlying pool
	 * @return reference to the new functional alias
	 * @throws JDBCPoolsException if the config is null or the alias could not be created
	 */
	public IJDBCFunctionalAliasAdmin createAlias(JDBCFunctionalAliasConfig config, IJDBCConnectionPoolAdmin pool)
		throws JDBCPoolsException
	{
		// The pool argument is not checked here; only the config must be non-null.
		if (config == null)
			throw new JDBCPoolsException(this.BUNDLE_NAME, "3706", CLASS_LOADER);
		
		this._adminLogger.log("3305", JDBCPoolsLogger.DEBUG, config.getName());
		return _jdbcpools.createAlias(config, pool);
	}

	/**
	 * Remove a functional alias from the system by reference
	 *
	 * @param alias - reference to functional alias to remove
	 * @return true if alias is successfully removed
	 * @throws JDBCPoolsException if the alias is null or could not be removed
	 */
	public boolean removeAlias(IJDBCFunctionalAliasAdmin alias)
		throws JDBCPoolsException
	{
		// Null is rejected with its own key, 3708, distinct from the blank-name key.
		if (alias == null)
			throw new JDBCPoolsException(this.BUNDLE_NAME, "3708", CLASS_LOADER);
		
		this._adminLogger.log("3306", JDBCPoolsLogger.DEBUG, alias.getName());
		return _jdbcpools.removeAlias(alias);
	}

	/**
	 * Remove a functional alias from the system by name
	 *
	 * @param aliasName - name of alias to remove
	 * @return true if alias is successfully removed
	 * @throws JDBCPoolsException if the name is null or empty, or the alias could not be removed
	 */
	public boolean removeAlias(String aliasName)
		throws JDBCPoolsException
	{
		if ((aliasName == null) || (aliasName.length() < 1))
			throw new JDBCPoolsException(this.BUNDLE_NAME, "3704", CLASS_LOADER);
		
		this._adminLogger.log("3306", JDBCPoolsLogger.DEBUG, aliasName);
		return _jdbcpools.removeAlias(aliasName);
	}

	/**
	 * Get the connection pool currently associated with a functional alias
	 *
	 * @param aliasName - name of alias to check the connection pool of
	 * @return name of assigned connection pool
	 * @throws PoolUserException if the name is null or empty, or the lookup fails
	 */
	public String getPoolAffinity(String aliasName)
		throws PoolUserException
	{
		// PoolUserException extends JDBCPoolsException, so callers catching the latter also catch
		// this. The affinity methods do not log.
		if ((aliasName == null) || (aliasName.length() < 1))
			throw new PoolUserException(this.BUNDLE_NAME, "3704", CLASS_LOADER);
		
		return _jdbcpools.getPoolAffinity(aliasName);
	}

	/**
	 * Get the functional aliases associated with a connection pool
	 *
	 * @param poolName - name of connection pool to check aliases for
	 * @return array of functional alias names associated with that connection pool
	 * @throws PoolUserException if the name is null or empty, or the lookup fails
	 */
	public String[] getAliasAffinity(String poolName)
		throws PoolUserException
	{
		if ((poolName == null) || (poolName.length() < 1))
			throw new PoolUserException(this.BUNDLE_NAME, "3703", CLASS_LOADER);
		
		return _jdbcpools.getAliasAffinity(poolName);
	}
	
	/**
	 * Builds a new template configuration and connection pool as well as a config and
	 * functional alias to use it from given parameters.
	 *
	 * @param aliasName - String representing the name of a <code>JDBCFunctionalAlias</code>
	 *                    to create based on the config. parameters passed in.
	 * @param poolName - String representing the name of a <code>JDBCConnectionPool</code>
	 *                   to create based on config. parameters.
	 * @param url - String representing template url for connection pool to use
	 * @param user - String representing user id to use when creating connections in
	 *               the connection pool. Note: The user's password is the pw param.
	 * @param pw - String representing the password string to use when creating a connection
	 *             using the connection pool.
	 * @param driver - String representing the driver class to use by the connection pool
	 *                 to make connections.
	 * @param aliasCfgFile - String representing an optional file path to save the new functional
	 *                       alias's configuration (cfg) file at. Note: To use the current
	 *                       directory simply pass in a String with the desired filename.
	 * @param poolCfgFile - String representing an optional file path to save the new connection
	 *                      pool's configuration (cfg) file at. Note: To use the current
	 *                      directory simply pass in a String with the desired filename.
	 * @return reference to an IJDBCFunctionalAliasUser representing the new alias created.
	 * @throws JDBCPoolsException if an error occured during configuration or activation of new aliasName.
	 */
	public IJDBCFunctionalAliasUser quickConfigAndStart(String aliasName, String poolName, String url, String user, String pw, 
                                                                                                                    String driver,
	                                                                                                                  String aliasCfgFile,
	                                                                                                                  String poolCfgFile)
	  throws JDBCPoolsException
  {
    // Used as the description of both the new pool and the new alias.
    final String DEF_DESC = "Created by JDBCPoolAdmin.quickAliasConfigAndStart";
    IJDBCFunctionalAliasUser newAlias = null;
	  IJDBCConnectionPoolAdmin p = null;
    IJDBCFunctionalAliasAdmin a = null;
	  JDBCFunctionalAliasConfig aCfg = null;
	  JDBCConnectionPoolConfig pCfg = null;
    
    // Arguments are not validated here, and the public createPool/createAlias are bypassed, so
    // their null checks and debug logging do not run.
    pCfg = new JDBCConnectionPoolConfig();
    pCfg.setName(poolName);
    pCfg.setDescription(DEF_DESC);
    pCfg.setUrl(url);
    pCfg.setUserId(user);
    pCfg.setPassword(pw);
    pCfg.setDriverClass(driver);
    // The pool must exist before the alias, because the alias is bound to it.
    p = _jdbcpools.createPool(pCfg);
    
    boolean started = false;
    try
    {
    aCfg = new JDBCFunctionalAliasConfig();
    aCfg.setName(aliasName);
    aCfg.setDescription(DEF_DESC);
    // If this, either save below or the start throws, the alias and pool created here are removed.
    a = _jdbcpools.createAlias(aCfg, p);
    
    // A null path skips saving. Any other value, including a bare file name, is passed through as
    // given.
    if (aliasCfgFile != null)
    {
      a.saveConfigurationToFile(aliasCfgFile);
    }
    
    if (poolCfgFile != null)
    {
      p.saveConfigurationToFile(poolCfgFile);
    }
    
    // The pool is started only after both configurations have been written.
    p.start();
    started = true;
    }
    finally
    {
      if (!started)
      {
        try { if (a != null) _jdbcpools.removeAlias(a); } catch (Exception ignored) { }
        try { _jdbcpools.removePool(p); } catch (Exception ignored) { }
      }
    }
    
    // Throws ClassCastException if the alias object does not also implement the user interface.
    newAlias = (IJDBCFunctionalAliasUser) a;
    return newAlias;
  }
}
