package com.talrero.sc.database.jdbcpools.pool;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.database.jdbcpools.JDBCPools;
import com.talrero.sc.database.jdbcpools.JDBCPoolsAdmin;
import com.talrero.sc.database.jdbcpools.JDBCPoolsException;
import com.talrero.sc.database.jdbcpools.PoolNotInitializedException;
import com.talrero.sc.database.jdbcpools.PoolUserException;
import com.talrero.sc.database.jdbcpools.connection.ConnectionCreationException;
import com.talrero.sc.database.jdbcpools.connection.IJDBCPooledConnection;
import com.talrero.sc.database.jdbcpools.connection.IJDBCPooledConnectionStats;
import com.talrero.sc.database.jdbcpools.connection.JDBCPooledConnection;
import com.talrero.sc.database.jdbcpools.logging.AdminLogger;
import com.talrero.sc.database.jdbcpools.logging.EvictionLogger;
import com.talrero.sc.database.jdbcpools.logging.JDBCPoolsLogger;
import com.talrero.sc.database.jdbcpools.logging.UserLogger;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implementation of the JDBCConnectionPool interface.
 */
public final class JDBCConnectionPool implements IJDBCConnectionPoolAdmin, IJDBCConnectionPoolUser {
  private static final String BUNDLE_NAME = ResourceHelper.getBundleName(JDBCConnectionPool.class);
  private static final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader();

  /** Stats. */
  private volatile int _totalConnsServed = 0;
  private volatile int _connCreateErrors = 0;
  private volatile int _connUsageErrors = 0;
  private volatile int _connRequestTimeouts = 0;
  private volatile long _lastErrTime = 0;
  private volatile SQLException _lastErr = null;
  private volatile int _numOrphans = 0;
  private volatile long _lastFlushTime = 0;

  /**
   * This holds every connection the pool owns, idle or outstanding. A connection missing from it
   * is treated as an orphan on release, and structural changes are made while holding its monitor.
   */
  private Vector<JDBCPooledConnection> _poolConnections = new Vector<JDBCPooledConnection>();
  /**
   * The gate opens with max connections. One permit is taken per served request and returned on
   * release or on a failed creation.
   */
  private PoolSemaphore _poolGate = new PoolSemaphore();
  /** Map of successful client threads requesting connections. */
  private HashMap<String, Integer> _clientsWithConns = new HashMap<String, Integer>();
  /** Pool state: 0 = stopped, 1 = stopping, 2 = started. */
  private int _poolState = POOL_STATE_STOPPED;

  private JDBCConnectionPoolConfig _config = null;

  /** Loggers. */
  private JDBCPoolsLogger _adminLogger = new AdminLogger(BUNDLE_NAME);
  private JDBCPoolsLogger _evictLogger = new EvictionLogger(BUNDLE_NAME);
  private JDBCPoolsLogger _userLogger = new UserLogger(BUNDLE_NAME);

  /**
   * This constructor is private to ensure construction of the pool
   * with configuration information.
   */
  private JDBCConnectionPool() {
    super();
  }

  /**
   * Create a Connection Pool based on configuration
   * located in a specified file.
   *
   * @param inXMLFile Path and Name of file containing configuration.
   *
   * @throws PoolConfigException
   */
  public JDBCConnectionPool(String inXMLFile) throws PoolConfigException {
    super();
    // Validation and driver loading happen at construction; the pool stays stopped until start is
    // called.
    _config = new JDBCConnectionPoolConfig(inXMLFile);
    _config.validate();
    initializeDriver();
  }

  /**
   * Create a Connection Pool based on configuration information
   * in a config object.
   *
   * @param inConfig The configuration of the pool.
   *
   * @throws PoolConfigException
   */
  public JDBCConnectionPool(JDBCConnectionPoolConfig inConfig) throws PoolConfigException {
    super();
    _config = inConfig;
    _config.validate();
    initializeDriver();
  }


  /**
   * Start the pool using the configuration associated with this Pool.
   * Statistics are reset on each start.
   *
   * @throws PoolConfigException
   */
  @Override
  public synchronized void start() throws JDBCPoolsException{
    // Watch for redundant start requests.
    if ( ! isPoolActive() ) {
      _adminLogger.log("2300", JDBCPoolsLogger.DEBUG, getName());
      // Ensure that the pool is valid to start.
      _config.validate();

      // These counters restart from zero, but the orphan count is kept.
      _totalConnsServed = 0;
      _connCreateErrors = 0;
      _connRequestTimeouts = 0;
      _lastErrTime = 0L;
      _lastErr = null;
      _connUsageErrors = 0;
      // Connections handed out before this moment count as fetched before a flush and are
      // discarded when released.
      _lastFlushTime = System.currentTimeMillis();
      // Connections still out from a soft stop become orphans, so their release returns no permit.
      if ( isPoolStopping() ) {
        removeConnections(true);
        _poolState = POOL_STATE_STOPPED;
      }
      initializePool();
      _adminLogger.log("2301", JDBCPoolsLogger.DEBUG, getName());
    }
    else {
      // Start is refused only when already started; a stopping pool passes the check above.
      throw new PoolConfigException(BUNDLE_NAME, "2116", getName(), CLASS_LOADER);
    }
  }

