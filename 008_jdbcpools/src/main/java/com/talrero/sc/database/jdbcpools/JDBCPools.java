package com.talrero.sc.database.jdbcpools;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.database.jdbcpools.alias.IJDBCFunctionalAliasAdmin;
import com.talrero.sc.database.jdbcpools.alias.JDBCFunctionalAlias;
import com.talrero.sc.database.jdbcpools.alias.JDBCFunctionalAliasConfig;
import com.talrero.sc.database.jdbcpools.logging.AdminLogger;
import com.talrero.sc.database.jdbcpools.logging.EvictionLogger;
import com.talrero.sc.database.jdbcpools.logging.JDBCPoolsLogger;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolAdmin;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPool;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPoolConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.Context;

/**
 * This class is the top-level container for the Functional Aliases and
 * Connection Pools available in the server. It also provides entry points for
 * the Functional Alias and Connection Pool User and Administrator interfaces
 * that other webMethods services or servlets would use to interact with the
 * servlet. These interfaces provide methods to make connections, interrogate
 * the Connections and Pools in the system, and to modify the configuration of
 * Connection Pools and Functional Aliases.
 * <p>
 * JDBCPools is a Singleton class that must be initialized prior to use by one
 * and only one thread. A thread that will use JDBCPools is required to call
 * initialize() or getPoolsUser/getPoolsAdmin. Once JDBCPools is initialized
 * properly, each thread can use a separate instance of either
 * <code>JDBCPoolsAdmin</code> or <code>JDBCPoolsUser</code>, depending on
 * what actions the thread wants to perform.
 * 
 */
public final class JDBCPools
{
    // The bundle name of this class
    private final String BUNDLE_NAME = getBundleName (this);

    // The class loader of this class
    private static final ClassLoader CLASS_LOADER = 
    	ResourceHelper.getClassLoader();
    
    /**
     * A <code>Thread</code> to periodically check all Pools for expired
     * Connections.
     */
    private ExpiredConnectionReaper _connReaper = null;
    
    /**
     * Thread.sleep takes milliseconds, so the reaper wakes about every 7.5 seconds. The interval
     * stays fixed for the life of the reaper.
     */
    private static final long _REAPER_THREAD_INTERVAL =  7500;
        
    /** Character used to separate path and file names */
    public static final String _FS = "/";
    
    /** Common root of the pool and alias configuration files */
    public static final String _JDBC_DIR = "JDBC";
    
    /** Subdirectory of the root for the pool config files */
    public static final String _POOL_SUBDIR = "pools";

    /** Subdirectory of the root for the alias config files */
    public static final String _ALIAS_SUBDIR = "components";

    /** A list of all the pools in the system */
    protected Vector<IJDBCConnectionPoolAdmin> _pools = 
    	new Vector<IJDBCConnectionPoolAdmin> ();

    /** Absolute path to the subdirectory containing the pool config files */
    public static final String _POOL_DIR = _JDBC_DIR + _FS + _POOL_SUBDIR;

    /** A list of all the aliases in the system */
    private Vector<IJDBCFunctionalAliasAdmin> _aliases = 
    	new Vector<IJDBCFunctionalAliasAdmin> ();
    
    /** Absolute path to the subdirectory containing the alias config files */
    public static final String _ALIAS_DIR = _JDBC_DIR + _FS + _ALIAS_SUBDIR;

   /**
    * A reference to the only <code>JDBCPoolsAdmin</code> instance that will
    * exist. Using a null reference also tells us that the JDBCPools object
    * has not yet been initialized.
    */
    private static JDBCPoolsAdmin _theOnlyPoolAdmin = null;

   /**
    * A reference to the only <code>JDBCPoolsUser</code> instance that will
    * exist. Using a null reference also tells us that the JDBCPools object
    * has not yet been initialized.
    */
    private static JDBCPoolsUser  _theOnlyPoolUser  = null;

    /**
     * A JNDI context used to bind all JNDI-enabled aliases.
     */
    private Context _jndiContext = null;
    
    /**
     * The only logger instance used for logging Admin messages: init/shutdown,
     * adding/removing pool/alias, etc.
     */
    protected static JDBCPoolsLogger  _adminLogger = 
    	new AdminLogger (getBundleName (JDBCPools.class));

    /**
     * The only logger instance used for logging Expired Connection eviction
     * related messages.
     */
    protected static JDBCPoolsLogger  _evictLogger = 
    	new EvictionLogger (getBundleName (JDBCPools.class));

