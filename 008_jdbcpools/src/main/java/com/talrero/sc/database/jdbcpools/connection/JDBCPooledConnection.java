package com.talrero.sc.database.jdbcpools.connection;

import com.merant.SlExtensionInterface;
import com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.database.jdbcpools.JDBCPools;
import com.talrero.sc.database.jdbcpools.logging.AdminLogger;
import com.talrero.sc.database.jdbcpools.logging.JDBCPoolsLogger;
import com.talrero.sc.database.jdbcpools.logging.UserLogger;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolUser;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/** The webM(R) version of a JDBC Connection.
 *  <p> JDBCPooledConnection is an implementation of
 *  IJDBCPooledConnection.  It provides many ways of
 *  checking and retrieving information about the pooled
 *  Connection.  </p> 
 */

public class JDBCPooledConnection implements IJDBCPooledConnection, IJDBCPooledConnectionStats {

  private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
  private final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader();
  // when a JDBC class name is unknown... is it a DataDirect connection?
  // connection classes known not to be DataDirect ones are kept here.
  private static final String[] NON_DD_CONN_CLASSES = { "com.mysql.jdbc.MySQLConnection",   // MySQL
                                                         "com.mysql.cj.MysqlConnection",     // MySQL
                                                         "com.tmax.tibero.jdbc.TbConnection" // Tibero
                                                       };


  private final String ORACLE_PRODUCT_FRAG = "ora";
  private final String ORACLE_CLASS_FRAG = "oracle";
  private final String ORACLE_VENDOR_NAME = "Oracle";

  private final String SQL_SERVER_PRODUCT_FRAG = "sql";
  private final String SQL_SERVER_CLASS_FRAG = "sqlserver";
  private final String SQL_SERVER_VENDOR_NAME = "SQLServer";

  private final String DB2_PRODUCT_FRAG = "db2";
  private final String DB2_CLASS_FRAG = "db2";  // IBM DB2
  private final String DB2_VENDOR_NAME = "DB2";

  private final String MY_SQL_PRODUCT_FRAG = "mys";
  private final String MY_SQL_CLASS_FRAG = "mysql";
  private final String MY_SQL_VENDOR_NAME = "MySQL";

  private final String SYBASE_PRODUCT_FRAG = "syb";
  private final String SYBASE_CLASS_FRAG = "sybase";
  private final String SYBASE_VENDOR_NAME = "Sybase";

  private final String POSTGRES_PRODUCT_FRAG = "postgre";
  private final String POSTGRES_CLASS_FRAG = "postgresql";
  private final String POSTGRES_VENDOR_NAME = "PostgresSql";

  private final String TIBERO_PRODUCT_FRAG = "tib";
  private final String TIBERO_CLASS_FRAG = "tibero";
  private final String TIBERO_VENDOR_NAME = "Tibero";

  /**
   * The same OEM identifier is passed to all three unlock mechanisms.
   */
  private static final String MERANT_OEM = "webMethods";

  private Connection _connection = null;                    // JDBC Connection
  private Hashtable<String, Statement> _cachedStatements = null;

  /**
   * The in-use flag is atomic so pool threads can claim and release a connection by
   * compare-and-set without holding a lock.
   */
  private AtomicBoolean _isInUse = new AtomicBoolean(false);
  
  private long _timeCreated = 0;
  /**
   * 0 means in use or never released. Otherwise it is the millisecond time of the last release,
   * which the expiry and prune checks measure from.
   */
  private long _lastUsed = 0;
  private long _timeLastFetched = 0;

  private String _poolName = null;              // name of pool this belongs to
  private long   _clientThreadId = 0;           // thread ID of client session
  private String _clientThreadName = null;      // thread name of client session
  private String _clientId = null;              // client user session client ID
  private String _alias = null;                 // name assigned in caller's code

  /**
   * 0 means the statement cache is disabled; cacheStatement refuses new entries once the cache
   * holds this many.
   */
  private int _cacheMax = 0;    // max num of Statements to cache
  
  /**
   * Instance fields initialize in textual order. BUNDLE_NAME is declared above, so it is already
   * set when the loggers are built; moving these lines above it would pass null.
   */
  private JDBCPoolsLogger _adminLogger = new AdminLogger(BUNDLE_NAME);
  private JDBCPoolsLogger _userLogger  = new UserLogger(BUNDLE_NAME);

  private String _dbVendorId = null;
  