  /**
   * Gracefully stop a connection pool.<br/>
   * Unused connections are removed; if outstanding connections remain,
   * the pool stays in the stopping state until the last one is released.
   *
   * @throws PoolConfigException
   */
  @Override
  public synchronized void softStop() throws JDBCPoolsException{
    if (isPoolActive()) {
      // Close the Gates to Incoming requests.
      _adminLogger.log("2302", JDBCPoolsLogger.DEBUG, getName());
      // The gate closes first so no new request takes a permit while idle connections are removed.
      _poolGate.closePool();

      // Remove all Un-used connections.
      // If connections remain outstanding, the pool should STOP when the last
      // out-standing connection is released.
      int connsRemaining = removeConnections(false);
      // Outstanding connections remain, so the pool stays stopping until their release empties the
      // list.
      if ( connsRemaining > 0 ) {
        _poolState = POOL_STATE_STOPPING;
        _adminLogger.log("2304", JDBCPoolsLogger.DEBUG, getName());
      }
      else {
        _poolState = POOL_STATE_STOPPED;
        _adminLogger.log("2305", JDBCPoolsLogger.DEBUG, getName());
      }
    }
    else
      throw new PoolConfigException(BUNDLE_NAME, "2117", getName(), CLASS_LOADER);
  }

  /**
   * Instantly stop a connection pool.<br/>
   *
   * @throws PoolConfigException
   */
  @Override
  public synchronized void hardStop() throws JDBCPoolsException{
    // A hard stop is allowed from started or stopping.
    if ( ! isPoolStopped() ) {
      _adminLogger.log("2303", JDBCPoolsLogger.DEBUG, getName());
      // Close the Gates to Incoming requests.
      _poolGate.closePool();

      // Remove all connections.
      removeConnections(true);

      // Outstanding connections were dropped from the list and counted as orphans. They are closed
      // when their holders release them.
      _poolState = POOL_STATE_STOPPED;
      _adminLogger.log("2305", JDBCPoolsLogger.DEBUG, getName());
    }
    else
      throw new PoolConfigException(BUNDLE_NAME, "2118", getName(), CLASS_LOADER);
  }

  /**
   * Return the state condition approximation of the pool.
   *
   * @return 0 if stopped, 1 if stopping, 2 if started
   */
  @Override
  public synchronized int getState() {
    return _poolState;
  }

  /**
   * Test the validity of pool configuration by quickly creating a
   * connection and closing it immediately thereafter.
   */
  @Override
  public boolean test() {
    JDBCPooledConnection t = null;

    try {
      // Zero cached statements are used, and the connection is never added to the pool. A
      // constructor never yields null, so this returns true or throws.
      t = new JDBCPooledConnection(getUrl(), getUserId(), getPassword(), 0);
    }
    catch (ConnectionCreationException cse) {
      throw new PoolConfigException(BUNDLE_NAME, "2319", cse.getMessage(), CLASS_LOADER);
    }

    if ( t != null ) {
      closeConnection(t);
    }

    return ( t != null );
  }

  /**
   * Get the number of JDBCPooledConnections currently assigned to this pool.
   * @see #numIdleConnections()
   * @see #numOutstandingConnections()
   */
  @Override
  public int size() {
    return _poolConnections.size();
  }

  /**
   * Snapshot of the pooled connections in the pool at the time of the call.
   */
  @Override
  public synchronized IJDBCPooledConnectionStats[] getConnections() {
    IJDBCPooledConnectionStats[] conns = null;
    // The copy is taken under the pool's lock, so callers iterate a stable snapshot.
    Object[] objs = _poolConnections.toArray();

    conns = new IJDBCPooledConnectionStats[objs.length];

    for (int i = 0; i < objs.length; i++) {
      conns[i] = (IJDBCPooledConnectionStats) objs[i];
    }

    return conns;
  }

  /**
   * Provide an approximate count of available connections for use from the pool.
   * @see #numIdleConnections()
   * @see #numOutstandingConnections()
   */
  @Override
  public int numAvailableConnections() {
    return _poolGate.availablePermits();
  }

  /**
   * Provide a count of JDBCPooledConnections currently not in use.
   */
  @Override
  public int numIdleConnections() {
    // Size and outstanding count are read at different times, so the result is approximate under
    // concurrent use.
    return size() - numOutstandingConnections();
  }

  /**
   * Get the number of JDBCPooledConnections currently in use AND assigned to this pool.
   * @see #numIdleConnections()
   * @see #numAvailableConnections()
   */
  @Override
  public int numOutstandingConnections() {
    IJDBCPooledConnectionStats[] conns = getConnections();
    int rc = 0;

    for (IJDBCPooledConnectionStats nextConn : conns) {
      if ( nextConn.isInUse() ) {
        rc++;
      }
    }
    return rc;
  }