    /**
     * Private, so a JDBCPools can only be created inside this class. The initialize methods use
     * the Context constructor.
     */
    private JDBCPools ()
    {
    }

    /**
     * This constructor is used only by the initialize() methods. It will load
     * up the initial set of <code>JDBCConnectionPool</code> and
     * <code>JDBCFunctionalAlias</code> objects and start the reaper thread.
     * If the context is null, aliases are not bound to JNDI.
     */
    private JDBCPools(final Context context)
	    throws JDBCPoolsException
    {
    	// Order matters here. The context must be set before loadAliases, which binds each loaded
    	// alias only when the context is non-null. Pools load before aliases because each alias
    	// finds its pool by name through lookupPool. The reaper starts only after both loads
    	// succeed; if either load throws, no thread is started and the exception reaches
    	// initialize.
    	_jndiContext = context;
    	loadPools();
    	loadAliases();
    	initConnectionReaper();
    }

    /**
     * A static method to initialize the JDBCPools object and obtain a
     * JDBCPoolsAdmin object. This method can be called multiple times, but
     * only the first invocation will perform the initialization.
     * <p>
     * Once JDBCPools is initialized, the returned instance of
     * <code>JDBCPoolsAdmin</code>, or an instance returned by a later call
     * to <code>getPoolsAdmin()</code>, can be used to manage all JDBC Pool
     * and JDBC-Functional-Alias configuration information.
     * 
     * @param configDir
     *            Not used; the configuration is read through the
     *            ConfigurationAgent.
     * @return A JDBCPoolsAdmin instance that can be used for configuration
     *         operations.
     */
    public static JDBCPoolsAdmin initialize (String configDir)
        throws JDBCPoolsException
    {
        // Only the first successful call builds anything; later calls return the existing admin
        // and ignore their argument. If the constructor throws, both fields stay null and the next
        // call tries again. Admin and user wrap the same JDBCPools instance.
        if (_theOnlyPoolAdmin == null) {
            final JDBCPools ourself = new JDBCPools (null);
            _theOnlyPoolAdmin = new JDBCPoolsAdmin (ourself);
            _theOnlyPoolUser  = new JDBCPoolsUser (ourself);
        }

        return _theOnlyPoolAdmin;
    }

    /**
     * A static method to initialize the JDBCPools object and obtain a
     * JDBCPoolsAdmin object. This method can be called multiple times, but
     * only the first invocation will perform the initialization. Subsequent
     * calls to <code>initialize()</code> or <code>getPoolsAdmin()</code>
     * will return the one and only instance of <code>JDBCPoolsAdmin</code>.
     * <p>
     * Once JDBCPools is initialized, the returned instance of
     * <code>JDBCPoolsAdmin</code>, or an instance returned by a later call
     * to <code>getPoolsAdmin()</code>, can be used to manage all JDBC Pool
     * and JDBC-Functional-Alias configuration information.
     * 
     * @return A JDBCPoolsAdmin instance.
     */
    public static JDBCPoolsAdmin initialize ()
        throws JDBCPoolsException
    {
        // Passes a null context, so aliases are not bound to JNDI. A later initialize(Context)
        // cannot add binding, because the instance already exists by then.
        if (_theOnlyPoolAdmin == null) {
            final JDBCPools ourself = new JDBCPools(null);
            _theOnlyPoolAdmin = new JDBCPoolsAdmin (ourself);
            _theOnlyPoolUser  = new JDBCPoolsUser (ourself);
        }

        return _theOnlyPoolAdmin;
    }
    
    /**
     * A static method to initialize the JDBCPools object and obtain a
     * JDBCPoolsAdmin object. This method can be called multiple times, but
     * only the first invocation will perform the initialization.
     * <p>
     * The parameter <code>context</code> provides an initial JNDI
     * <code>Context</code> reference that will be used to bind all
     * JNDI-enabled aliases to an entry in the directory tree.
     * <p>
     * Once JDBCPools is initialized, the returned instance of
     * <code>JDBCPoolsAdmin</code>, or an instance returned by a later call
     * to <code>getPoolsAdmin()</code>, can be used to manage all JDBC Pool
     * and JDBC-Functional-Alias configuration information.
     * 
     * @param context
     *            The JNDI context that will be used for binding other
     *            JNDI-enabled objects to the directory hierarchy.
     * @return A JDBCPoolsAdmin instance that can be used for configuration
     *         operations.
     */
    public static JDBCPoolsAdmin initialize (Context context)
        throws JDBCPoolsException
    {
        // The context takes effect only if this is the first successful initialization.
        if (_theOnlyPoolAdmin == null) {
            final JDBCPools ourself = new JDBCPools (context);
            _theOnlyPoolAdmin = new JDBCPoolsAdmin (ourself);
            _theOnlyPoolUser  = new JDBCPoolsUser (ourself);
        }

        return _theOnlyPoolAdmin;
    }