  /***************************************************************************
   * <p>
   * The constructor for creating a JDBCPooledConnection.
   * </p>
   * @param url
   *     Database URL
   * @param user
   *     Database ID
   * @param pswd
   *     Database password
   * @param cacheSize
   *     Size of per-connection cache for PreparedStatements
   ***************************************************************************/
  public JDBCPooledConnection(String url, String user, String pswd,
  	         int cacheSize) throws ConnectionCreationException {
    try {
      _connection = DriverManager.getConnection(url, user, pswd);
    } catch ( SQLException e ) {
      // The error code is prefixed to the message. Example: code 942 with message "table missing"
      // gives "[942] table missing".
      String reason = "[" + String.valueOf(e.getErrorCode()) + "] " + e.getMessage();
      _adminLogger.log("1100", JDBCPoolsLogger.ERROR,
        new Object[] { url, user, reason });
      throw new ConnectionCreationException(BUNDLE_NAME, "1100",
        new Object[] { url, user, reason }, CLASS_LOADER, e);
    }

    // For DataDirect connections -- real and/or OEM -- we need to unlock the connection.
    // Other providers need no unlocking, so look at the connection to find
    // out if this is a DD connection...
    boolean unlocked = unlockDataDirectConnection(_connection, url, user);
    
    // a DD connection that could not be unlocked is unusable
    if (!unlocked && connIsDataDirect(_connection)) {
      // The log entry lists the rejected class together with the known non-DataDirect classes, to
      // show why the class was treated as DataDirect.
      _adminLogger.log("1103", JDBCPoolsLogger.ERROR,
    		  String.format("%s; %d non-DD classes: %s", 
    				  _connection.getClass().getName(),
    				  NON_DD_CONN_CLASSES.length,
    				  Arrays.deepToString(NON_DD_CONN_CLASSES)));
      throw new ConnectionCreationException(BUNDLE_NAME, "1103",
    	_connection.getClass().getName(), CLASS_LOADER, null);
    }
    
    // _cacheMax starts at 0, so this clamps negative sizes. Example: cacheSize 10 gives a
    // ten-entry cache, while cacheSize -1 or 0 gives _cacheMax 0 and no cache at all.
    _cacheMax = Math.max( _cacheMax, cacheSize );
    if ( _cacheMax > 0 ) {
      _cachedStatements = new Hashtable<String, Statement>();
    }

    _adminLogger.log("1202", JDBCPoolsLogger.DEBUG);
    _timeCreated = System.currentTimeMillis(); // Current date and time
    
    // (will be set on first call to IJDBCPooledConnection.dbIs***() methods)
    _dbVendorId = null;
  }


  /**
   * Unlock the specified JDBC connection. Only needed for DataDirect connections (though
   * can be called safely for non DD ones). The method tries each known unlocking
   * mechanism in turn until one succeeds.
   * @param inConn the JDBC connection to be unlocked
   * @param inUrl JDBC url of the connection
   * @param inUser user of the JDBC connection
   * @return true if unlocking was successful
   */
 private boolean unlockDataDirectConnection(Connection inConn,
		                            String inUrl, String inUser) {
	 
	 boolean rc;
	
	  // The mechanisms run in this fixed order and the first success stops the chain. Each one
	  // returns false, rather than failing, when the connection is not of its type.
	  rc = tryExtEmbedded(inConn, inUrl, inUser);
	  if (!rc) {
	    rc = tryS1Extension(inConn, inUrl, inUser);
	  }
	
	  if (!rc) {
	    rc = tryDdTekEmbedded(inConn, inUrl, inUser);
	  }
	  return rc;
  }
 
  
  /**
   * Unlock the specified JDBC DD connection. Only needed for DataDirect connections (though
   * can be called safely for non DD ones). This method tries ExtEmbeddedConnection.unlock().
   * @param inConn the JDBC connection to be unlocked
   * @param inUrl JDBC url of the connection
   * @param inUser user of the JDBC connection
   * @return true if unlocking was successful
   */
  private boolean tryExtEmbedded(Connection inConn, String inUrl, String inUser) {

    boolean rc = false;
    try {
    	// The instanceof test loads the DataDirect extension type. If the driver jar is not on the
    	// classpath this raises NoClassDefFoundError, which is logged and treated as "not
    	// unlocked", so the next mechanism is still tried.
    	if ( inConn instanceof ExtEmbeddedConnection ) {
			((ExtEmbeddedConnection) inConn).unlock(MERANT_OEM);
			rc = true;
		}
	} catch (NoClassDefFoundError e) {
		_adminLogger.log("1200", JDBCPoolsLogger.ERROR);
	} catch ( SQLException e ) {
      String reason = "[" + String.valueOf(e.getErrorCode()) + "] " + e.getMessage();
      _adminLogger.log("1101", JDBCPoolsLogger.ERROR, 
        new Object[] { inUrl, inUser, reason });
      // ConnectionCreationException is thrown here from a method that does not declare it, so it
      // must be unchecked. It escapes straight out of the constructor and stops the remaining
      // unlock attempts.
      throw new ConnectionCreationException(BUNDLE_NAME, "1101",
        new Object[] { inUrl, inUser, reason }, CLASS_LOADER, e);
	}
	return rc;    	  
  }
  
  
  /**
   * Unlock the specified JDBC DD connection. Only needed for DataDirect connections (though
   * can be called safely for non DD ones). This method tries SlExtensionInterface.setOemId().
   * @param inConn the JDBC connection to be unlocked
   * @param inUrl JDBC url of the connection
   * @param inUser user of the JDBC connection
   * @return true if unlocking was successful
   */
  private boolean tryS1Extension(Connection inConn, String inUrl, String inUser) {

    boolean rc = false;
    try {
        if ( inConn instanceof SlExtensionInterface ) {
            ((SlExtensionInterface) inConn).setOemId(MERANT_OEM);
            rc = true;
        }
    } catch (NoClassDefFoundError e) {
        _adminLogger.log("1201", JDBCPoolsLogger.ERROR);
    } catch ( SQLException e ) {
      String reason = "[" + String.valueOf(e.getErrorCode()) + "] " + e.getMessage();
      _adminLogger.log("1102", JDBCPoolsLogger.ERROR, 
        new Object[] { inUrl, inUser, reason });
      throw new ConnectionCreationException(BUNDLE_NAME, "1102",
        new Object[] { inUrl, inUser, reason }, CLASS_LOADER, e);
    }
    return rc;    	  
  }
  