  /**
   * Get the number of JDBCPooledConnections that are marked as in use but
   * are no longer assigned (orphaned) to this pool.
   */
  @Override
  public int numOrphanedConnections() {
    return _numOrphans;
  }

  /**
   * Get the number of Connections that has been served to requestors.
   */
  @Override
  public int numConnectionsServed() {
    return _totalConnsServed;
  }

  /**
   * Get the number of Connection creation errors encountered while
   * attempting to create new connections.
   */
  @Override
  public int numConnectionCreateErrors() {
    return _connCreateErrors;
  }

  /**
   * Provide a count of the number of times a connection was discarded
   * because of an error during or after its use.
   */
  @Override
  public int numConnectionUsageErrors() {
    return _connUsageErrors;
  }

  /**
   * How many clients are we blocking waiting for pool to open up.
   */
  @Override
  public int numBlockedRequestors() {
    return _poolGate.getNumBlockedRequests();
  }

  /**
   * The number of times a connection request was made to the pool and the
   * pool could not offer a connection within the specified timeout.
   */
  @Override
  public int numConnectRequestTimeOuts() {
    return _connRequestTimeouts;
  }

  /**
   * Returns the time of the most recent error encountered by the pool
   */
  @Override
  public long getTimeOfMostRecentError(){
    return _lastErrTime;
  }
  
  /**
   * Returns the most recent error encountered by the pool
   */
  @Override
  public SQLException getMostRecentError(){
    return _lastErr;
  }
  
  /* Admin Configuration Methods */

  @Override
  public synchronized void saveConfigurationToFile(String inPath) throws PoolConfigException {
    // A null or empty path is rejected.
    if ( inPath != null && inPath.length() >= 1 ) {
      _adminLogger.log("2306", JDBCPoolsLogger.DEBUG, new Object[] { getName(), inPath });
      _config.storeToXML(inPath);
    }
    else {
      throw new PoolConfigException(BUNDLE_NAME, "2101", CLASS_LOADER);
    }
  }

  @Override
  public void setName(String name) throws PoolConfigException {
    // Settings change only when stopped; a stopping pool rejects changes too.
    gripeIfRunning();
    _config.setName(name);
  }

  @Override
  public String getName() {
    return _config.getName();
  }

  @Override
  public void setDescription(final String desc) throws PoolConfigException {
    gripeIfRunning();
    _config.setDescription(desc);
  }

  @Override
  public String getDescription() {
    return _config.getDescription();
  }

  @Override
  public void setUrl(final String url) throws PoolConfigException {
    gripeIfRunning();
    _config.setUrl(url);
  }

  @Override
  public String getUrl() {
    return _config.getUrl();
  }

  @Override
  public void setUserId(final String id) throws PoolConfigException {
    gripeIfRunning();
    _config.setUserId(id);
  }

  @Override
  public String getUserId() {
    return _config.getUserId();
  }

  @Override
  public void setPassManId(final String id) throws PoolConfigException {
    gripeIfRunning();
    _config.setPassManId(id);
  }

  @Override
  public String getPassManId() {
    return _config.getPassManId();
  }

  @Override
  public void setPassword(final String pw) throws PoolConfigException {
    gripeIfRunning();
    _config.setPassword(pw);
  }

  @Override
  public String getPassword() {
    return _config.getPassword();
  }

  @Override
  public void setDriverClass(final String cls) throws PoolConfigException {
    gripeIfRunning();
    _config.setDriverClass(cls);
  }

  @Override
  public String getDriverClass() {
    return _config.getDriverClass();
  }

  @Override
  public void setMinConnections(final int min) throws PoolConfigException {
    gripeIfRunning();
    _config.setMinConnections(min);
  }

  @Override
  public int getMinConnections() {
    return _config.getMinConnections();
  }

  @Override
  public void setMaxConnections(final int max) throws PoolConfigException {
    gripeIfRunning();
    _config.setMaxConnections(max);
  }

  @Override
  public int getMaxConnections() {
    return _config.getMaxConnections();
  }

  @Override
  public void setIdleSeconds(final int s) throws PoolConfigException {
    gripeIfRunning();
    _config.setIdleSeconds(s);
  }

  @Override
  public int getIdleSeconds() {
    return _config.getIdleSeconds();
  }

  @Override
  public void setCreateAttempts(final int num) throws PoolConfigException {
    gripeIfRunning();
    _config.setCreateAttempts(num);
  }

  @Override
  public int getCreateAttempts() {
    return _config.getCreateAttempts();
  }

  @Override
  public void setRampUpMilliseconds(final long ms) throws PoolConfigException {
    gripeIfRunning();
    _config.setRampUpMilliseconds(ms);
  }

  @Override
  public long getRampUpMilliseconds() {
    return _config.getRampUpMilliseconds();
  }

  @Override
  public void setBackOffMilliseconds(final long ms) throws PoolConfigException {
    gripeIfRunning();
    _config.setBackOffMilliseconds(ms);
  }

  @Override
  public long getBackOffMilliseconds() {
    return _config.getBackOffMilliseconds();
  }