    /**
     * Returns the only <code>JDBCPoolsAdmin</code> instance that was created
     * by a call to <code>initialize()</code>, assuming that JDBCPools was 
     * properly initialized. A <code>PoolNotInitializedException</code> is 
     * thrown if an attempt is made to get a <code>JDBCPoolsAdmin</code> 
     * instance without a prior call to <code>initialize()</code>.
	 * 
     * @return A PoolAdministrator instance that can be used to modify pool
     *         and alias configuration information.
     */
    public static JDBCPoolsAdmin getPoolsAdmin ()
        throws PoolNotInitializedException 
    {    
    	// The message key is looked up in PoolNotInitializedException's own bundle rather than
    	// this class's.
    	if (_theOnlyPoolAdmin == null) {
            throw new PoolNotInitializedException 
                (getBundleName (PoolNotInitializedException.class),
                 "3400", CLASS_LOADER);
        }
        
        return _theOnlyPoolAdmin;
    }

    /**
     * Returns the only <code>JDBCPoolsUser</code> instance that was created
     * by a call to <code>initialize()</code>, assuming that JDBCPools was 
     * properly initialized. A <code>PoolNotInitializedException</code> is 
     * thrown if an attempt is made to get a <code>JDBCPoolsUser</code> 
     * instance without a prior call to <code>initialize()</code>.
	 * 
	 * @return A <code>JDBCPoolsUser</code> instance.	 	 
     */
    public static JDBCPoolsUser getPoolsUser ()
        throws PoolNotInitializedException 
    {
    	// Checks its own field, which initialize sets right after the admin field.
    	if (_theOnlyPoolUser == null) {
            throw new PoolNotInitializedException 
                (getBundleName (PoolNotInitializedException.class),
                 "3400", CLASS_LOADER);
        }
        
        return _theOnlyPoolUser;
    }
    
    /**
     * Returns the number of pools currently available in the system.
     * 
     * @return The number of pools that are defined at this time.
     */
    int getNumPools()
    {
        return _pools.size ();
    }
    
    /**
     * Returns a <b>JDBCConnectionPool</b> object contained within this
     * <b>JDBCPools</b> object.
     * 
     * @param poolName
     *            The name of the desired <code>JDBCConnectionPool</code>
     *            object.
     * @return A reference to a <code>JDBConnectionPool</code> object if one
     *         exists, else a null reference.
     */
    JDBCConnectionPool lookupPool (final String poolName)
    {
        JDBCConnectionPool pool = null;
    	
    	// Vector's own methods lock this same monitor, so holding it keeps adds and removes out
    	// while the list is walked. The reaper holds it for a whole pruning pass, so a lookup
    	// waits until that pass ends. A null poolName throws NullPointerException at equals once
    	// any pool exists. Returns null when no name matches.
    	synchronized (_pools) {
            
            Enumeration e = _pools.elements();
            
            while (e.hasMoreElements()) {
                // Every element must be a JDBCConnectionPool for this cast; createPool and
                // loadPools add only that class.
                final JDBCConnectionPool p = (JDBCConnectionPool)e.nextElement();
            
                if (poolName.equals(p.getName())) {
                    pool = p;
                    break;
                }
            }
        }
        return pool;
    }

    /**
     * Returns an array of <b>JDBCConnectionPool</b> objects within this <b>JDBCPools</b> object.
     * 
     * @return An array of <code>JDBCConnectionPool</code> objects.
     */
    JDBCConnectionPool[] getPools ()
    {
        // The zero-length argument makes toArray allocate a new array. The result is a snapshot
        // that later adds and removes do not change.
        return (JDBCConnectionPool[])_pools.toArray(new JDBCConnectionPool[0]);
    }