  /**
   * Unlock the specified JDBC DD connection. Only needed for DataDirect connections (though
   * can be called safely for non DD ones). This method tries the ddtek
   * ExtEmbeddedConnection.unlock().
   * @param inConn the JDBC connection to be unlocked
   * @param inUrl JDBC url of the connection
   * @param inUser user of the JDBC connection
   * @return true if unlocking was successful
   */
  private boolean tryDdTekEmbedded(Connection inConn, String inUrl, String inUser) {

    boolean rc = false;
    try {
    	if ( inConn instanceof com.ddtek.jdbc.extensions.ExtEmbeddedConnection ) {
			((com.ddtek.jdbc.extensions.ExtEmbeddedConnection) inConn).unlock(MERANT_OEM);
			rc = true;
		}
	} catch (NoClassDefFoundError e) {
		_adminLogger.log("1218", JDBCPoolsLogger.ERROR);
	} catch ( SQLException e ) {
      String reason = "[" + String.valueOf(e.getErrorCode()) + "] " + e.getMessage();
      _adminLogger.log("1102", JDBCPoolsLogger.ERROR, 
        new Object[] { inUrl, inUser, reason });
      throw new ConnectionCreationException(BUNDLE_NAME, "1102",
        new Object[] { inUrl, inUser, reason }, CLASS_LOADER, e);
	}
	return rc;    	  
  }
  
  
  /**
   * Returns true unless the JDBC connection is one of the known non-DataDirect classes.
   */
  private boolean connIsDataDirect(Connection inConn) {

	  // Any connection class not in NON_DD_CONN_CLASSES counts as DataDirect. A driver that is
	  // neither listed nor unlockable by one of the three mechanisms makes the constructor fail
	  // with 1103.
	  boolean rc = true;
	  
	  for (String nextClass : NON_DD_CONN_CLASSES) {
		Class<?> connClass = loadNonDataDirectConnClass(nextClass);
		// isAssignableFrom also matches subclasses and implementations of a listed type. A listed
		// class that cannot be loaded gives null and is skipped.
		if (connClass!=null && connClass.isAssignableFrom(inConn.getClass())) {
			rc = false;
			break;
		}
	  }
	  return rc;
  }
  
  
  /**
   * Load JDBC connection class; null if it is not available.
   */
  private Class<?> loadNonDataDirectConnClass(String inClassName) {
		
	  Class<?> returnClass = null;
	  try {
		// A listed driver that is absent from the classpath logs 1217 at ERROR every time a
		// connection of another type is checked.
		returnClass = Class.forName(inClassName);
	  } catch (ClassNotFoundException cnfe) {
		_adminLogger.log("1217", JDBCPoolsLogger.ERROR,
		                 new Object[] {inClassName, cnfe});
		returnClass = null;
	  }	  
	  return returnClass;
  }



  /***************************************************************************
   * <p>
   * Reset the connction --
   * <ol><li> Clear the statement cache
   * <li> clearWarnings()
   * <li> setAutoCommit(true)
   * <li> setReadOnly(false)  
   * <li> setTransactionIsolation( ...default... )
   * <li> setCatalog("") (except for SQL Server)
   * </ol>
   ***************************************************************************/
  public void reset() throws SQLException {
    // The statement cache is emptied first. If a close below throws, the remaining connection
    // settings in this method are not reset.
    clearStatementCache();
    clearWarnings();
    _connection.setAutoCommit(true);
    _connection.setReadOnly(false);
    // The isolation level goes back to the driver's default as reported by the metadata, not to
    // whatever was in effect when the connection was created.
    _connection.setTransactionIsolation(
      _connection.getMetaData().getDefaultTransactionIsolation());
    // setCatalog(..) is skipped for SQL Server
    if (!dbIsSqlServer()) {
    	// some DB vendors don't support this call, so failures are only traced
    	try {
    		_connection.setCatalog("");
    	} catch (SQLException se) {
     		// A catalog failure is only traced at TRACE level, so reset still completes and logs
     		// 1203.
     		_adminLogger.log("1214", JDBCPoolsLogger.TRACE, se.toString());    		
    	}
    }

    _adminLogger.log("1203", JDBCPoolsLogger.TRACE);
  }
  
  
  /***************************************************************************
   * <p>
   * Discard and release all statements currently in the cache for this
   * JDBC Connection.  </p>
   ***************************************************************************/
  private void clearStatementCache() throws SQLException {
    if ( _cachedStatements != null ) {
      _adminLogger.log("1204", JDBCPoolsLogger.TRACE);
      Enumeration<String> en = _cachedStatements.keys();
      while ( en.hasMoreElements() ) {
        String handle = en.nextElement();
        // The statement is removed from the cache before it is closed. If close throws, that entry
        // is already gone, but the entries not yet visited stay cached.
        Statement stmt = _cachedStatements.remove(handle);
        stmt.close();
      }
    }
  }