  @Override
  public void setMaxCachedStatements(final int num) throws PoolConfigException {
    gripeIfRunning();
    _config.setMaxCachedStatements(num);
  }

  @Override
  public int getMaxCachedStatements() {
    return _config.getMaxCachedStatements();
  }

  /* PRIVATE SUPPORT METHODS */

  private void gripeIfRunning() throws PoolConfigException {
    if ( ! isPoolStopped() ) {
      throw new PoolConfigException(BUNDLE_NAME, "2119", getName(), CLASS_LOADER);
    }
  }

  
  /*******************************************************************************
   * JDBCConnectionPoolUser  Methods
   ******************************************************************************/
  
  /**
   * Get a connection for use from the connection pool for the specified alias.
   * <br/>
   * Helper method that calls getConnection with a wait of 0 seconds.
   *
   * @param aliasName
   * @param clientId
   *
   * @return the connection, or null if none became available
   *
   * @throws PoolUserException
   */
  @Override
  public IJDBCPooledConnection getConnection(String aliasName, String clientId) throws PoolUserException {
    return getConnection(aliasName, clientId, 0);
  }
  
  /**
   * Get a connection for use from the Connection Pool for the specified alias,
   * waiting a specified number of seconds for the connection to avail should
   * the pool momentarily be exhausted.
   *
   * @param aliasName
   * @param clientId Must not be null or empty.<br/>
   *    If a connection is returned by the call, it must later be released
   *    through a call to releaseConnection.
   * @param timeoutSeconds The maximum number of seconds to wait to receive
   *    an available connection from the pool.
   *
   * @throws PoolUserException
   * @throws PoolNotInitializedException
   *
   * @return the connection; may be null if no Connection becomes available.
   */
  @Override
  public IJDBCPooledConnection getConnection(String aliasName, String clientId, int timeoutSeconds)
    throws PoolUserException, PoolNotInitializedException {

    JDBCPoolsAdmin mgr = JDBCPools.getPoolsAdmin();

    // Check whether aliasName is legal and
    // if this pool has been initialized for use with aliasName.
    String poolName = mgr.getPoolAffinity(aliasName);
    // The alias must map to this pool by name. Both checks run before any permit is taken.
    if ( poolName == null || ! poolName.equals(getName()) ) {
    	throw new PoolUserException(
        BUNDLE_NAME, "2504", new Object[] { aliasName, getName() }, CLASS_LOADER);
    }

    // Check for null and valid clientId.
    if ( clientId == null || clientId.length() < 1 ) {
      throw new PoolUserException(BUNDLE_NAME, "2501", CLASS_LOADER);
    }

    _userLogger.log("2402", JDBCPoolsLogger.TRACE, new Object[] { clientId, aliasName });

    IJDBCPooledConnection conn = null;

    // Get a connection from the Pool.
    long waitTime = timeoutSeconds * 1000L;

    // The long multiply avoids int overflow: 5 seconds gives 5000 ms. A timeout of 0 means no
    // waiting.
    conn = getAvailConnection(waitTime);

    if ( conn != null ) {
      ((JDBCPooledConnection) conn).setClientAlias(aliasName);
      ((JDBCPooledConnection) conn).setClientId(clientId);
      String tn = Thread.currentThread().getName();
      ((JDBCPooledConnection) conn).setClientThreadName(tn);
      // The thread id recorded here keys the per-thread tally on release, whichever thread does
      // the release.
      long tid = Thread.currentThread().getId();
      ((JDBCPooledConnection) conn).setClientThreadId(tid);

      // Check to see if the thread already has an outstanding connection.
      checkForOustandingConns(tid, clientId, aliasName);
    }

    return conn;
  }

  /**
   * Return a connection to the Pool.
   *
   * @param c Connection to release.
   *
   * @throws PoolUserException
   */
  @Override
  public void releaseConnection(IJDBCPooledConnection c) throws PoolUserException {
    releaseConnection(c, null);
  }

  /**
   * Return a connection to the Pool and specify if any SQLException was
   * incurred while the connection was in use.
   *
   * @param c Connection to release.
   * @param x Any SQLException that was generated while connection was in use,
   * or null if none.
   *
   * @throws PoolUserException
   */
  @Override
  public void releaseConnection(IJDBCPooledConnection c, SQLException x) throws PoolUserException {
    releaseConnection(c, x, false);
  }

  /**
   * Return a connection to the Pool, specify if any SQLException was
   * incurred while the connection was in use, and specify if the pool
   * should be flushed.
   *
   * @param c Connection to release.
   * @param x Any SQLException that was generated while connection was in use,
   * or null if none.
   * @param inFlushThePool If true, this connection is discarded and all idle
   * connections of the pool are flushed; connections fetched before the flush
   * are discarded when they are released.
   *
   * @throws PoolUserException
   */
  @Override
  public void releaseConnection(IJDBCPooledConnection c, SQLException x, boolean inFlushThePool) throws PoolUserException {

    if ( c == null )
      throw new PoolUserException(BUNDLE_NAME, "2503", getName(), CLASS_LOADER);

    // validate connection source
    IJDBCPooledConnectionStats ICw = (IJDBCPooledConnectionStats) c;

    String sourcePool = ICw.getPoolName();
    // Only connections from a pool of the same name are accepted.
    if ( ! getName().equals(sourcePool) )
      throw new PoolUserException(BUNDLE_NAME, "2502", getName(), CLASS_LOADER);

    // A connection not in use is ignored, so a second release has no effect.
    if ( ((JDBCPooledConnection)c).isInUse() ) {
      releaseConnectionInUse((JDBCPooledConnection)c, x, inFlushThePool);
    }

  }
  