    /**
     * Adds a JDBCConnectionPool object to the list of pools used by this
     * JDBCPools object.
     * 
     * @param config
     *            A configuration object that contains all the information
     *            necessary to construct a new JDBCConnectionPool object.
     * @return A reference to a newly instantiated JDBCConnectionPool object,
     *         if the name is unique within this JDBCPools object.
     * @throws DuplicatePoolException
     *             Thrown if a JDBCConnectionPool with the same name is
     *             already in the list.
     */
    IJDBCConnectionPoolAdmin createPool (final JDBCConnectionPoolConfig config)
        throws JDBCPoolsException
    {
        // The pool is built before the name check. A constructor failure therefore leaves the list
        // unchanged, and a duplicate is still built and then discarded.
        final IJDBCConnectionPoolAdmin pool = new JDBCConnectionPool (config);

        // Names compare with String.equals, so pools named "Pool" and "pool" can both exist.
        if (noDuplicateFound ((JDBCConnectionPool)pool) == true) {
            _pools.add (pool);
        } else {
            throw new DuplicatePoolException (BUNDLE_NAME, "3500", 
                                              pool.getName (), CLASS_LOADER); 
        }
        
        return pool;
    }

    /**
     * Removes a <b>JDBCConnectionPool</b> object contained within this
     * <b>JDBCPools</b> object.
     * 
     * @param pool
     *            A <b>JDBCConnectionPool</b> object to be removed.
     * @return <code>true</code> if the pool was found in the list and
     *         removed, <code>false</code> if not found.
     */
    boolean removePool (final IJDBCConnectionPoolAdmin pool)
    	throws JDBCPoolsException
    {
        boolean success = false;
        
        // A null pool returns false without throwing. This is how removePool(String) reports an
        // unknown name.
        if (pool != null) {
            
            // Only a pool whose getState() returns 0 can be removed. Any other value throws under
            // key "3709" before the alias check runs.
            if (pool.getState () != 0) {
                throw new JDBCPoolsException (BUNDLE_NAME, "3709", 
                                        		pool.getName (), CLASS_LOADER); 
            }
            
            // A pool still referenced by any alias cannot be removed; those aliases must be
            // removed first.
            if (poolIsReferenced (pool)) {
                throw new JDBCPoolsException (BUNDLE_NAME, "3711", 
                        pool.getName (), CLASS_LOADER); 
            }
        
            success = _pools.remove (pool);
        }
        return success;
    }

    /**
     * Removes a <b>JDBCConnectionPool</b> object contained within this
     * <b>JDBCPools</b> object.
     * 
     * @param poolName
     *            The name of the pool to be removed.
     * @return <code>true</code> if the pool was found in the list and
     *         removed, <code>false</code> if not found.
     * @throws JDBCPoolsException
     */
    boolean removePool (final String poolName)
    	throws JDBCPoolsException 
    {
        final JDBCConnectionPool pool = lookupPool (poolName);

        return removePool (pool);
    }

    /**
     * Returns the number of aliases currently available in the system
     * 
     * @return The number of aliases that are defined at this time.
     */
    public int getNumAliases()
    {
        return _aliases.size ();
    }
    
    /**
     * Adds a JDBCFunctionalAlias object to the list of aliases used by this
     * JDBCPools object
     * 
     * @param name
     *            The JNDI path for this alias. This name cannot already exist
     *            within this JDBCPools object (it is a primary key)
     * @param desc
     *            A description of the Functional Alias
     * @param pool
     *            A JDBC Connection Pool object
     * @return A reference to a newly instantiated <code>JDBCFunctionalAlias</code>
     * object, if the name is unique within this <code>JDBCPools</code> object.
     * @exception DuplicateAliasException
     *                Thrown if a JDBCFunctionalAlias with the same name is
     *                already in the list.
     */
    IJDBCFunctionalAliasAdmin createAlias (final String name,
    		                                 final String desc,
    		                                 final IJDBCConnectionPoolAdmin pool)
        throws JDBCPoolsException
    {
        // Only name and description are set here. Every other field keeps its
        // JDBCFunctionalAliasConfig default.
        final JDBCFunctionalAliasConfig config = new JDBCFunctionalAliasConfig ();
        config.setName (name);
        config.setDescription (desc);
        
        final JDBCFunctionalAlias alias = new JDBCFunctionalAlias (config, pool);
        
        if (noDuplicateFound (alias) == true) {
            // The alias joins the list before binding. If bindToJNDI throws, the alias stays
            // listed and the exception reaches the caller.
            _aliases.add (alias);

            // if alias is bound to a JNDI context, this will add it there
            if (_jndiContext != null) {
                alias.bindToJNDI (_jndiContext);
            }
        } else {
            throw new DuplicateAliasException (BUNDLE_NAME, "3600", 
                                               name, CLASS_LOADER); 
        }

        return alias;
    }