  /***************************************************************************
   * <p>
   * _close() is the method that actually disconnects this connection from
   * the database, unlike close(), which returns it to its pool.  </p>
   ***************************************************************************/
  public void _close() throws SQLException {
    // This is the only place that closes the underlying JDBC connection; close() hands the wrapper
    // back to its pool.
    _connection.close();
    _adminLogger.log("1210", JDBCPoolsLogger.DEBUG);
  }
  
  
  /***************************************************************************
   * <p>
   *  True is this connection is a SQL Server connection. Caution: 
   * return false if can't determine for sure.
   * </p> 
   ***************************************************************************/
  @Override
  public boolean dbIsSqlServer() throws SQLException {
	  // The vendor is detected once and then cached. If neither the class name nor the product
	  // name matches, _dbVendorId stays null and detection (with its INFO log) reruns on every
	  // dbIs call.
	  if (_dbVendorId==null) {
		determineDbVendorId();  
	  }
	  return SQL_SERVER_VENDOR_NAME.equals(_dbVendorId);
  }

  
  /***************************************************************************
   * <p>
   *  Are we an Oracle connection?  Caution: return false if can't determine for sure.
   * </p> 
   ***************************************************************************/
  @Override
  public boolean dbIsOracle() throws SQLException {
	  if (_dbVendorId==null) {
		determineDbVendorId();  
	  }
	  return ORACLE_VENDOR_NAME.equals(_dbVendorId);
  }
  
  
  public boolean dbIsMySQL() throws SQLException {
	  if (_dbVendorId==null) {
		determineDbVendorId();  
	  }
	  return MY_SQL_VENDOR_NAME.equals(_dbVendorId);
  }
  
  
  public boolean dbIsPostgreSQL() throws SQLException {
	  if (_dbVendorId==null) {
		determineDbVendorId();  
	  }
	  return POSTGRES_VENDOR_NAME.equals(_dbVendorId);
  }
  
  
  public boolean dbIsTibero() throws SQLException {
	  if (_dbVendorId==null) {
		determineDbVendorId();  
	  }
	  return TIBERO_VENDOR_NAME.equals(_dbVendorId);
  }
  
  
  private void determineDbVendorId() throws SQLException {
	  // fast way
	  _dbVendorId = vendorFromClass();
	  // The metadata lookup is a round trip to the driver, so it is used only when the class name
	  // gives no answer.
	  if (_dbVendorId==null) {
		  // slow way
		  _dbVendorId = vendorFromMetadata();
	  }
  }
  
  private String vendorFromClass() throws SQLException {
	  String returnVendor = null;
	  // e.g. "com.ddtek.jdbcx.sqlserver.SQLServerConnection", compared in lowercase
	  String connName = _connection.getClass().getName().toLowerCase();
	  // The first matching fragment wins, so this order decides the vendor for a class name that
	  // contains more than one fragment. The DataDirect SQL Server class is caught by "sqlserver"
	  // before any other test.
	  if (connName.contains(SQL_SERVER_CLASS_FRAG)) {
		  returnVendor = SQL_SERVER_VENDOR_NAME;
	  } else if (connName.contains(ORACLE_CLASS_FRAG)) {
		  returnVendor = ORACLE_VENDOR_NAME;
	  } else if (connName.contains(DB2_CLASS_FRAG)) {
		  returnVendor = DB2_VENDOR_NAME;
	  } else if (connName.contains(MY_SQL_CLASS_FRAG)) {
		  returnVendor = MY_SQL_VENDOR_NAME;
	  } else if (connName.contains(SYBASE_CLASS_FRAG)) {
		  returnVendor = SYBASE_VENDOR_NAME;
	  } else if (connName.contains(POSTGRES_CLASS_FRAG)) {
		  returnVendor = POSTGRES_VENDOR_NAME;
	  } else if (connName.contains(TIBERO_CLASS_FRAG)) {
		  returnVendor = TIBERO_VENDOR_NAME;
	  } else {
		  _adminLogger.log("1215", JDBCPoolsLogger.INFO, connName);
	  }
	  return returnVendor;
  }
  
  
  private String vendorFromMetadata() throws SQLException {
	  String returnVendor = null;
	  // The fragments are matched against the product name exactly as the driver returns it, and
	  // the first match in this order wins.
	  String prodName = _connection.getMetaData().
	                    getDatabaseProductName();
	  if (prodName.contains(SQL_SERVER_PRODUCT_FRAG)) {
		  returnVendor = SQL_SERVER_VENDOR_NAME;
	  } else if (prodName.contains(ORACLE_PRODUCT_FRAG)) {
		  returnVendor = ORACLE_VENDOR_NAME;
	  } else if (prodName.contains(DB2_PRODUCT_FRAG)) {
		  returnVendor = DB2_VENDOR_NAME;
	  } else if (prodName.contains(MY_SQL_PRODUCT_FRAG)) {
		  returnVendor = MY_SQL_VENDOR_NAME;		  
	  } else if (prodName.contains(SYBASE_PRODUCT_FRAG)) {
		  returnVendor = SYBASE_VENDOR_NAME;
	  } else if (prodName.contains(POSTGRES_PRODUCT_FRAG)) {
		  returnVendor = POSTGRES_VENDOR_NAME;
	  } else if (prodName.contains(TIBERO_PRODUCT_FRAG)) {
		  returnVendor = TIBERO_VENDOR_NAME;
	  } else {
		  _adminLogger.log("1216", JDBCPoolsLogger.INFO, prodName);
	  }
	  return returnVendor;
  }

  
  /***************************************************************************
   * Set the state of this connection to "in use."
   ***************************************************************************/
  public void setInUse() {
	// Unlike useIfAvailable, this sets the flag unconditionally and does not report whether the
	// connection was already in use.
	_isInUse.set(true);
	initUsage();
  }
  