  protected void releaseConnectionInUse(JDBCPooledConnection c, SQLException x, boolean inFlushThePool)
    throws PoolUserException {
    
    String cli = c.getClientId();
    String ali = c.getAliasName();
    _userLogger.log("2403", JDBCPoolsLogger.TRACE, new Object[] { cli, ali });

    // Keep a running tally of outstanding connections per client thread.
    long tid = c.getClientThreadId();
    // The per-thread tally goes down before any discard path is chosen, so every release path
    // updates it exactly once.
    decrementOutstandingConnFor(tid);

    // If Pool is not Active, dis-associate and close connection.
    // Cease further processing.
    boolean done = checkForPoolNotActiveOrOrphan(c);
    // The order matters. Stopped or orphan is checked first, then fetched before the last flush,
    // then a flush request, then a usage error, and only then a normal return to the pool.
    if (!done) {

      // If the connection was fetched before the last flush,
      // discard it.
      if (connectionFetchedBeforeFlush(c)) {

        removeActiveConnection(c);
        _userLogger.log("2408", JDBCPoolsLogger.INFO, new Object[] {cli, ali});
      } else if (inFlushThePool) {
        // Client asked for a flush: discard this connection and flush the pool.
        removeActiveConnection(c);

        // Moving the flush time forward marks every connection handed out up to now as fetched
        // before the flush. Each of them is discarded when its holder releases it.
        resetFlushTime();
        Object pKeys[] = new Object[] {_lastFlushTime, cli, ali};
        _userLogger.log("2409", JDBCPoolsLogger.INFO, pKeys);
        flushThePool();
      } else if (indicatesFailedConnection(x)) {
        removeFailedConnection(c, x);
      } else {
        releaseThis(c);
      }
    }

    // This runs on every path, including discards, so the connection never stays marked in use
    // after release.
    c.releaseIfInUse();
  }

  private void adjustCountsForReleasedConn() {
    _poolGate.releaseResource();
  }
  
  /**
   * If the Pool is NOT in an active state or the supplied connection c
   * is not accounted for in the pool - as when it is an orphan, then
   * discard the connection and return true.
   *
   * @param c
   * @return true if the connection was discarded, false otherwise
   */
  protected boolean checkForPoolNotActiveOrOrphan(JDBCPooledConnection c){
    boolean rc = false;

    if ( ! isPoolActive() || isOrphan(c) ) {
      rc = true;
      // This is captured before removal because the connection is never in the list afterwards and
      // would always look like an orphan.
      boolean wasOrphan = isOrphan(c);
      // removeConnection returns no permit, unlike removeActiveConnection. The stop that leads
      // here already closed the gate.
      removeConnection(c);
      
      if ( wasOrphan ) {
        // The orphan count never drops below zero.
        _numOrphans -= _numOrphans > 0 ? 1 : 0;
      }
      // If this is the last remaining connection for a stopping pool,
      // set the pool state to STOPPED.
      if ( isPoolStopping() && size() == 0 ) {
        // This completes a soft stop. The pool reaches stopped only when the last outstanding
        // connection comes back.
        _poolState = POOL_STATE_STOPPED;
      }
    }

    return rc;

  }  

  private void resetFlushTime(){
    _lastFlushTime = System.currentTimeMillis();
  }
  
  /**
   * Flush the idle connections from the pool: close the gates,
   * remove unused connections and reopen the gates with the
   * permits that were available.
   **/
  protected synchronized void flushThePool(){
    // Close the Gates.
    int permitsToRelease = _poolGate.closePool();

    // closePool returns the permits that were free, and reopening with the same count leaves the
    // permits of outstanding connections to come back on release. For example, with max 10 and 3
    // out, 7 are taken and 7 returned.
    _userLogger.log("2410", JDBCPoolsLogger.INFO, new Object[] { permitsToRelease });

    // Remove all Un-used connections.
    removeConnections(false);

    // Open the gates to ready the pool for new connection requests.
    _poolGate.openPool(permitsToRelease);

    _userLogger.log("2411", JDBCPoolsLogger.INFO, new Object[] { numAvailableConnections() });
  }

  
  protected boolean connectionFetchedBeforeFlush(JDBCPooledConnection c) {
    // The test is <=, so a fetch in the same millisecond as the flush counts as before it.
    return ( c.getTimeFetched() <= _lastFlushTime );
  }