    /**
     * Adds a <b>JDBCFunctionalAlias</b> object to the list of aliases used by this <b>JDBCPools</b> object
     * 
     * @param config
     *            A configuration object that contains all the information
     *            necessary to construct a new <b>JDBCFunctionalAlias</b>
     *            object
     * @param pool
     *            A JDBC Connection Pool object. If this value is null, a
     *            subsequent call to setPool() must be made before this alias
     *            can be used.
     * @return A reference to a newly instantiated <b>JDBCFunctionalAlias</b>
     *         object, if the name is unique within this <b>JDBCPools</b>
     *         object
     * @exception DuplicateAliasException
     *                Thrown if a <code>JDBCFunctionalAlias</code> with the
     *                same name is already in the list.
     */
    IJDBCFunctionalAliasAdmin createAlias (final JDBCFunctionalAliasConfig config,
                                                final IJDBCConnectionPoolAdmin pool)
        throws JDBCPoolsException
    {
        // Unlike loadAliases, this accepts a null pool. The alias is then listed and bound without
        // a pool.
        final JDBCFunctionalAlias alias = new JDBCFunctionalAlias (config, pool);
        
        if (noDuplicateFound (alias) == true) {
            _aliases.add (alias);
            
           // if alias is bound to a JNDI context, this will add it there
            if (_jndiContext != null) {
                alias.bindToJNDI(_jndiContext);
            }
        } else {
            throw new DuplicateAliasException (BUNDLE_NAME, "3600", 
                    						   config.getName(), CLASS_LOADER); 
        }

        return alias;
    }

    /**
     * Returns an array of <b>JDBCFunctionalAlias</b> objects contained within
     * this <b>JDBCPools</b> object.
     * 
     * @return An array of <code>JDBCFunctionalAlias</code> objects.
     */
    JDBCFunctionalAlias[] getAliases()
    {
        return (JDBCFunctionalAlias[])_aliases.toArray(new JDBCFunctionalAlias[0]);
    }
    
    /**
     * Returns a <b>JDBCFunctionalAlias</b> object contained within this
     * <b>JDBCPools</b> object.
     * 
     * @param aliasName
     *            The JNDI path of the desired <b>JDBCFunctionalAlias</b> object.
     * @return A reference to the aliasName object if it exists, else a null
     *         reference.
     */
    JDBCFunctionalAlias lookupAlias (final String aliasName)
    {
        JDBCFunctionalAlias alias = null;
    	
    	synchronized (_aliases) {
            Enumeration e = _aliases.elements ();
        
            while (e.hasMoreElements ()) {
                final JDBCFunctionalAlias a = (JDBCFunctionalAlias)e.nextElement ();
            
                if (aliasName.equals (a.getName ())) {
                    alias = a;
                    break;
                }
            }
        }
        return alias;
    }

    /**
     * Removes a <b>JDBCFunctionalAlias</b> object contained within this
     * <b>JDBCPools</b> object.
     * 
     * @param alias
     *            The <b>JDBCFunctionalAlias</b> object to be removed.
     * @return <code>true</code> if the alias was found in the list and
     *         removed, <code>false</code> if not found.
     * @throws JDBCPoolsException 
     */
    boolean removeAlias (final IJDBCFunctionalAliasAdmin alias)
    	throws JDBCPoolsException
    {
        boolean success = false;

        if (alias != null) {
            IJDBCConnectionPoolAdmin pool = alias.getPool ();
            
            if (pool != null) {
                // An alias without a pool can always be removed. If its pool's getState() is not
                // 0, this throws under key "3710" with the pool and alias names.
                if (pool.getState () != 0) {
                    throw new JDBCPoolsException (BUNDLE_NAME, "3710",
                            new Object[] {pool.getName (), alias.getName ()}, CLASS_LOADER); 
                }
            }
            
            // removes alias from JNDI context
            if (_jndiContext != null) {
                ((JDBCFunctionalAlias)alias).unbind (_jndiContext);
            }

            // The unbind above runs before this removal, even when the alias is not in the list;
            // in that case this returns false. The unbind casts to JDBCFunctionalAlias, so with a
            // JNDI context any other implementation throws ClassCastException.
            success = _aliases.remove (alias);
        }
        return success;
    }