  /***************************************************************************
   * Set the state of this connection to "available."
   ***************************************************************************/
  public void setIsAvailable() {
	_isInUse.set(false);
	terminateUsage();
  }

  /***************************************************************************
   * <p>
   * When a JDBC acquires a JDBCPooledConnection, it sets the pool name
   * for the pool from which it was acquired.  </p>
   ***************************************************************************/
  public void setPoolName ( String poolName ) {
    _poolName = poolName;
  }

  /***************************************************************************
   * <p>
   * When a JDBC acquires a JDBCPooledConnection, it has the option to
   * store its thread ID with the PooledConnection.  </p>
   ***************************************************************************/
  public void setClientThreadId ( long id ) {
    _clientThreadId = id;
  }

  /***************************************************************************
   * <p>
   * When a JDBC acquires a JDBCPooledConnection, it has the option to
   * store the name of its thread with the PooledConnection.  </p>
   ***************************************************************************/
  public void setClientThreadName ( String name ) {
    _clientThreadName = name;
  }

  /***************************************************************************
   * <p>
   * When a JDBC acquires a JDBCPooledConnection, it has the option to
   * store its client ID name with the PooledConnection.  </p>
   ***************************************************************************/
  public void setClientId ( String id ) {
    _clientId = id;
  }

  public void setClientAlias ( String alias ) {
    _alias = alias;
  }

  /***************************************************************************
   * Test whether or not this connection should be replaced in a pool.
   * Returns true if the connection is not in use and the time it was
   * last released exceeds the parameter.
   ***************************************************************************/
  public boolean isExpired(long expireTime) {
	// Expiry needs both an elapsed idle time of at least expireTime and the connection being free
	// at the moment of the check.
	boolean rc = false;
	// _lastUsed is 0 while the connection is in use and before its first release. Such connections
	// are never expired. Example: released at 10,000 ms, now 70,000 ms, expireTime 60,000 gives a
	// duration of 60,000, which counts as expired.
	if (_lastUsed > 0) {
		long duration = System.currentTimeMillis() - _lastUsed;
		rc = (isAvailable() && duration >= expireTime);
	}
	return rc;
  }

  /***************************************************************************
   * Test the idle connection to see if it should be pruned from the pool.
   * A prunable connection is atomically marked "in use"; connections
   * already in use are not prunable.
   ***************************************************************************/
  public boolean isPrunable(long expireTime) {
	boolean rc = false;
	if (_lastUsed > 0) {
		long duration = System.currentTimeMillis() - _lastUsed;
		if (duration >= expireTime) {
		     // A prunable connection is returned already claimed as in use. The caller then owns
		     // it and must close or release it; other callers see it as busy meanwhile.
		     rc = useIfAvailable();
		}
	}
	return rc;
  }
  
  /***************************************************************************
   * Atomically attempt to set the connection to "in use."
   * @return true if connection was available; false if in use
   ***************************************************************************/
  public boolean useIfAvailable() {
	// Only one of several racing threads can win this compare-and-set, so a connection is handed
	// to at most one caller. The usage stamps are updated only by the winner.
	boolean rc = _isInUse.compareAndSet(false, true);
	if (rc) {
		initUsage();
	}
	return rc;
  }
  
  /***************************************************************************
   * Atomically attempt to set the connection to "released/not in use."
   * @return true if connection was in use
   ***************************************************************************/
  public boolean releaseIfInUse() {
	// Only the thread that actually flips the flag from true to false stamps _lastUsed. A second
	// release of the same connection returns false and changes nothing.
	boolean rc = _isInUse.compareAndSet(true, false);
	if (rc) {
		terminateUsage();
	}
	return rc;
  }
  