  protected boolean indicatesFailedConnection(SQLException x) {
    // Any non-null exception, whatever its cause, discards the connection.
    return (x != null);
  }

  /**
   * Remove this connection from the pool.
   *
   * @param c
   * @param x
   */
  protected void removeFailedConnection(JDBCPooledConnection c, SQLException x) {

    // Update Pool Statistics so it can be monitored for error stats,
    // and close the connection.
    _connUsageErrors = _connUsageErrors < Integer.MAX_VALUE ? ++_connUsageErrors : _connUsageErrors;
    _lastErrTime = System.currentTimeMillis();
    _lastErr = x;
    removeActiveConnection(c);

    // Log that it happened.
    _userLogger.log("2404", JDBCPoolsLogger.WARN, x.toString());

  }

  /**
   * This is the normal processing path for a connection to be released.
   *
   * @param c
   */
  protected void releaseThis(JDBCPooledConnection c) {
    // This check repeats the one in releaseConnectionInUse, with the same outcome.
    if (connectionFetchedBeforeFlush(c)) {
      removeActiveConnection(c);
    _userLogger.log("2408", JDBCPoolsLogger.INFO,new Object[] {
      c.getClientId(), c.getAliasName() });
    } else {
      try {
        c.reset();
        // The permit goes back only after a successful reset. On a failed reset,
        // removeActiveConnection returns it instead.
        adjustCountsForReleasedConn();
      } catch (SQLException sqle) {
        // The connection reset failed; terminate this connection.
        _adminLogger.log("2406", JDBCPoolsLogger.WARN, sqle.getLocalizedMessage());
        removeActiveConnection(c);
        _connUsageErrors = _connUsageErrors < Integer.MAX_VALUE ? ++_connUsageErrors : _connUsageErrors;
        _lastErrTime = System.currentTimeMillis();
        _lastErr = sqle;
      }
    }
  }

  

  /*****************************************************
   * Scavenger Methods
   ****************************************************/
  
  /**
   * Remove connections that have been idle longer than the configured
   * idle seconds, without dropping below the minimum number of connections.<br/>
   * This method should be invoked periodically to clear the pool of
   * stale connections.
   */
  public void pruneExpiredConnections() {

    _evictLogger.log("2200", JDBCPoolsLogger.TRACE, getName());

    // Determine how many connections are eligible for removal
    // without going below the minimum connections.
    int surplus = Math.max(_poolConnections.size() - getMinConnections(), 0);

    // For example, 7 connections with a minimum of 3 gives a surplus of 4, and 30 idle seconds
    // gives a 30000 ms limit.
    if (surplus > 0){
      long idleMSecs = 1000L * getIdleSeconds();
      // The pruning loop works on a copy, so removals from the list do not disturb it.
      JDBCPooledConnection conns[] = (JDBCPooledConnection[]) _poolConnections.toArray(new JDBCPooledConnection[0]);
      pruneConnections(conns, idleMSecs, surplus);
    }

  }


  /**
   * Given an array of JDBCPooledConnections,
   * prune any JDBCPooledConnection that is prunable for the idle limit but
   * do not close more than inMaxClosed.
   *
   * Removed connections are closed.
   *
   * @param inConns
   * @param inIdleLimit
   * @param inMaxClosed
   */

  private void pruneConnections(JDBCPooledConnection[] inConns, long inIdleLimit, int inMaxClosed){
    int connsClosed = 0;
    for (JDBCPooledConnection nextConn: inConns){
      if (nextConn.isPrunable(inIdleLimit)){
        _evictLogger.log("2201", JDBCPoolsLogger.DEBUG);

        // No permit is returned here: idle connections hold none.
        removeConnection(nextConn);

        // The loop stops at the surplus, so pruning never takes the pool below its minimum.
        if (++connsClosed >= inMaxClosed) {
          break;
        }
      }
    }
  }

  /* State Test Methods */
  private boolean isPoolActive() {
    return getState() == POOL_STATE_ACTIVE;
  }

  private boolean isPoolStopped() {
    return getState() == POOL_STATE_STOPPED;
  }

  private boolean isPoolStopping() {
    return getState() == POOL_STATE_STOPPING;
  }

  /**
   * test to see if the specified c is orphaned from
   * this pool.
   *
   * @param c The connection to test.
   *
   * @return true if c does not belong to this Pool.
   */
  private boolean isOrphan(IJDBCPooledConnection c){
    return !_poolConnections.contains(c);
  }

  /**
   * Load the JDBC Driver based on the Driver Class name
   * specified in the Pool's configuration.
   *
   * @throws PoolConfigException
   */
  private void initializeDriver() throws PoolConfigException {
    _adminLogger.log("2307", JDBCPoolsLogger.DEBUG, new Object[] { getDriverClass(), getName() });
    try {
      // Loading the class runs its static initializer. Catching Throwable also turns linkage
      // errors into a config error.
      Class.forName(getDriverClass());
    }
    catch (Throwable t) {
      throw new PoolConfigException(BUNDLE_NAME, "2120", new Object[] { getDriverClass(), t.getMessage() }, CLASS_LOADER);
    }
  }