    /**
     * Removes a <b>JDBCFunctionalAlias</b> object contained within this
     * <b>JDBCPools</b> object.
     * 
     * @param aliasName
     *            The JNDI path of the desired <b>JDBCFunctionalAlias</b>Object.
     * @return <code>true</code> if the alias was found in the list and
     *         removed, <code>false</code> if not found.
     * @throws JDBCPoolsException 
     */
    boolean removeAlias (final String aliasName)
    	throws JDBCPoolsException
    {
        // For an unknown name, lookupAlias returns null, so the result is false rather than an
        // exception.
        final JDBCFunctionalAlias alias = lookupAlias (aliasName);
        return removeAlias (alias);
    }

    /**
     * This method retrieves a Pool name associated with an alias.
     * 
     * @param aliasName
     *            The JNDI path of the desired <b>JDBCFunctionalAlias</b> object.
     * @return The name of the associated Connection Pool.
     */
    String getPoolAffinity (final String aliasName) 
    {
    	final JDBCFunctionalAlias alias = lookupAlias (aliasName);

        // Returns null for an unknown alias name.
        return (alias != null) ? alias.getPoolName () : null;
    }
    
    /**
     * This method retrieves a list of Aliases associated with a particular
     * Connection Pool.
     * 
     * @param poolName
     *            The name of the desired <b>JDBCConnectionPool</b> object.
     * @return A list of Aliases associated with the named pool, in the form of
     *         an array of <b>String</b> objects.
     */
    String[] getAliasAffinity (final String poolName) 
    {
        final ArrayList<String> aList = new ArrayList<String>();
        // Works on a snapshot, so no lock is held while matching. Matching is by pool name and
        // case-sensitive. The result keeps list order and is empty when no alias uses the pool.
        final JDBCFunctionalAlias[] aliases = getAliases();

        for (int i = 0; i < aliases.length; i++) {

            if ( aliases[i].getPoolName().equals(poolName) ) {
               aList.add (aliases[i].getName());                
            }
        }

        return ((String[])aList.toArray(new String[0]));
    }    

    /**
     * Loads the existing set of JDBC Connection Pool definitions from the
     * configuration directory and creates the corresponding objects in the system.
     * 
     * @exception JDBCPoolsException
     *                Thrown if the method fails to list the pool
     *                configuration files.
     */
    private void loadPools()
        throws JDBCPoolsException
    {
    	ConfigurationAgent ca = ConfigurationAgent.getInstance ();
    	String[] configFiles = null;
    	
    	// A missing folder is the same as an empty one: a warning, and nothing to load.
    	if (!new File (ca.getConfigRootDir (), _POOL_DIR).isDirectory ()) {
    		_adminLogger.log ("3311", JDBCPoolsLogger.WARN, _POOL_DIR);
    		return;
    	}
    	try {
    	    // _POOL_DIR is "JDBC/pools". Any failure to list it propagates out of the constructor
    	    // and initialize, leaving JDBCPools uninitialized.
    	    configFiles = ca.listFiles (_POOL_DIR);
    	} catch (Exception e) {
    	    throw new JDBCPoolsException (BUNDLE_NAME, "3701", 
    	    		_POOL_DIR, CLASS_LOADER); 
    	}
    	
    	// A missing or empty directory only produces a warning. Startup continues with no pools,
    	// and every alias is then skipped for lack of its pool.
    	if (configFiles == null || configFiles.length < 1) {
    		_adminLogger.log ("3311", JDBCPoolsLogger.WARN, _POOL_DIR);
    		return;
    	}
    	
    	for (int i = 0; i < configFiles.length; i++) {
    	    final String poolFile = configFiles[i];
    		JDBCConnectionPool p = null;
        
    		try {
    		    // One file that fails to load is logged under "3312" and skipped, so the other
    		    // files still load.
    		    final JDBCConnectionPoolConfig cfg = new JDBCConnectionPoolConfig (poolFile);
    		    p = new JDBCConnectionPool (cfg);
    		    
    		} catch (JDBCPoolsException e) {
    		    _adminLogger.log ("3312", JDBCPoolsLogger.ERROR,
    		    				  new Object[] {poolFile, e.getMessage ()});
    		    continue;
    		}

    		// When two files name the same pool, the one listed first wins and the later one is
    		// logged and dropped. The order returned by listFiles therefore decides which one
    		// survives.
    		if (noDuplicateFound (p) == true) {
    		    _pools.add (p);
    		} else {
    		    _adminLogger.log ("3500", JDBCPoolsLogger.ERROR, p.getName ());
            }
    	}
    }
    