  /***************************************************************************
   * Clear _lastUsed and stamp _timeLastFetched with current date/time.
   ***************************************************************************/
  private void initUsage() {
	// Zeroing _lastUsed is what keeps isExpired and isPrunable from touching a connection that is
	// currently handed out.
	_lastUsed = 0;
	_timeLastFetched = System.currentTimeMillis();
  }
  
  /***************************************************************************
   * Stamp _lastUsed with current date/time.
   ***************************************************************************/
  private void terminateUsage() {
	_lastUsed = System.currentTimeMillis();
  }


  /***************************************************************************
   * Return a long value representing the time in milliseconds that this
   * Connnection was built.
   ***************************************************************************/
  @Override
  public long getTimeCreated() {
    return _timeCreated;
  }

  /***************************************************************************
   * Return a long value representing the time in milliseconds that this
   * Connnection was fetched most recently.
   ***************************************************************************/
  @Override
  public long getTimeFetched() {
    return _timeLastFetched;
  }
  
  /***************************************************************************
   * <p>
   * Return the name of the pool with which this JDBC object is
   * associated.  </p>
   ***************************************************************************/
  @Override
  public String getPoolName() {
    return _poolName;
  }

  /***************************************************************************
   * <p>
   * If a JDBC stores its thread ID with the PooledConnection, this method
   * returns the ID of the thread using the PooledConnection.  </p>
   ***************************************************************************/
  @Override
  public long getClientThreadId() {
    return _clientThreadId;
  }
    
  /***************************************************************************
   * <p>
   * If a JDBC stores the thread name with the PooledConnection, this method
   * returns the name of the thread using the PooledConnection.  </p>
   ***************************************************************************/
  @Override
  public String getClientThreadName() {
    return _clientThreadName;
  }

  /***************************************************************************
   * <p>
   * If a JDBC stores its client ID with the PooledConnection, this method
   * returns this client ID.  </p>
   ***************************************************************************/
  @Override
  public String getClientId() {
    return _clientId;
  }
  
  /***************************************************************************
   * <p>
   * If a JDBC stores alias name for the pooled connection with the
   * PooledConnection, this method returns this alias name.  </p>
   ***************************************************************************/
  @Override
  public String getAliasName() {
    return _alias;
  }

  /***************************************************************************
   * <p>
   * Returns the number of Statements cached by this connection.  </p>
   ***************************************************************************/
  @Override
  public int numStatementsCached() {
    // A connection built without a cache reports 0 here instead of throwing, unlike the cache
    // methods.
    return ( _cachedStatements != null ? _cachedStatements.size() : 0 );
  }


  @Override
  public boolean isInUse() {
	return _isInUse.get();
  }

  @Override
  public boolean isAvailable() {
	return !_isInUse.get();
  }
  
  /***************************************************************************
   * Add a statement to THIS connection's Statement cache, unless the cache
   * is full. Returns the cached statement, or null if it was not cached.
   ***************************************************************************/
  @Override
  public Statement cacheStatement( String handle, Statement stmt )
  	  throws CacheNotConfiguredException {
    Statement result = null;
    if (_cachedStatements != null) {
	    // The limit applies even when the handle is already cached. At size == _cacheMax,
	    // re-caching an existing handle is refused and null is returned. Below the limit,
	    // Hashtable.put replaces the earlier statement under that handle without growing the size.
	    if ( _cachedStatements.size() < _cacheMax ) {
	      _userLogger.log("1205", JDBCPoolsLogger.DEBUG, handle);
	      try {
	        // Hashtable rejects null keys and values with a NullPointerException. That exception
	        // lands in the catch below, so a null handle or statement makes this method return
	        // null.
	        _cachedStatements.put(handle, stmt);
	        result = stmt;
	      } catch ( Exception e ) {
	        _userLogger.log("1206", JDBCPoolsLogger.ERROR, e.toString());
	      }
	    } else {
	      //  cache is full -- max size is logged
	      _userLogger.log("1212", JDBCPoolsLogger.ERROR, 
	        Integer.toString( _cacheMax ));
	    }
    } else {
    	// The cache exists only when cacheSize was positive at construction. Every cache call on
    	// an uncached connection throws here instead of returning null.
    	throw new CacheNotConfiguredException(BUNDLE_NAME, "1300", CLASS_LOADER);
        }
    return result;
  }
  
  /***************************************************************************
   * Remove a statement from THIS connection's Statement cache.
   ***************************************************************************/
  @Override
  public Statement uncacheStatement( String handle )
  	  throws CacheNotConfiguredException {
    Statement result = null;
    if (_cachedStatements != null) {
	    _userLogger.log("1207", JDBCPoolsLogger.DEBUG, handle);
	    try {
	      // An unknown handle returns null. The removed statement is handed back to the caller and
	      // is not closed here.
	      result = _cachedStatements.remove(handle);
	    } catch ( Exception e ) {
	      _userLogger.log("1208", JDBCPoolsLogger.ERROR, e.toString());
	    }
    } else {
    	throw new CacheNotConfiguredException(BUNDLE_NAME, "1300", CLASS_LOADER);
        }
    return result;
  }
  