  /**
   * Creates the minimum number of connections for the Pool.<br/>
   * Once the Pool is populated, the gates are opened and the Pool
   * is accepting connection requests.
   *
   * @throws PoolConfigException
   */
  private void initializePool() throws PoolConfigException {
    _adminLogger.log("2308", JDBCPoolsLogger.DEBUG, getName());

    // The list's lock is held through every ramp-up sleep, so removals wait until the pool is
    // populated.
    synchronized (_poolConnections) {
      for (int i = 1; i <= getMinConnections(); i++) {
        JDBCPooledConnection n = createConnection();

        if (n != null) {
          _poolConnections.addElement(n);

          // Pause for the configured ramp-up period between creations.
          try { Thread.sleep(getRampUpMilliseconds()); } catch (InterruptedException ie) { }
        }
        else {
          _adminLogger.log("2309", JDBCPoolsLogger.WARN, getName());
        }
      }
    }

    // Creating fewer than the minimum only warns. The pool fails to start only when a minimum
    // above zero yields no connections at all.
    if ( size() < getMinConnections() ) {
      _adminLogger.log("2310", JDBCPoolsLogger.WARN);
    }
    else {
      _adminLogger.log("2318", JDBCPoolsLogger.INFO, new Object[] { getName(), size() } );
    }

    // Fail if connections are required but none could be created.
    if ( getMinConnections() != 0 && size() <= 0 )
      throw new PoolConfigException(BUNDLE_NAME, "2131", getName(), CLASS_LOADER);

    // Open the Pool for business.
    _poolGate.openPool(getMaxConnections());
    // The gate opens with max, not with the current size; connections beyond those created are
    // made on demand. The state is set last, so a failure above leaves the pool stopped.
    _poolState = POOL_STATE_ACTIVE;
  }

  private JDBCPooledConnection createConnection() {
    JDBCPooledConnection pc = null;

    int n = 1;
    // This returns null if every attempt fails or if attempts are below 1. The back-off sleep also
    // follows the last failed attempt.
    while ( n <= getCreateAttempts() ) {
      try {
        pc = new JDBCPooledConnection(getUrl(), getUserId(), getPassword(), getMaxCachedStatements());
        pc.setPoolName(getName());
        break;
      }
      catch (ConnectionCreationException cce) {
        // Record the error, log it and retry up to the configured number of attempts.
        _connCreateErrors = _connCreateErrors < Integer.MAX_VALUE ? ++_connCreateErrors : _connCreateErrors;
        _lastErrTime = System.currentTimeMillis();
        _lastErr = cce.getSQLException();
        String reason = _lastErr != null ? _lastErr.getMessage() : cce.getMessage();
        _adminLogger.log("2311", JDBCPoolsLogger.WARN, reason);

        // Sleep for the configured Back Off time before the next attempt.
        try {
          Thread.sleep(getBackOffMilliseconds());
        }
        catch (InterruptedException ie) { }

        n++;
      }
    }

    return pc;
  }

  /**
   * Get an available connection from the pool waiting a maximum
   * of waitTime milliseconds for an available connection.
   *
   * May return null if timeout elapses before obtaining a connection from
   * the pool.
   *
   * @param waitTime
   * @return the connection, or null
   */
  private IJDBCPooledConnection getAvailConnection(long waitTime) {
    JDBCPooledConnection conn = null;

    // A permit is taken before any connection is looked at. Permits, not list size, limit how many
    // connections are out at once.
    if ( _poolGate.waitForResource(waitTime) ) {

      // Try to find an available connection in the pool.
      synchronized (_poolConnections) {
        for (int i = 0; i < size(); i++ ) {
          conn = _poolConnections.elementAt(i);
          if ( conn.useIfAvailable() ) {
            break;
          }
          conn = null;
        }
      }
      if ( conn != null ) {
        incrementTotalConnsServed();
        return conn;
      }
      _adminLogger.log("2312", JDBCPoolsLogger.DEBUG);

      // If no connection is available in our Pool, create a new one and
      // add it to the pool.
      conn = createConnection();
      if ( conn != null ) {
        synchronized (_poolConnections) {
          // The new connection is marked in use for this caller before it joins the list, so no
          // other scan can claim it.
          conn.useIfAvailable();
          _poolConnections.addElement(conn);
        }
        
        incrementTotalConnsServed();
      }
      else {
        _adminLogger.log("2313", JDBCPoolsLogger.WARN, getName());
        // Creation failed, so the permit just taken goes back. Otherwise each failed creation
        // would shrink the pool's capacity for good.
        _poolGate.releaseResource(); // free up the semaphore.
      }
    }
    else {
      // Was not able to get a connection.
      _userLogger.log( (waitTime == 0L ? "2407" : "2400"), JDBCPoolsLogger.DEBUG);
      // Zero-wait misses count as timeouts too.
      incrementConnRequestTimeouts();
    }

    return conn;
  }