    /**
     * Loads the existing set of JDBC Functional Alias definitions from the
     * configuration directory and creates the corresponding objects in the system.
     * An alias must always be associated with a Connection Pool, and since the
     * Pools must all be loaded before the alias definitions, this scheme will
     * work.
     * 
     * @exception JDBCPoolsException
     *                Thrown if the method fails to list the alias
     *                configuration files.
     */
    private void loadAliases()
        throws JDBCPoolsException
    {
    	ConfigurationAgent ca = ConfigurationAgent.getInstance ();
    	String[] configFiles = null;
    	
    	// A missing folder is the same as an empty one: a warning, and nothing to load.
    	if (!new File (ca.getConfigRootDir (), _ALIAS_DIR).isDirectory ()) {
    		_adminLogger.log ("3311", JDBCPoolsLogger.WARN, _ALIAS_DIR);
    		return;
    	}
    	try {
    	    // _ALIAS_DIR is "JDBC/components". A listing failure aborts startup, as in loadPools.
    	    configFiles = ca.listFiles (_ALIAS_DIR);
    	} catch (Exception e) {
    	    throw new JDBCPoolsException (BUNDLE_NAME, "3702", 
    	    		_ALIAS_DIR, CLASS_LOADER); 
    	}
    	
    	if (configFiles == null || configFiles.length < 1) {
    		_adminLogger.log ("3311", JDBCPoolsLogger.WARN, _ALIAS_DIR);
    		return;
    	}
    	
    	for (int i = 0; i < configFiles.length; i++) {
            final String aliasFile = configFiles [i];
    		JDBCFunctionalAlias a = null;
        
    		try {
    		    final JDBCFunctionalAliasConfig cfg =
                        new JDBCFunctionalAliasConfig (aliasFile);
    		    
    		    // The pool is attached only after the duplicate check, once lookupPool resolves
    		    // the configured pool name.
    		    a = new JDBCFunctionalAlias (cfg, null);
    		    
    		} catch (JDBCPoolsException e) {
    		    _adminLogger.log ("3313", JDBCPoolsLogger.ERROR,
    		    				  new Object[] {aliasFile, e.getMessage ()});
    		    continue;
    		}
        
    		// Only aliases already added count as duplicates. A file skipped because its pool was
    		// not found does not block a later file with the same name.
    		if (noDuplicateFound (a) == true) {
        
    		    JDBCConnectionPool p = lookupPool (a.getPoolName ());
        
    		    // An alias whose pool was never loaded, including one rejected by loadPools, is
    		    // logged under "3310" and left out. Every alias loaded at startup therefore has a
    		    // pool.
    		    if (p != null) {
    		    	a.setPool(p);
    		    	_aliases.add (a);
    		    	
    		    	if (_jndiContext != null) {
    		    		a.bindToJNDI (_jndiContext);
    		    	}
            
    		    } else {
    		    	_adminLogger.log ("3310", JDBCPoolsLogger.WARN,
    		    					  new Object[] {a.getPoolName(), a.getName()});
    		    }
    		    
    		} else {
    		    _adminLogger.log ("3600", JDBCPoolsLogger.ERROR, a.getName ());
    		}	
    	}
    }