  /***************************************************************************
   * Retrieve a statement from THIS connection's Statement cache.
   ***************************************************************************/
  @Override
  public Statement getStatement( String handle )
	  throws CacheNotConfiguredException {
    Statement result = null;
    if (_cachedStatements != null) {
	    try {
	      // A null handle makes Hashtable.get throw; that is logged, and null is returned as for a
	      // cache miss.
	      result = _cachedStatements.get(handle);
	    } catch ( Exception e ) {
	      // Null and empty handles are logged as "<<undefined>>" so the message still has a
	      // readable key.
	      if (handle == null || handle.length()<1) {
	        handle = "<<undefined>>";
	      }
	      _userLogger.log("1209", JDBCPoolsLogger.ERROR,
	        new Object[] { handle, e.toString() });
	    }
    } else {
    	throw new CacheNotConfiguredException(BUNDLE_NAME, "1300", CLASS_LOADER);
        }
    return result;
  }



  /***************************************************************************
   *                         java.sql.Connection methods
   ***************************************************************************/

/**
  Returns this <code>Connection</code> object to the pool it belongs to
  instead of closing the underlying database connection.
 */
  @Override
  public synchronized void close()
    throws SQLException {
    // close() never disconnects. The pool is found by the name set through setPoolName, so that
    // name must be set before a client closes this connection. _close does the real disconnect.
    IJDBCConnectionPoolUser pool =
      JDBCPools.getPoolsUser().lookupPool(_poolName);
    pool.releaseConnection(this);
  }

  
/*
** Commits the work done by this Connection object.
*/
  @Override
  public synchronized void commit()
    throws SQLException {
    _connection.commit();
  }

  /***************************************************************************
   * <p>
   * rollback() undoes all changes made in the current transaction.  </p>
   ***************************************************************************/
  @Override
  public synchronized void rollback()
    throws SQLException {
    _connection.rollback();
  }

  /***************************************************************************
   * This method clears all warnings reported for the underlying
   * <code>Connection</code> object.
   ***************************************************************************/
  @Override
  public synchronized void clearWarnings()
    throws SQLException {
    _connection.clearWarnings();
  }

  /***************************************************************************
   *  This method calls the method <CODE>createStatement()</CODE> on the underlying
   * Connection object.
   ***************************************************************************/
  @Override
  public synchronized Statement createStatement()
    throws SQLException {
    return _connection.createStatement(); 
  }
  

  /***************************************************************************
   *  This method calls the method <CODE>prepareStatement(String)</CODE> 
   * on the underlying Connection object.
   ***************************************************************************/
  @Override
  public synchronized PreparedStatement prepareStatement(String sql)
    throws SQLException {
    return _connection.prepareStatement(sql);
  }

  /***************************************************************************
   * This method calls the method <CODE>prepareCall(String)</CODE> 
   * on the underlying Connection object.
   ***************************************************************************/
  @Override
  public synchronized CallableStatement prepareCall(String sql)
    throws SQLException {
    return _connection.prepareCall(sql);
  }

  /***************************************************************************
   * <p>
   * This method calls the method <CODE>nativeSQL</CODE> 
   * on the underlying Connection object.
   * </p>
   ***************************************************************************/
  @Override
  public synchronized String nativeSQL(String sql)
    throws SQLException {
    return _connection.nativeSQL(sql);
  }

  @Override
  public synchronized void setAutoCommit(boolean autoCommit)
    throws SQLException {
    _connection.setAutoCommit(autoCommit);
  }

  @Override
  public synchronized boolean getAutoCommit()
    throws SQLException {
    return _connection.getAutoCommit();
  }

  @Override
  public synchronized boolean isClosed()
    throws SQLException {
    return _connection.isClosed();
  }

  @Override
  public synchronized DatabaseMetaData getMetaData()
    throws SQLException {
    return _connection.getMetaData();
  }

  @Override
  public synchronized void setReadOnly(boolean readOnly)
    throws SQLException {
    _connection.setReadOnly(readOnly);
  }

  @Override
  public synchronized boolean isReadOnly()
    throws SQLException {
    return _connection.isReadOnly();
  }

  @Override
  public synchronized void setCatalog(String catalog)
    throws SQLException {
    _connection.setCatalog(catalog);
  }

  @Override
  public synchronized String getCatalog()
    throws SQLException {
    return _connection.getCatalog();
  }

  @Override
  public synchronized void setTransactionIsolation(int level)
    throws SQLException {
    _connection.setTransactionIsolation(level);
  }

  @Override
  public synchronized int getTransactionIsolation()
    throws SQLException {
    return _connection.getTransactionIsolation();
  }

  @Override
  public synchronized SQLWarning getWarnings()
    throws SQLException {
    return _connection.getWarnings();
  }