  /** Increment the number of Times a Connection was successfully
   * requested from this Pool
   */
  private void incrementTotalConnsServed() {
    // This counter, like the other statistics, stops at Integer.MAX_VALUE instead of wrapping
    // negative.
    synchronized (this) {
      _totalConnsServed = _totalConnsServed < Integer.MAX_VALUE ? ++_totalConnsServed : _totalConnsServed;
    }
  }

  /**
   * Increment the number of times clients have waited for connections
   * from the pool, timed out waiting, and failed to get one.
   */
  private void incrementConnRequestTimeouts() {
    synchronized (this) {
      _connRequestTimeouts = _connRequestTimeouts < Integer.MAX_VALUE ? ++_connRequestTimeouts : _connRequestTimeouts;
    }
  }

  /**
   * Close a connection and remove it from the pool.
   *
   * @param conn
   */
  private void removeConnection(IJDBCPooledConnection conn) {
    // The connection is closed even when it is no longer in the list.
    closeConnection(conn);

    synchronized (_poolConnections) {
      if (_poolConnections.contains(conn)) {
        _poolConnections.removeElement(conn);
        
        _adminLogger.log("2314", JDBCPoolsLogger.DEBUG);
      }
      else {
        _adminLogger.log("2315", JDBCPoolsLogger.DEBUG);
      }      
    }
  }

  /**
   * Remove a connection that was in use and release its permit.
   *
   * @param conn
   */
  private void removeActiveConnection(IJDBCPooledConnection conn) {
    removeConnection(conn);
    adjustCountsForReleasedConn();
  }

  /**
   * Close a connection, rolling back any uncommitted work first.
   *
   * @param conn
   */
  private void closeConnection(IJDBCPooledConnection conn) {
    try {
      if ( conn.isClosed() ) {
        return;
      }
      // Uncommitted work is rolled back before closing. Errors here are only logged, so closing
      // still proceeds.
      if ( ! conn.getAutoCommit() ) {
        conn.rollback();
      }
    }
    catch (SQLException sqle) {
      _adminLogger.log("2320", JDBCPoolsLogger.INFO, sqle.toString());
    }

    try {
      ((JDBCPooledConnection)conn)._close();
    }
    catch (SQLException sqe) {
      _adminLogger.log("2316", JDBCPoolsLogger.WARN, sqe.toString());
    }
  }

  /**
   * Remove all available connections from the pool.
   * When hardStop is true, outstanding connections are removed as well
   * and counted as orphans.
   *
   * @return the number of connections remaining in the pool
   */
  private int removeConnections(boolean hardStop) {

    int sz = 0;    // need to capture count of remaining conns inside sync block.

    _adminLogger.log("2317", JDBCPoolsLogger.WARN, getName());

    synchronized (_poolConnections) {
      for (Iterator<JDBCPooledConnection> iter = _poolConnections.iterator(); iter.hasNext(); ) {
        JDBCPooledConnection entry = iter.next();

        // A hard stop takes in-use connections out of the list too.
        if ( hardStop || entry.isAvailable() ) {
          iter.remove();
          // Only idle connections are closed here. In-use ones stay open for their holders and are
          // counted as orphans.
          if ( entry.isAvailable() ) {
            closeConnection(entry);
          }
          else {
            _numOrphans = _numOrphans < Integer.MAX_VALUE ? ++_numOrphans : _numOrphans;
          }
        }
      }
      // The count is read inside the lock so it matches the removals just made.
      sz = size();
    }


    // Return num connections remaining in the pool
    return sz;
  }

  /**
   * If the thread already holds an outstanding connection, increment
   * its count and log it; otherwise add the tid with a count of 1.
   *
   * @param tid
   * @param clientId
   * @param alias
   */
  private void checkForOustandingConns(long tid, String clientId, String alias) {

    // Entries are keyed by the thread id as a string.
    String tidStr = String.valueOf(tid);
    synchronized (_clientsWithConns) {
      if (_clientsWithConns.containsKey(tidStr)) {
        Integer cnt = _clientsWithConns.get(tidStr);
        int i = cnt + 1;
        // A thread's second and later concurrent connections are logged, so one thread holding
        // several connections shows up.
        _clientsWithConns.put(tidStr, i);
        _userLogger.log("2401", JDBCPoolsLogger.DEBUG, new Object[] { clientId, alias, Long.valueOf(tid) });
      }
      else {
        _clientsWithConns.put(tidStr, 1);
      }
    }
  }

  /**
   * Decrement the count of outstanding connections for a client thread,
   * removing the entry when it reaches zero.
   *
   * @param tid
   */
  private void decrementOutstandingConnFor(long tid) {

    String tidStr = String.valueOf(tid);
    synchronized (_clientsWithConns) {
      Integer cnt = _clientsWithConns.get(tidStr);
      if ( cnt != null ) {
        int i = cnt - 1;
        // The entry is removed at zero so the map holds only threads with outstanding connections.
        if ( i > 0 ) {
          _clientsWithConns.put(tidStr, i);
        }
        else {
          _clientsWithConns.remove(tidStr);
        }
      }
    }
  }

}