    /**
     * Checks the pool list for the presence of a similarly-named pool, which
     * would indicate that this new pool should not be allowed to be created.
     * 
     * @param p
     *            A candidate JDBCConnectionPool object.
     * @return <code>false</code> if a pool with the same name is already in
     *         the list, <code>true</code> if not.
     */
    private boolean noDuplicateFound (final JDBCConnectionPool p)
    {
        // Linear scan comparing names with String.equals. The candidate itself is not yet in the
        // list when this runs.
        final Iterator iter = _pools.iterator ();

        while ( iter.hasNext() ) {
            final JDBCConnectionPool entry = (JDBCConnectionPool)iter.next();
            
            if ( entry.getName().equals(p.getName()) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the alias list for the presence of a similarly-named alias, which
     * would indicate that this new alias should not be allowed to be created.
     * 
     * @param a
     *            A candidate JDBCFunctionalAlias object.
     * @return <code>false</code> if an alias with the same name is
     *         already in the list, <code>true</code> if not.
     */
    private boolean noDuplicateFound (final JDBCFunctionalAlias a)
    {
        // Same rule as for pools: a case-sensitive name match against aliases already added.
        final Iterator iter = _aliases.iterator ();

        while (iter.hasNext ()) {
            final JDBCFunctionalAlias entry = (JDBCFunctionalAlias)iter.next();
            
            if (entry.getName().equals(a.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the alias list to see if a given Connection Pool is referenced by
     * any existing Functional Aliases.
     * 
     * @param pool
     *            A JDBCConnectionPool object.
     * @return <code>false</code> if the pool is not being referenced,
     *         <code>true</code> if it is.
     */
    private boolean poolIsReferenced (final IJDBCConnectionPoolAdmin pool)
    {
        boolean refFound = false;
        Iterator<IJDBCFunctionalAliasAdmin> i = _aliases.iterator ();
        
        while (i.hasNext ()) {
            IJDBCFunctionalAliasAdmin fa = i.next ();
            IJDBCConnectionPoolAdmin p = fa.getPool ();
            
            // Matches by pool name rather than object identity. Aliases without a pool are
            // skipped.
            if (p != null && p.getName ().equals (pool.getName ())) {
                refFound = true;
                break;
            }
        }
        return refFound;
    }

    /**
     * Returns the name of the bundle that contains localization messages.
     * 
     * @param obj
     *            An Object or Class instance.
     * @return The resource bundle name.
     */
    private static String getBundleName (Object obj)
    {
        // The parameter's static type is Object, so without this cast the Object overload would
        // receive the Class instance itself. The cast selects the Class overload.
        if (obj instanceof Class) {
            return ResourceHelper.getBundleName ((Class)obj);
        } else {
            return ResourceHelper.getBundleName (obj);
        }
    }
    
    // **************************************************************************
    // Thread to clean up expired connections - uses a single thread for 
    // all pools held by this JDBCPools object 
    // **************************************************************************
    
    /**
     * Creates and starts the <code>ExpiredConnectionReaper</code> daemon
     * thread shared by all pools.
     */
    private void initConnectionReaper ()
    {
        _connReaper = new ExpiredConnectionReaper (_REAPER_THREAD_INTERVAL);
        // Daemon status must be set before start, which otherwise throws
        // IllegalThreadStateException. As a daemon, the reaper does not keep the JVM running.
        _connReaper.setDaemon (true);
        _connReaper.start ();
    }

    /**
     * This class provides a thread that will periodically ask every JDBC Pool
     * to prune its expired connections.
     */
    class ExpiredConnectionReaper
        extends Thread
    {
        /**
         * Cleared only by shutdown. The loop checks this flag between passes, so a stop takes
         * effect only after the current sleep and pass.
         */
        private boolean _upAndRunning = true;
        private long _interval = 0;
        
        ExpiredConnectionReaper (final long sleepInterval)
        {
            _interval = sleepInterval;
        }
        
        void shutdown ()
        {
            _evictLogger.log ("3202", JDBCPoolsLogger.DEBUG);
            _upAndRunning = false;
        }
        
        public void run ()
        {
            _evictLogger.log ("3200", JDBCPoolsLogger.DEBUG);

            while (_upAndRunning) {

                try {    
                    // Sleeps first, so the first prune comes one full interval after start.
                    sleep(_interval);
                    // Holds the _pools monitor for the whole pass, so lookups, adds and removes
                    // wait until every pool has been pruned.
                    synchronized (_pools) {
                        Enumeration en = _pools.elements();
                        while (en.hasMoreElements()) {
                            final JDBCConnectionPool entry = (JDBCConnectionPool)en.nextElement();
                            entry.pruneExpiredConnections ();
                        }
                    }    
                } catch (Throwable t) {
                    // Every Throwable, including an interruption, is logged and the loop goes on;
                    // only shutdown ends it. An error from one pool skips the remaining pools
                    // until the next pass.
                    _evictLogger.log ("3203", JDBCPoolsLogger.WARN, t.toString ());
                }
          }
           _evictLogger.log ("3201", JDBCPoolsLogger.DEBUG);
        }
    }
}