  @Override
  public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException {
    return _connection.createStatement(resultSetType, resultSetConcurrency);
  }

  @Override
  public synchronized PreparedStatement prepareStatement(String sql,
    int resultSetType,
    int resultSetConcurrency)
    throws SQLException {
    return _connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  @Override
  public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException {
    return _connection.prepareCall(sql, resultSetType, resultSetConcurrency);
  }

  @Override
  public synchronized Map<String,Class<?>> getTypeMap()
    throws SQLException {
    return _connection.getTypeMap();
  }

  @Override
  public synchronized void setTypeMap(Map<String,Class<?>> map)
    throws SQLException {
    _connection.setTypeMap(map);
  }


  /*****************************  JDBC 3.0 Methods  ****************************/

  @Override
  public synchronized PreparedStatement prepareStatement (String sql, int autoGeneratedKeys) throws SQLException
  {
      return (_connection.prepareStatement(sql, autoGeneratedKeys));
  }

  @Override
  public synchronized Savepoint setSavepoint() throws SQLException {
	return _connection.setSavepoint();
  }

  @Override
  public synchronized Savepoint setSavepoint(String name) throws SQLException {
	return _connection.setSavepoint(name);
  }

  @Override
  public synchronized void releaseSavepoint(Savepoint savepoint) throws SQLException {
	_connection.releaseSavepoint(savepoint);
  }

  @Override
  public synchronized void rollback(Savepoint savepoint) throws SQLException {
	_connection.rollback(savepoint);
  }

  @Override
  public synchronized void setHoldability(int holdability) throws SQLException {
	_connection.setHoldability(holdability);    
  }

  @Override
  public synchronized int getHoldability() throws SQLException {
	return _connection.getHoldability();
  }

  @Override
  public synchronized PreparedStatement prepareStatement(String sql, String[] columnNames)
		throws SQLException {
	return _connection.prepareStatement(sql, columnNames);
  }

  @Override
  public synchronized PreparedStatement prepareStatement(String sql, int[] columnIndexes)
		throws SQLException {
	return _connection.prepareStatement(sql, columnIndexes);
  }

  @Override
  public synchronized PreparedStatement prepareStatement(String sql, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	return _connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
 }

  @Override
  public synchronized CallableStatement prepareCall(String sql, int resultSetType,
	                         int resultSetConcurrency, int resultSetHoldability)
		                                                       throws SQLException {
	return _connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException {
	return _connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);    
  }


  // (1)////////////////////////////  JDBC 4.0   //////////////////////////////

  @Override
  public synchronized Array createArrayOf(String typeName, Object[] elements) throws SQLException {
	return _connection.createArrayOf(typeName, elements);
  }

  @Override
  public synchronized Blob createBlob() throws SQLException {
	return _connection.createBlob();
  }

  @Override
  public synchronized Clob createClob() throws SQLException {
	return _connection.createClob();
  }

  @Override
  public synchronized NClob createNClob() throws SQLException {
	return _connection.createNClob();
  }

  @Override
  public synchronized SQLXML createSQLXML() throws SQLException {
	return _connection.createSQLXML();
  }

  @Override
  public synchronized Struct createStruct(String typeName, Object[] attributes) throws SQLException {
	return _connection.createStruct(typeName, attributes);
  }

  @Override
  public synchronized Properties getClientInfo() throws SQLException {
	return _connection.getClientInfo();
  }

  @Override
  public synchronized String getClientInfo(String name) throws SQLException {
	return _connection.getClientInfo(name);
  }

  @Override
  public synchronized boolean isValid(int timeout) throws SQLException {
	return _connection.isValid(timeout);
  }

  @Override
  public synchronized void setClientInfo(Properties properties) throws SQLClientInfoException {
	_connection.setClientInfo(properties);    
  }

  @Override
  public synchronized void setClientInfo(String name, String value) throws SQLClientInfoException {
	_connection.setClientInfo(name, value);    
  }

  @Override
  public synchronized boolean isWrapperFor(Class<?> iface) throws SQLException {
	return _connection.isWrapperFor(iface);
  }

  @Override
  public synchronized <T> T unwrap(Class<T> iface) throws SQLException {
	return _connection.unwrap(iface);
  }

  
  // (2)/////////////////////////////  JDBC 4.1  //////////////////////////////


@Override
public void abort(Executor executor) throws SQLException {
  // This method is not synchronized, so an abort can proceed while another thread is inside one of
  // the synchronized delegating methods on this object.
  _connection.abort(executor);
}

@Override
public int getNetworkTimeout() throws SQLException {
  return _connection.getNetworkTimeout();
}

@Override
public String getSchema() throws SQLException {
  return _connection.getSchema();
}

@Override
public void setNetworkTimeout(Executor inExec, int inTimeout) throws SQLException {
	_connection.setNetworkTimeout(inExec, inTimeout);
}

@Override
public void setSchema(String inSchema) throws SQLException {
	_connection.setSchema(inSchema);
}

}
