package com.talrero.sc.distributedlocking.impl.jdbc;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.distributedlocking.ConflictingLockException;
import com.talrero.sc.distributedlocking.DatabaseConnectionListener;
import com.talrero.sc.distributedlocking.DistributedLockingException;
import com.talrero.sc.distributedlocking.Lock;
import com.talrero.sc.distributedlocking.LockState;
import com.talrero.sc.distributedlocking.LockType;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.sql.DataSource;

/**
 * Keeps distributed locks in two tables. WM_EXCL_DIST_LOCK holds one row per target, of exclusive
 * or shared type. WM_SHAR_DIST_LOCK holds one row per shared holder and points at the
 * exclusive-table row through EXCL_LOCK_ID. For a shared target, LOCK_SHARE_COUNT on the exclusive
 * row follows the number of those rows. Each public operation takes its own connection from
 * getConnection and ends with cleanup.
 */
public class JdbcLockDbManager {

  /** resource bundle for messages */
  private static final String BUNDLE_NAME = JdbcLockFactory.BUNDLE_NAME;
  
  /** resource bundle for messages */
  private static final ResourceBundle BUNDLE = JdbcLockFactory.BUNDLE;
  
  /** resource bundle loader */
  private static final ClassLoader LOADER = 
    ResourceHelper.getClassLoader(JdbcLockFactory.class);
  
  /** name of exclusive lock table */
  private static final String EXCL_TBL_NAME = "WM_EXCL_DIST_LOCK";
  
  /** insert exclusive lock statement */
  static final String EXCL_ADD_SQL =
    "INSERT INTO " + EXCL_TBL_NAME + 
    " (EXCL_LOCK_ID, TARGET_ID, LOCK_HOLDER, LOCK_TYPE, LOCK_SHARE_COUNT, LOCK_TIMESTAMP)" +
    " VALUES(?,?,?,?,?,?)";
  
  /** delete exclusive lock by lock ID statement */
  static final String EXCL_DROP_BY_ID_SQL =
    "DELETE FROM " + EXCL_TBL_NAME + " WHERE EXCL_LOCK_ID=? AND LOCK_SHARE_COUNT <= ?";
  
  /** select exclusive lock fragment starter statement */
  static final String EXCL_SEL_FRAG_NO_WHERE_SQL =
    "SELECT EXCL_LOCK_ID, TARGET_ID, LOCK_HOLDER, LOCK_TYPE, LOCK_SHARE_COUNT, LOCK_TIMESTAMP"
    + " FROM " + EXCL_TBL_NAME;
  
  /** select exclusive lock statement by type */
  static final String EXCL_SEL_EXCL_SQL =
    EXCL_SEL_FRAG_NO_WHERE_SQL + " WHERE LOCK_TYPE='" + LockType.EXCLUSIVE.getAbbrev() + '\'';

  /** select exclusive lock statement by ID */
  static final String EXCL_SEL_BY_ID_SQL =  
    EXCL_SEL_FRAG_NO_WHERE_SQL + " WHERE EXCL_LOCK_ID=?";

  /** select exclusive lock statement by target */
  static final String EXCL_SEL_BY_TARGET_SQL = 
    EXCL_SEL_FRAG_NO_WHERE_SQL + " WHERE TARGET_ID=?";
  
  /** select exclusive lock statement by target and holder */
  static final String EXCL_SEL_BY_TARGET_HOLDER_SQL = 
    EXCL_SEL_FRAG_NO_WHERE_SQL + " WHERE TARGET_ID=? AND LOCK_HOLDER=? AND LOCK_TYPE='"
    + LockType.EXCLUSIVE.getAbbrev() + '\'';
  
  /** select lock type for target statement */
  static final String EXCL_SEL_TYPE_BY_TARGET_SQL =
    "SELECT LOCK_TYPE FROM " + EXCL_TBL_NAME + " WHERE TARGET_ID=?";
  
  /** select exclusive lock before cutoff time statement */
  static final String EXCL_SEL_OLD_SQL =
    EXCL_SEL_FRAG_NO_WHERE_SQL + " WHERE LOCK_TYPE='" + LockType.EXCLUSIVE.getAbbrev() + 
    "' AND LOCK_TIMESTAMP<?";
  
  /** increment exclusive lock's share count statement */
  static final String EXCL_INCR_COUNT_SQL =
    "UPDATE " + EXCL_TBL_NAME + " SET LOCK_SHARE_COUNT = LOCK_SHARE_COUNT + 1 WHERE TARGET_ID=?"
    + " AND LOCK_TYPE='" + LockType.SHARED.getAbbrev() + '\'';
  
  /** decrement exclusive lock's share count statement */
  static final String EXCL_DECR_COUNT_SQL =
    "UPDATE " + EXCL_TBL_NAME + " SET LOCK_SHARE_COUNT = LOCK_SHARE_COUNT - 1 WHERE EXCL_LOCK_ID=?"
    + " AND LOCK_TYPE='" + LockType.SHARED.getAbbrev() + '\'';
  
  /** promote exclusive lock statement */
  static final String EXCL_PROMOTE_SQL =
    "UPDATE " + EXCL_TBL_NAME + " SET LOCK_TYPE='" 
    + LockType.EXCLUSIVE.getAbbrev() + 
    "', LOCK_SHARE_COUNT=1 WHERE EXCL_LOCK_ID=? AND LOCK_SHARE_COUNT=?";
  
  /** name of shared lock table */
  private static final String SHARE_TBL_NAME = "WM_SHAR_DIST_LOCK";

  /** select exclusive orphan locks */
  static final String EXCL_FIND_ORPHANS_SQL = 
		    "SELECT EXCL_LOCK_ID" +
		    " FROM " + EXCL_TBL_NAME +
		    " WHERE LOCK_TYPE='" + LockType.SHARED.getAbbrev() + 
		    "' AND NOT EXISTS " +
		    "( SELECT 1 FROM " + SHARE_TBL_NAME +
		    " WHERE " + EXCL_TBL_NAME + ".EXCL_LOCK_ID=" + SHARE_TBL_NAME + ".EXCL_LOCK_ID" +
		    " )";
  
  /** delete exclusive orphan locks */
  static final String EXCL_PURGE_SQL = "DELETE FROM " + EXCL_TBL_NAME +
	    " WHERE LOCK_TYPE = '" + LockType.SHARED.getAbbrev() + 
	    "' AND NOT EXISTS ( SELECT 1 FROM " + SHARE_TBL_NAME + 
	    " WHERE " + EXCL_TBL_NAME + ".EXCL_LOCK_ID = " + SHARE_TBL_NAME + ".EXCL_LOCK_ID )";

  
  /** insert shared lock statement */
  static final String SHARE_ADD_SQL =
    "INSERT INTO " + SHARE_TBL_NAME + 
    " (SHAR_LOCK_ID, LOCK_HOLDER, EXCL_LOCK_ID, LOCK_TIMESTAMP)" +
    " VALUES(?,?,?,?)";
  
  /** delete shared lock by lock ID statement */
  static final String SHARE_DROP_BY_ID_SQL =
    "DELETE FROM " + SHARE_TBL_NAME + " WHERE SHAR_LOCK_ID=?";
  
  /** join of all fields */
  static final String JOIN_SEL_ALL_SQL =
    "SELECT " + EXCL_TBL_NAME + ".EXCL_LOCK_ID, " + EXCL_TBL_NAME + ".TARGET_ID, " +
    EXCL_TBL_NAME + ".LOCK_HOLDER, " + EXCL_TBL_NAME + ".LOCK_TYPE, " +
    EXCL_TBL_NAME + ".LOCK_SHARE_COUNT, " + EXCL_TBL_NAME + ".LOCK_TIMESTAMP, " +
    SHARE_TBL_NAME + ".SHAR_LOCK_ID, " + SHARE_TBL_NAME + ".LOCK_HOLDER, " +
    SHARE_TBL_NAME + ".EXCL_LOCK_ID, " + SHARE_TBL_NAME + ".LOCK_TIMESTAMP" +
    " FROM " + EXCL_TBL_NAME + ", " + SHARE_TBL_NAME +
    " WHERE " + EXCL_TBL_NAME + ".EXCL_LOCK_ID=" +
      SHARE_TBL_NAME + ".EXCL_LOCK_ID" +
    " AND " + EXCL_TBL_NAME + ".LOCK_TYPE='" + LockType.SHARED.getAbbrev() + '\'';
  
  /** select shared lock statement by shared lock ID */
  static final String JOIN_SEL_SINGLE_ID_SQL =
    JOIN_SEL_ALL_SQL + " AND SHAR_LOCK_ID=?";
  
  /** select shared lock statement by target */
  static final String JOIN_SEL_BY_TARGET_SQL =
    JOIN_SEL_ALL_SQL +
    " AND " + EXCL_TBL_NAME + ".TARGET_ID=?";
  
  /** select shared lock statement by holder and target */
  static final String JOIN_SEL_BY_TARGET_HOLDER_SQL =
    JOIN_SEL_ALL_SQL +
    " AND " + EXCL_TBL_NAME + ".TARGET_ID=?" +  
    " AND " + SHARE_TBL_NAME + ".LOCK_HOLDER=?";
  
  /** select locks before cutoff time statement */
  static final String JOIN_SEL_OLD_SQL =
    JOIN_SEL_ALL_SQL +
    " AND " + SHARE_TBL_NAME + ".LOCK_TIMESTAMP<?";
  
  
  /** factory configuration */
  private JdbcLockFactoryConfig _config;

  /** naming service context */
  private Context context;
  /**
   * Disclosed for test class only.
   * This is a listener to allow the test case to trigger SQL errors
   * in places where it is difficult to do so from the JDBC directly */
  private DatabaseConnectionListener _dbConnListener = null;
  
  /**
   * Full constructor.  Do not initialize Derby here.
   * @param      inConfig  IN - factory configuration
   *
   */
  public JdbcLockDbManager(JdbcLockFactoryConfig inConfig) {
    super();
    // getConnection reads the data-source alias and timeout from the configuration, so it is
    // required. Tables are created separately through initDerbyTables.
    if (inConfig == null) {
      throw new IllegalArgumentException(BUNDLE.getString("JdbcLockDbManager.nullConfig"));
    }
    _config = inConfig;
  }

  /**
   * Lock creation method. Depending on the type of lock, the appropriate 
   * method helper is used.
   *
   * @param      inType  IN - type
   * @param      inTarget  IN - target ID
   * @param      inHolder  IN - holder of lock
   * @return  a lock object as requested
   * @exception  ConflictingLockException if target already locked in conflicting way
   * @exception  DistributedLockingException wraps other problems
   */
  public JdbcLockWrapper createLock(LockType inType, String inTarget, String inHolder) 
    throws ConflictingLockException, DistributedLockingException {
    
    JdbcLockWrapper returnLock = null;
    // Any type other than EXCLUSIVE, null included, takes the shared path.
    if (LockType.EXCLUSIVE == inType) {
      returnLock = createExclusiveLock(inTarget, inHolder);
    } else {
      returnLock = createSharedLock(inTarget, inHolder);
    }
    
    return returnLock;
  }


  /**
   * Promote lock method. If successful, a new exclusive lock is created from
   * inLock's information, and inLock is deleted.
   *
   * @param      inLock  IN - shared lock to promote
   * @return  an exclusive lock with the information from inLock, if possible
   * @exception  IllegalStateException if the lock is not in the correct state
   * @exception  ConflictingLockException if the lock cannot be promoted
   * @exception  DistributedLockingException wraps other problems
   */
  public Lock promoteLock(JdbcLockWrapper inLock) 
    throws IllegalStateException, ConflictingLockException, DistributedLockingException {
    
    boolean isPromotable = false;
    boolean stateIsOk = false;
    boolean typeIsOk = false;
    
    // Read state, type and promotability together under the wrapper's monitor. Promotability
    // queries the database, so the monitor is held for that round trip. The checks below and the
    // promotion itself run after the monitor is released.
    synchronized (inLock) {
      isPromotable = lockIsPromotable(inLock);
      stateIsOk = inLock.getState() == LockState.LOCKED;
      typeIsOk = inLock.getType() == LockType.SHARED;
    }

    // Check order: state first, then type (both raise IllegalStateException), then the holder rule
    // (ConflictingLockException).
    if (!stateIsOk) {
      Object[] params = { inLock.getState().getAbbrev() };
      LocalizedMessage msg = new LocalizedMessage("JdbcLockDbManager.badPromoteState",
                                                  params, BUNDLE_NAME, LOADER);
      throw new IllegalStateException(msg.getMessage());
    }

    if (!typeIsOk) {
      Object[] params = { inLock.getType().getAbbrev() };
      LocalizedMessage msg = new LocalizedMessage("JdbcLockDbManager.badPromoteType",
                                                  params, BUNDLE_NAME, LOADER);
      throw new IllegalStateException(msg.getMessage());
    }

    if (!isPromotable) {
      Object[] params = { inLock.getSharedLockId() };
      throw new ConflictingLockException("JdbcLockDbManager.badPromoteCount", 
                                         BUNDLE_NAME, params, LOADER);
    }
   
    Lock returnLock = promoteThisLock(inLock);
    
    // Null means the UPDATE did not touch exactly one row, or the promoted row could not be read
    // back.
    if (returnLock == null) {
      Object[] params = { inLock.getSharedLockId() };
      throw new ConflictingLockException("JdbcLockDbManager.badPromote", 
                                         BUNDLE_NAME, params, LOADER);
    }
    
    return returnLock;
  }

  /**
   * Purge orphaned exclusive locks from the database, i.e. rows of shared type
   * in the exclusive table that no longer have any shared lock rows.
   * 
   * @return  count of rows deleted
   * @exception  DistributedLockingException  if something breaks, after cleanup
   */
  public int purgeExclusiveOrphans() throws DistributedLockingException {

	  int returnCount = 0;

	    Connection conn = null;
	    try {
	      conn = getConnection();
	    } catch (Exception e) {
	      if (e instanceof SQLException) {
	        cleanup(conn, (SQLException) e);
	      } else {
	        cleanup(conn, null);
	      }
	      Object[] subs = { e.toString() };
	      // Any failure to get a connection is wrapped as noConnection with the original trace; a
	      // SQLException is also passed to cleanup for the listener.
	      throw newExceptWithOldTrace("JdbcLockDbManager.noConnection", subs, e);
	    }

	    SQLException sqlExcept = null;
	    PreparedStatement ps = null;
	    try {
	      ps = createExclusivePurgeStatement(conn);
	      // Returns the number of shared-type exclusive rows deleted that had no shared rows.
	      // Example: X1 with two shared rows and X2 with none deletes X2 and returns 1.
	      returnCount = ps.executeUpdate();
	    } catch (ConflictingLockException cfe) {
	      throw cfe;
	    } catch (SQLException sqle) {
	      sqlExcept = sqle;
	      Object[] subs = { sqle.getMessage(), sqle.getErrorCode(),
	          sqle.getSQLState() };
	      throw newExceptWithOldTrace(
	          "JdbcLockDbManager.exclusivePurgeSQLExcept", subs, sqle);
	    } catch (Exception e) {
	      Object[] subs = { e.toString() };
	      throw newExceptWithOldTrace("JdbcLockDbManager.exclusivePurgeExcept",
	          subs, e);
	    } finally {
	      // A recorded SQLException sends the connection to the listener instead of closing it.
	      cleanup(ps);
	      cleanup(conn, sqlExcept);
	    }

	    if (getLogger().isDebugEnabled()) {
	      getLogger().debugString(String.format(
	          "JdbcLockDbManager.purgeExclusiveOrphans exits after deleting %d rows",
	          Integer.valueOf(returnCount)));
	    }
	    return returnCount;
  }
  
  private static PreparedStatement createExclusivePurgeStatement(Connection inConn)
	      throws SQLException {
	    String sql = EXCL_PURGE_SQL;
	    if (getLogger().isDebugEnabled()) {
	      getLogger().debugString(
	          String.format("JdbcLockDbManager.createExclusivePurgeStatement "
	              + "deletes orphaned exclusive locks with this sql: %s", sql));
	    }
	    return inConn.prepareStatement(sql);
	  }
  
  /**
   * Find orphaned locks in the database.
   * 
   * @return  list of orphaned locks
   * @exception  DistributedLockingException  if something breaks, after cleanup
   */
  public List<String> findExclusiveOrphans() throws DistributedLockingException {
	  
	  List<String> returnList = new ArrayList<String>();
	    Connection conn = null;
	    try {
	      conn = getConnection();
	    } catch (Exception e) {
	      if (e instanceof SQLException) {
	        cleanup(conn, (SQLException) e);
	      } else {
	        cleanup(conn, null);
	      }
	      Object[] subs = { e.toString() };
	      throw newExceptWithOldTrace("JdbcLockDbManager.noConnection", subs, e);
	    }

	    SQLException sqlExcept = null;
	    PreparedStatement ps = null;
	    try {
	      ps = createFindOrhpansStatement(conn);

	      ResultSet rs = ps.executeQuery();

	      while (rs.next()) {
	        // Column 1 is EXCL_LOCK_ID; the list is empty when there are no orphans.
	        String nextOrphan = rs.getString(1);
	        returnList.add(nextOrphan);
	      }
	    } catch (ConflictingLockException cfe) {
	      throw cfe;
	    } catch (SQLException sqle) {
	      sqlExcept = sqle;
	      Object[] subs = { sqle.getMessage(), sqle.getErrorCode(),
	          sqle.getSQLState() };
	      throw newExceptWithOldTrace(
	          "JdbcLockDbManager.findExclusiveOrphans caught SQLException, message: {0}, error code: {1}, state: {2}",
	          subs, sqle);
	    } catch (Exception e) {
	      Object[] subs = { e.toString() };
	      throw newExceptWithOldTrace(
	          "JdbcLockDbManager.findExclusiveOrphans caught {0}", subs, e);
	    } finally {
	      // The statement is closed before the connection it came from.
	      cleanup(ps);
	      cleanup(conn, sqlExcept);
	    }

	    if (getLogger().isDebugEnabled()) {
	      getLogger().debugString(
	          String.format(
	              "JdbcLockDbManager.findExclusiveOrphans returns %d locks",
	              Integer.valueOf(returnList.size())));
	    }
	    return returnList;
  }
  
  private static PreparedStatement createFindOrhpansStatement(Connection inConn)
	      throws SQLException {
	    String sql = EXCL_FIND_ORPHANS_SQL;
	    if (getLogger().isDebugEnabled()) {
	      getLogger().debugString(
	          String.format("JdbcLockDbManager.createExclusivePurgeStatement "
	              + "deletes orphaned exclusive locks with this sql: %s", sql));
	    }
	    return inConn.prepareStatement(sql);
	  }
  
  /**
   * Determine if this lock can be promoted - should be an SQL query for a share count of 1.
   *
   * @return  true if safe to promote
   */
  private boolean lockIsPromotable(Lock inLock) {
    // No locks for the target gives false. Exactly one lock gives true without comparing holders.
    // More than one gives true only if every listed lock has inLock's holder, which must then be
    // non-null. Example: shared locks held by A, A and B make A's lock unpromotable; A and A make
    // it promotable.
    boolean rc = true;
    String target = inLock.getTargetId();
    String holder = inLock.getLockHolder();
    JdbcLockWrapper[] currLocks = listLocksForTarget(target);
    if (currLocks == null || currLocks.length == 0) {
      rc = false;
    } else if (currLocks.length > 1) {
      for (JdbcLockWrapper nextLock : currLocks) {
        if (!holder.equals(nextLock.getLockHolder())) {
          rc = false;
          break;
        }
      }
    }
    return rc;
  }
  
  /**
   * Release lock method.  If successful, inLock is deleted.
   *
   * @param      inLock  IN - lock to release
   * @exception  DistributedLockingException wraps other problems
   */
  public void releaseLock(JdbcLockWrapper inLock) throws DistributedLockingException {
    // LOCKED releases. RELEASED logs and still runs the release; for rows already gone, both
    // deletes affect 0 rows and no share count is lowered. Any other state is only logged.
    if (LockState.LOCKED == inLock.getState()) {
      releaseTheLock(inLock);
    } else {
      Object[] params = { inLock.getState().getAbbrev() };
      getLogger().debug("JdbcLockDbManager.badReleaseState", params);
      if (LockState.RELEASED == inLock.getState()) {
        getLogger().debug("JdbcLockDbManager.releaseAnyway", params);
        releaseTheLock(inLock);
      }
    }
  }
  
  /**
   * Do the actual release stuff.
   */
  private void releaseTheLock(JdbcLockWrapper inLock) throws DistributedLockingException {
    // As in createLock, any type other than EXCLUSIVE is released as shared.
    if (LockType.EXCLUSIVE == inLock.getType()) {
      releaseExclusiveLock(inLock);
    } else {
      releaseSharedLock(inLock);
    }
  }
  

  /**
   * The shutdown method.  Just drops the configuration.
   */
  public void shutdown() {
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("JdbcLockDbManager.shutdown");
    }
    // After this, every operation fails in getConnection while reading the null configuration. The
    // NullPointerException is wrapped like any other connection failure.
    _config = null;
  }  

  /**
   * Create new exclusive lock.
   *
   * @param       inTarget    IN - target ID
   * @return  new lock object, with DB row created
   * @exception  ConflictingLockException if target already locked in conflicting way
   * @exception  DistributedLockingException wraps other problems
   */
  private JdbcLockWrapper createExclusiveLock(String inTarget, String inHolder) 
    throws ConflictingLockException, DistributedLockingException {
    
    JdbcExclusiveLock eLock = null;
    int rowCount = 0;
    
    Connection conn = null;
    try {
      conn = getConnection();
    } catch (Exception e) {
      if (e instanceof SQLException) {
        cleanup(conn, (SQLException) e);
      } else {
        cleanup(conn, null);
      }
      Object[] subs = { e.toString() };
      throw newExceptWithOldTrace("JdbcLockDbManager.noConnection", subs, e);
    }
    SQLException sqlExcept = null;
    try {
      eLock = tryToAddExclusiveLockRow(conn, inTarget, LockType.EXCLUSIVE, inHolder);
    } catch (ConflictingLockException cfe) {
      throw cfe;
    } catch (SQLException sqle) {
      sqlExcept = sqle;
      Object[] subs = { inTarget, sqle.getMessage(), sqle.getErrorCode(), sqle.getSQLState() };
      throw newExceptWithOldTrace("JdbcLockDbManager.exclusiveAddSQLExcept", subs, sqle);
    } catch (Exception e) {
      Object[] subs = { inTarget, e.toString() };
      throw newExceptWithOldTrace("JdbcLockDbManager.exclusiveAddExcept", subs, e);
    } finally {
      cleanup(conn, sqlExcept);
    }
    
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("JdbcLockDbManager.createExclusiveLock", Integer.valueOf(rowCount));  
    }
    
    return new JdbcLockWrapper(eLock);
  }
  
  /**
   * Get a new exception whose stack trace is set to the stack trace from a 
   * previous exception.
   * 
   * @return  an appropriate new DistributedLockingException
   */
  private DistributedLockingException newExceptWithOldTrace(String inMsgKey,
                                                            Object[] inSubs,
                                                            Exception inExcept) {
    
    DistributedLockingException returnExcept = 
      new DistributedLockingException(inMsgKey, inSubs, inExcept, BUNDLE_NAME, LOADER);

    // Give the new exception the cause's stack trace, so it shows where the failure arose; the
    // cause itself stays attached.
    returnExcept.setStackTrace(inExcept.getStackTrace());
    
    return returnExcept;
  }
  
  /**
   * See if lock target is already locked, and add new exclusive lock row if 
   * allowed.
   *
   * @param       inConn      IN - connection for SQL updates
   * @param       inTarget    IN - target ID
   * @param       inType      IN - only exclusive or shared locks allowed
   * @return  the new lock, or null without a connection
   * @exception  SQLException for database problems
   */
  private static JdbcExclusiveLock tryToAddExclusiveLockRow(
    Connection inConn, String inTarget, LockType inType, String inHolder) 
    throws SQLException {
    JdbcExclusiveLock returnLock = null;
    // A null connection is logged, not thrown; null is returned and no row is written.
    if (inConn == null) {
      getLogger().error("JdbcLockDbManager.nullConnection");
    } else {
      // The check and the insert are separate statements; addExclusiveLockRow maps a competing
      // insert for the same target to a conflict.
      boolean canAdd = targetIsLockable(inConn, inType, inTarget);
      if (!canAdd) {
        throw new ConflictingLockException("JdbcLockDbManager.lockExists", inTarget,
                                           BUNDLE_NAME, LOADER);
      }
      
      returnLock = addExclusiveLockRow(inConn, inTarget, inType, inHolder);
    }
    
    return returnLock;
  }
  
  /**
   * Normal add exclusive method.
   *
   * @param       inConn      IN - connection for SQL updates
   * @param       inTarget    IN - target ID
   * @param       inType      IN - only exclusive or shared locks allowed
   * @return  the new lock, or null without a connection
   * @exception  SQLException for database problems
   */
  private static JdbcExclusiveLock addExclusiveLockRow(
    Connection inConn, String inTarget, LockType inType, String inHolder) 
    throws SQLException {
    
    PreparedStatement ps = null;
    JdbcExclusiveLock returnLock = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        returnLock = new JdbcExclusiveLock(inType, inTarget, inHolder);
        ps = 
          createExclusiveInsertStatement(returnLock, inConn);
        
        int rowCount = ps.executeUpdate();
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debugString("update added " + rowCount + " rows");
        }
      }
    } catch (SQLException sqle) {
      String sqlState = sqle.getSQLState();
      // SQLState class "23" is an integrity constraint violation. With the unique index on
      // TARGET_ID, this is how a second insert for the same target shows up when another caller's
      // insert landed between targetIsLockable and this statement. It is reported with the same
      // lockExists message as the pre-check. A null or other state is rethrown unchanged.
      if (sqlState != null && sqlState.startsWith("23")) {
        throw new ConflictingLockException("JdbcLockDbManager.lockExists", inTarget,
                                           BUNDLE_NAME, LOADER);
      } else {
        throw sqle;
      }
    } finally {
      // The statement is closed even on failure; the connection stays open for the caller.
      cleanup(ps);
    }
 
    return returnLock;
  }
  
  /**
   * Create an insert statement for adding a lock row.
   *
   * @param      inLock  IN - exclusive lock to insert
   * @return  new insert statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createExclusiveInsertStatement(JdbcExclusiveLock inLock, 
                                                                 Connection inConn) 
    throws SQLException {
    
    String sql = EXCL_ADD_SQL;
    String lock = inLock.getLockId();
    String target = inLock.getTargetId();
    String holder = inLock.getLockHolder();
    String type = inLock.getType().getAbbrev();
    int shareCountInt = inLock.getShareCount();
    long lockTime = inLock.getLockTime().getTime();
    
    if (getLogger().isDebugEnabled()) {
      String shareCount = String.valueOf(shareCountInt);
      String timeStr = String.valueOf(lockTime);
      String[] params = { sql, lock, target, holder, type, shareCount, timeStr };
      getLogger().debug("JdbcLockDbManager.addExclusiveSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    // Parameter positions follow EXCL_ADD_SQL's column list: ID, target, holder, type
    // abbreviation, share count, and timestamp as the long from getTime(). LOCK_TYPE is
    // VARCHAR(1), so the abbreviation must be one character.
    returnPs.setString(1, lock);
    returnPs.setString(2, target);
    returnPs.setString(3, holder);
    returnPs.setString(4, type);
    returnPs.setInt(5, shareCountInt);
    returnPs.setLong(6, lockTime);
    return returnPs;
  }
  
  /**
   * See if the requested lock type can be added for the given target.  <br />
   * I.E. : if table row for target exists:
   * <ul><li>return false if exclusive lock</li>
   * <li>return false if shared lock and requestor needs exclusive lock</li>
   * <li>else true (can add shared lock to existing  shared locks)</li></ul>
   * On the other hand, if no row exists of course you can add either type.
   *
   * @param       inConn      IN - connection for SQL updates
   * @param       inType      IN - only exclusive or shared locks allowed
   * @param       inTarget    IN - target ID
   * @return  true if safe to add table row for target exists
   * @exception  SQLException for database problems
   */
  private static boolean targetIsLockable(Connection inConn, LockType inType, 
                                          String inTarget) throws SQLException {
    boolean rc = false;
    PreparedStatement ps = null;
    try {
      // A null connection is logged and yields false, so callers report it as a lock conflict
      // rather than a connection problem.
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {      
        ps = createExclusiveSelectTypeStatement(inTarget, inConn);
        ResultSet rs = ps.executeQuery();
        
        // Only the first row is read, since the unique TARGET_ID index allows at most one. No row
        // gives true for either type; a shared-type row gives true only for a SHARED request; an
        // exclusive-type row gives false.
        if (rs.next()) {
          String typeStr = rs.getString(1);
          LockType type = stringToTypeEnum(typeStr);
          if (type == LockType.EXCLUSIVE) {
            rc = false;
          } else {
            rc = (inType == LockType.SHARED);
          }
        } else {
          rc = true;
        }
      }
      
    } finally {
      // Closing the statement also closes its result set, per JDBC.
      cleanup(ps); 
    }
    
    return rc;
  }
  
  /**
   * Create a select type statement for an exclusive table.
   *
   * @param      inTarget  IN - target ID of lock we care about
   * @return  new select statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createExclusiveSelectTypeStatement(
    String inTarget, Connection inConn) throws SQLException {
    
    String sql = EXCL_SEL_TYPE_BY_TARGET_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, inTarget };
      getLogger().debug("JdbcLockDbManager.lockableSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inTarget);
    return returnPs;
  }
  
  /**
   * Create new shared lock and possibly add exclusive lock row
   *
   * @param       inTarget    IN - target ID
   * @return  new lock object
   * @exception  ConflictingLockException if target already locked in conflicting way
   * @exception  DistributedLockingException wraps other problems
   */
  private JdbcLockWrapper createSharedLock(String inTarget, String inHolder) 
    throws ConflictingLockException, DistributedLockingException {
    
    JdbcSharedLock sLock = null;
    JdbcExclusiveLock eLock = null;
    SQLException sqlExcept = null;
    int rowCount = 0;  /* should check this someday */
    
    Connection conn = null;
    try {
      conn = getConnection();
      
      // check if target is lockable in this manner
      boolean canAdd = targetIsLockable(conn, LockType.SHARED, inTarget);
      if (!canAdd) {
        throw new ConflictingLockException("JdbcLockDbManager.lockExists", inTarget,
                                           BUNDLE_NAME, LOADER);
      }

      // if lock exists for target, then increment its share count,
      // otherwise create new exclusive lock
      int incrCount = incrementExclusiveShareCount(conn, inTarget);
      // incrementExclusiveShareCount touches only shared-type rows. 0 means no such row exists for
      // the target, so a new shared-type row is inserted with the share count of the new lock
      // object.
      if (incrCount == 0) {
        // If an exclusive-type row was inserted for the target after the check above, the
        // increment finds nothing. This insert then fails on the unique TARGET_ID index and
        // surfaces as ConflictingLockException.
        eLock = addExclusiveLockRow(conn, inTarget, LockType.SHARED, inHolder);
      } else {
        // otherwise grab the exclusive lock and scram
        JdbcExclusiveLock[] exclLocks = selectExclusiveLocksForTarget(conn, inTarget);
        // The increment hit a row, but it is gone on reselect; this is reported as sharedAddError
        // rather than as a conflict.
        if (exclLocks.length == 0) {
          Object[] subs = { inTarget, inHolder };
          throw new DistributedLockingException("JdbcLockDbManager.sharedAddError", 
                                                BUNDLE_NAME, subs, LOADER);
        }
        // The unique TARGET_ID index allows at most one row per target, so the first row is the
        // one that was incremented.
        eLock = exclLocks[0];
      }
      
      // even if we incremented, create associated shared lock
      sLock = new JdbcSharedLock(eLock, inHolder);
      // The shared row points at eLock's ID. The exclusive row's own LOCK_HOLDER stays the holder
      // that first created it.
      rowCount = addSharedLockRow(conn, sLock);
    } catch (ConflictingLockException cfe) {
      throw cfe;
    } catch (SQLException sqle) {
      sqlExcept = sqle;
      Object[] subs = { inTarget, sqle.getMessage(), sqle.getErrorCode(), sqle.getSQLState() };
      throw newExceptWithOldTrace("JdbcLockDbManager.sharedAddSQLExcept", subs, sqle);
    } catch (Exception e) {
      Object[] subs = { inTarget, e.toString() };
      throw newExceptWithOldTrace("JdbcLockDbManager.sharedAddExcept", subs, e);
    } finally {
      cleanup(conn, sqlExcept);
    }
    
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("JdbcLockDbManager.createSharedLock", Integer.valueOf(rowCount));
    }

    return new JdbcLockWrapper(eLock, sLock);
  }
  
  /**
   * Actually do the SQL insert for the shared lock.
   *
   * @param       inConn      IN - connection for SQL updates
   * @param       inLock      IN - shared lock to add
   * @return  number of rows inserted (1 usually)
   * @exception  SQLException for database problems
   */
  private static int addSharedLockRow(Connection inConn, JdbcSharedLock inLock) 
    throws SQLException {
    
    int returnCount = 0;
    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        ps = createSharedInsertStatement(inLock, inConn);
        returnCount = ps.executeUpdate();
      }
    } finally {
      cleanup(ps);
    }
    
    return returnCount;
  }

  /**
   * Create SQL statement to add shared lock row.
   *
   * @param      inLock  IN - shared lock to insert
   * @return  prepared statement for insert
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createSharedInsertStatement(JdbcSharedLock inLock, 
                                                               Connection inConn) 
    throws SQLException {
    
    String sql = SHARE_ADD_SQL;
    // The variable names cross over here. exclLock holds this shared lock's own ID and fills
    // SHAR_LOCK_ID. sharedLockId is the ID of the exclusive-table row it belongs to and fills
    // EXCL_LOCK_ID.
    String exclLock = inLock.getLockId();
    String holder = inLock.getLockHolder();
    JdbcExclusiveLock sharedLock = inLock.getSharedLock();
    String sharedLockId = sharedLock.getLockId();
    long lockTime = inLock.getLockTime().getTime();
    
    if (getLogger().isDebugEnabled()) {
      String timeStr = String.valueOf(lockTime);
      String[] params = { sql, exclLock, holder, sharedLockId, timeStr };
      getLogger().debug("JdbcLockDbManager.addSharedSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, exclLock);
    returnPs.setString(2, holder);
    returnPs.setString(3, sharedLockId);
    returnPs.setLong(4, lockTime);
    return returnPs;
  }

  /**
   * Promote exclusive lock from shared lock.
   *
   * @param      inLock  IN - shared lock to use as basis for new exclusive lock
   * @return  new exclusive lock with shared lock data
   * @exception  DistributedLockingException wraps other problems
   */
  private Lock promoteThisLock(JdbcLockWrapper inLock) throws DistributedLockingException {
    Lock returnLock = null;
    String lockId = inLock.getLockId();
    String exclLockId = inLock.getSharedLockId();

    SQLException sqlExcept = null;
    Connection conn = null;

    try {
      conn = getConnection();
      // Collect this holder's shared rows before the update. The join queries match only exclusive
      // rows of shared type, so once the row has been promoted these shared rows could no longer
      // be found to delete.
      JdbcLockWrapper[] locks = 
        selectSharedLocksForTargetAndHolder(conn, inLock.getTargetId(), inLock.getLockHolder());
      // EXCL_PROMOTE_SQL sets the exclusive type and a share count of 1 by EXCL_LOCK_ID, only
      // while the share count still equals the number of this holder's shared rows, so a holder
      // that joined since the check leaves the row shared. Exactly one updated row counts as
      // success.
      int promoteCount = promoteExclusiveLockRow(conn, exclLockId, locks.length);

      if (promoteCount == 1) {
        // Deletes go by each shared row's own ID and cover only this holder's rows gathered above;
        // other holders' shared rows are not touched here.
        deleteSharedLockRowsForTargetHolder(conn, locks);
        // Read the row back so the returned lock carries the type and count now stored, not the
        // values held by inLock.
        JdbcExclusiveLock[] newLocks = selectExclusiveLocksForId(conn, exclLockId);
        if (newLocks != null && newLocks.length > 0) {
          returnLock = new JdbcLockWrapper(newLocks[0]);
        }
      } else {
        // Any other count is logged as a warning. Nothing is deleted and null is returned, which
        // promoteLock turns into ConflictingLockException.
        Object[] subs = { EXCL_PROMOTE_SQL, lockId, String.valueOf(promoteCount) };
        getLogger().warn("JdbcLockDbManager.unpromotedLock", subs);
      }
    } catch (Exception e) {
      if (e instanceof SQLException) {
        sqlExcept = (SQLException) e;
      }
      Object[] subs = { lockId, e.toString() };
      throw newExceptWithOldTrace("JdbcLockDbManager.promoteExcept", subs, e);
    } finally {
      cleanup(conn, sqlExcept);
    }

    if (getLogger().isDebugEnabled()) {
      getLogger().debug("JdbcLockDbManager.promotedLock", lockId);
    }
    
    return returnLock;
  }
  
  /**
   * Update exclusive table row.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inLockId    IN - lock ID to set
   * @param       inShareCount IN - share count the row must still have
   * @return  number of rows updated
   * @exception  SQLException for database problems
   */
  private static int promoteExclusiveLockRow(Connection inConn, String inLockId, int inShareCount) 
    throws SQLException {
    
    PreparedStatement ps = null;
    int returnCount = 0;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        ps = createPromotionStatement(inLockId, inShareCount, inConn);
        returnCount = ps.executeUpdate();
      }
    } finally {
      cleanup(ps);
    }

    if (getLogger().isDebugEnabled()) {
      getLogger().debug("JdbcLockDbManager.promotedLocksCount", Integer.valueOf(returnCount));
    }
    return returnCount;
  }
  
  /**
   * Create SQL statement for item promotion.
   *
   * @param      inLockId  IN - lock ID to update
   * @param      inShareCount  IN - share count the row must still have
   * @param       inConn      IN - connection for SQL update
   * @return  new prepared statement instance
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createPromotionStatement(
    String inLockId, int inShareCount, Connection inConn) throws SQLException {
    
    String sql = EXCL_PROMOTE_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, inLockId };
      getLogger().debug("JdbcLockDbManager.promoteSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inLockId);
    returnPs.setInt(2, inShareCount);
    return returnPs;
  }
  
  /**
   * Do the full exclusive lock decrement and delete.
   *
   * @param       inLock      IN - lock to release
   * @exception  DistributedLockingException wraps other problems
   */
  private void releaseExclusiveLock(JdbcLockWrapper inLock) throws DistributedLockingException {
    String lockId = inLock.getLockId();
    SQLException sqlExcept = null;
    int rowCount = 0;
    
    Connection conn = null;
    try {
      conn = getConnection();
      // A trigger count of 1 deletes the row only while LOCK_SHARE_COUNT <= 1. Example: a promoted
      // row has count 1 and is removed; a row whose count is 2 is left and 0 is returned. In
      // tables built by createSharLockTable, shared rows that reference the deleted row go with it
      // through ON DELETE CASCADE.
      rowCount = deleteExclusiveLockRowForId(conn, 1, lockId);
    } catch (Exception e) {
      if (e instanceof SQLException) {
        sqlExcept = (SQLException) e;
      }
      Object[] subs = { lockId, e.toString() };
      throw newExceptWithOldTrace("JdbcLockDbManager.exclusiveReleaseExcept", subs, e);
    } finally {
      cleanup(conn, sqlExcept);
    }

    if (getLogger().isDebugEnabled()) {
      getLogger().debug("JdbcLockDbManager.releaseExclusiveLock", Integer.valueOf(rowCount));
    }
  }
  
  /**
   * Do the full shared lock object delete and exclusive share decrement.
   *
   * @param       inLock      IN - shared lock to release
   * @exception  DistributedLockingException wraps other problems
   */
  private void releaseSharedLock(JdbcLockWrapper inLock) throws DistributedLockingException {
    String lockId = inLock.getLockId();
    String sharedId = inLock.getSharedLockId();
    // A null or empty exclusive-row ID logs an error and prints a trace, then returns without
    // touching the database or throwing.
    if (sharedId == null || sharedId.length() == 0) {
      getLogger().error("JdbcLockDbManager.noSharedLockId", 
                        new Object[] { lockId, inLock.getLockHolder() });
      new Exception("who called release with null id?").printStackTrace();
    } else {
      int rowCount = 0;
      SQLException sqlExcept = null;
      Connection conn = null;
      try {
        conn = getConnection();
        // Decrement only when this call actually removed the shared row. Releasing the same shared
        // lock twice then lowers the share count once: the second delete affects 0 rows.
        rowCount = deleteSharedLockRowForId(conn, lockId);
        if (rowCount == 1) {
          adjustSharedExclusiveLock(conn, sharedId);
        }
      } catch (Exception e) {
        if (e instanceof SQLException) {
          sqlExcept = (SQLException) e;
        }
        Object[] subs = { lockId, e.toString() };
        throw newExceptWithOldTrace("JdbcLockDbManager.sharedReleaseExcept", subs, e);
      } finally {
        cleanup(conn, sqlExcept);
      }
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.releaseSharedLock", Integer.valueOf(rowCount));
      }
    }
  }
  
  /**
   * See if the exclusive lock change is ready to remove the lock entirely.
   * Internal share count should have already been decremented, and it was a safe
   * thing to do because the caller deleted the shared lock.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inLockId      IN - lock ID
   * @exception  SQLException if cannot delete row
   */
  private static void adjustSharedExclusiveLock(Connection inConn, String inLockId) 
    throws SQLException {
    
    // The decrement matches only shared-type rows. It updates 0 rows when the exclusive row is
    // gone or was promoted; that is logged at info and the method still goes on to reselect.
    int decrCount = decrementExclusiveShareCount(inConn, inLockId);
    int rowCount = 0;
    if (decrCount == 0) {
      getLogger().info("JdbcLockDbManager.noDecrementSharedExclusiveLock", 
                       new Object[] { inLockId });
    }
    
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("JdbcLockDbManager.decrementSharedExclusiveLock",
                        new Object[] { inLockId, Integer.valueOf(decrCount) });
    }

    // Read the row back to get the count after the decrement.
    JdbcExclusiveLock[] locks = selectExclusiveLocksForId(inConn, inLockId);
    if (locks.length == 1) {
      int shareCount = locks[0].getShareCount();
      if (shareCount <= 0) {
        // A trigger count of 0 makes the DELETE re-check LOCK_SHARE_COUNT <= 0 in the database
        // itself, so a row whose count another sharer raised after the select above is kept.
        // Example: count 1 decremented to 0 deletes the row; count 3 decremented to 2 deletes
        // nothing.
        rowCount = deleteExclusiveLockRowForId(inConn, 0, inLockId);
        if (getLogger().isDebugEnabled()) {
          getLogger().debug("JdbcLockDbManager.deleteSharedExclusiveLock", 
                            new Object[] { inLockId, Integer.valueOf(rowCount) });
        }
      }
    } else {
    // Anything but exactly one row, including 0 when it is already gone, is only logged.
    getLogger().debug("JdbcLockDbManager.badExclusiveLocksCount",
                        new Object[] { inLockId, Integer.valueOf(locks.length)});
    }
  }
  
  /**
   * Find any (exclusive) locks for the given target.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inTarget    IN - target ID to select on
   * @return  array of 0 or 1 locks to return
   * @exception  SQLException for database problems
   */
  private static JdbcExclusiveLock[] selectExclusiveLocksForTarget(
    Connection inConn, String inTarget) throws SQLException {
    
    ArrayList<JdbcExclusiveLock> returnList = new ArrayList<JdbcExclusiveLock>();

    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        ps = createExclusiveSelectByTargetStatement(inTarget, inConn);
        
        ResultSet rs = ps.executeQuery();

        int rowCount = 0;
        while (rs.next()) {
          LockType type = stringToTypeEnum(rs.getString(4));
          // The constructor takes type, target (column 2), lock ID (column 1), holder (3), share
          // count (5) and timestamp (6). Target comes before ID, unlike the select's column order;
          // every read of the exclusive columns in this class uses this mapping.
          JdbcExclusiveLock nextLock =
            new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                  rs.getString(3), rs.getInt(5), rs.getLong(6));
          returnList.add(nextLock);
          rowCount++;
        }
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(
            "JdbcLockDbManager.selectForTargetCount", new Object[] {
              Integer.valueOf(rowCount), 
              inTarget});
        }
      }
    } finally {
      cleanup(ps);
    }
    
    return returnList.toArray(new JdbcExclusiveLock[returnList.size()]);
  }
  
  
  /**
   * Find exclusive locks for the given target and holder.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inTarget    IN - target ID to select on
   * @param inHolder
   * @return  array of 0 or 1 locks to return
   * @exception  SQLException for database problems
   */
  private static JdbcExclusiveLock[] selectExclusiveLocksForTargetAndHolder(
    Connection inConn, String inTarget, String inHolder) throws SQLException {
    
    ArrayList<JdbcExclusiveLock> returnList = new ArrayList<JdbcExclusiveLock>();

    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        // Only exclusive-type rows match, and the holder is compared on the exclusive row.
        ps = createExclusiveSelectByTargetHolderStatement(inTarget, inHolder, inConn);
        
        ResultSet rs = ps.executeQuery();

        int rowCount = 0;
        while (rs.next()) {
          LockType type = stringToTypeEnum(rs.getString(4));
          JdbcExclusiveLock nextLock =
            new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                  rs.getString(3), rs.getInt(5), rs.getLong(6));
          returnList.add(nextLock);
          rowCount++;
        }
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(
            "JdbcLockDbManager.selectForTargetHolderCount", new Object[] {
              Integer.valueOf(rowCount), 
              inTarget, inHolder });
        }
      }
    } finally {
      cleanup(ps);
    }
    
    return returnList.toArray(new JdbcExclusiveLock[returnList.size()]);
  }  
  /**
   * Find any (exclusive) locks for the given ID.  should be only one, but could 
   * be none if promoted
   *
   * @param       inConn      IN - connection for SQL update
   * @return  array of 0 or 1 locks to return
   * @exception  SQLException for database problems
   */
  private static JdbcExclusiveLock[] selectExclusiveLocksForId(Connection inConn, 
                                                               String inLockId) 
    throws SQLException {
    
    ArrayList<JdbcExclusiveLock> returnList = new ArrayList<JdbcExclusiveLock>();

    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {     
        // Matches either type by EXCL_LOCK_ID, and returns an empty array once the row has been
        // deleted.
        ps = createExclusiveSelectByIdStatement(inLockId, inConn);
          
        ResultSet rs = ps.executeQuery();

        int rowCount = 0;
        while (rs.next()) {
          LockType type = stringToTypeEnum(rs.getString(4));
          JdbcExclusiveLock nextLock =
            new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                  rs.getString(3), rs.getInt(5), rs.getLong(6));
          returnList.add(nextLock);
          rowCount++;
          
          if (getLogger().isDebugEnabled()) {
            Object[] params = { inLockId, nextLock.getLockId(), 
                                nextLock.getShareCount() };
            getLogger().debug("JdbcLockDbManager.shareCountForExcl", params);
          }
        }
        
        if (getLogger().isDebugEnabled()) {
          Object[] params = { rowCount, inLockId };
          getLogger().debug("JdbcLockDbManager.selectForIdCount", params);
        }
      }
    } finally {
      cleanup(ps);
    }
    
    return returnList.toArray(new JdbcExclusiveLock[returnList.size()]);
  }
  
  /**
   * Create select statement.
   *
   * @param      inTarget  IN - target ID of lock we care about
   * @return  new select statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createExclusiveSelectByTargetStatement(
    String inTarget, Connection inConn) throws SQLException {
    
    String sql = EXCL_SEL_BY_TARGET_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, inTarget };
      getLogger().debug("JdbcLockDbManager.selectForTargetSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inTarget);
    return returnPs;
  }
  
  /**
   * Create select statement.
   *
   * @param      inTarget  IN - target ID of lock we care about
   * @param inHolder
   * @return  new select statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createExclusiveSelectByTargetHolderStatement(
    String inTarget, 
    String inHolder, 
    Connection inConn) throws SQLException {
    
    String sql = EXCL_SEL_BY_TARGET_HOLDER_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, inTarget, inHolder };
      getLogger().debug("JdbcLockDbManager.selectForTargetHolderSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inTarget);
    returnPs.setString(2, inHolder);
    return returnPs;
  }  
  /**
   * Create select statement.
   *
   * @param      inLockId  IN - ID of lock we care about
   * @return  new select statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createExclusiveSelectByIdStatement(
    String inLockId, Connection inConn) throws SQLException {
    
    String sql = EXCL_SEL_BY_ID_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, inLockId };
      getLogger().debug("JdbcLockDbManager.selectForIdSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inLockId);
    return returnPs;
  }
  
  /**
   * Select exclusive locks older than given timestamp.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inCutoff    IN - cutoff time
   * @return  array of 0 or more older locks
   * @exception  SQLException for database problems
   */
  private static JdbcExclusiveLock[] selectOlderExclusiveLocks(
    Connection inConn, long inCutoff) throws SQLException {
    
    ArrayList<JdbcExclusiveLock> returnList = new ArrayList<JdbcExclusiveLock>();

    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {       
        // Only exclusive-type rows strictly older than the cutoff match. Example: with cutoff
        // 1000, a lock stamped 1000 is left out.
        ps = createExclusiveSelectOlderStatement(inCutoff, inConn);
      
        ResultSet rs = ps.executeQuery();

        int rowCount = 0;
        while (rs.next()) {
          LockType type = stringToTypeEnum(rs.getString(4));
          JdbcExclusiveLock nextLock =
            new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                  rs.getString(3), rs.getInt(5), rs.getLong(6));
          returnList.add(nextLock);
          rowCount++;
        }
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(
            "JdbcLockDbManager.selectOlderCount", new Object[] {
              Integer.valueOf(rowCount), 
              Long.toString(inCutoff)});
        }
      }
    } finally {
      cleanup(ps);
    }
    
    return returnList.toArray(new JdbcExclusiveLock[returnList.size()]);
  }
  
  /**
   * Create select older statement.
   *
   * @param      inCutoff IN - cutoff time
   * @return  new select statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createExclusiveSelectOlderStatement(
    long inCutoff, Connection inConn) throws SQLException {
    
    String sql = EXCL_SEL_OLD_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, Long.toString(inCutoff) };
      getLogger().debug("JdbcLockDbManager.selectOlderSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setLong(1, inCutoff);
    return returnPs;
  }
  
  /**
   * Find shared lock or locks with a given lock ID.  Join to exclusive table
   * for target data.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inLockId      IN - lock ID to select on
   * @return  array of 0 or 1 locks to return
   * @exception  SQLException for database problems
   */
  private static JdbcLockWrapper[] selectSharedLocksForId(
    Connection inConn, String inLockId) throws SQLException {
    
    ArrayList<JdbcLockWrapper> returnList = new ArrayList<JdbcLockWrapper>();

    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        // Matches a shared row by its own SHAR_LOCK_ID, and only while its exclusive row is of
        // shared type.
        ps = createSharedSelectByIdStatement(inLockId, inConn);
        
        ResultSet rs = ps.executeQuery();

        int rowCount = 0;
        while (rs.next()) {
          LockType type = stringToTypeEnum(rs.getString(4));
          JdbcExclusiveLock exclLock =
            new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                  rs.getString(3), rs.getInt(5), rs.getLong(6));
          // Columns 7, 8 and 10 are the shared row's ID, holder and timestamp. Column 9 equals
          // column 1 through the join and is not read.
          JdbcSharedLock nextLock =
            new JdbcSharedLock(exclLock, rs.getString(7), rs.getString(8), 
                               rs.getLong(10));
          returnList.add(new JdbcLockWrapper(exclLock, nextLock));
          rowCount++;
        }
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(
            "JdbcLockDbManager.selectForIdCount", new Object[] {
              Integer.valueOf(rowCount), 
              inLockId});
        }
      }
    } finally {
      cleanup(ps);
    }
    
    return returnList.toArray(new JdbcLockWrapper[returnList.size()]);
  }
  
  /**
   * Create select statement.
   *
   * @param      inLockId  IN - lock ID to select
   * @return  new select statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createSharedSelectByIdStatement(
    String inLockId, Connection inConn) throws SQLException {
    
    String sql = JOIN_SEL_SINGLE_ID_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, inLockId };
      getLogger().debug("JdbcLockDbManager.selectForIdSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inLockId);
    return returnPs;
  }
  
  /**
   * Find any shared locks for the given target.  Join to exclusive table for
   * target data, and then create shared locks.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inTargetId  IN - target ID to select on
   * @return  array of 0 or more locks to return
   * @exception  SQLException for database problems
   */
  private static JdbcLockWrapper[] selectSharedLocksForTarget(
    Connection inConn, String inTargetId) throws SQLException {
    
    ArrayList<JdbcLockWrapper> returnList = new ArrayList<JdbcLockWrapper>();

    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        ps = createSharedSelectByTargetStatement(inTargetId, inConn);
        
        ResultSet rs = ps.executeQuery();

        int rowCount = 0;
        while (rs.next()) {
          LockType type = stringToTypeEnum(rs.getString(4));
          JdbcExclusiveLock exclLock =
            new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                  rs.getString(3), rs.getInt(5), rs.getLong(6));
          JdbcSharedLock nextLock =
            new JdbcSharedLock(exclLock, rs.getString(7), rs.getString(8), 
                               rs.getLong(10));
          returnList.add(new JdbcLockWrapper(exclLock, nextLock));
          rowCount++;
        }
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(
            "JdbcLockDbManager.selectForTargetCount", new Object[] {
              Integer.valueOf(rowCount), 
              inTargetId});
        }
      }
    } finally {
      cleanup(ps);
    }
    
    return returnList.toArray(new JdbcLockWrapper[returnList.size()]);
  }
  
  /**
   * Create select statement.
   *
   * @param      inTargetId  IN - target ID to select
   * @return  new select statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createSharedSelectByTargetStatement(
    String inTargetId, Connection inConn) throws SQLException {
    
    String sql = JOIN_SEL_BY_TARGET_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, inTargetId };
      getLogger().debug("JdbcLockDbManager.selectForTargetSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inTargetId);
    return returnPs;
  }
    

  /**
   * Find any shared locks for the given target.  Join to exclusive table for
   * target data, and then create shared locks.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inTargetId     IN - target ID to select on
   * @param       inHolder       IN - holder name to select on
   * @return  array of 0 or more locks to return
   * @exception  SQLException for database problems
   */
  private static JdbcLockWrapper[] selectSharedLocksForTargetAndHolder(
    Connection inConn, String inTargetId, String inHolder) throws SQLException {
    
    ArrayList<JdbcLockWrapper> returnList = new ArrayList<JdbcLockWrapper>();

    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        // The holder is compared with the shared table's LOCK_HOLDER, not with the exclusive row's
        // holder, which is whoever created that row.
        ps = createSharedSelectByTargetHolderStatement(inTargetId, inHolder, inConn);
        
        ResultSet rs = ps.executeQuery();

        int rowCount = 0;
        while (rs.next()) {
          LockType type = stringToTypeEnum(rs.getString(4));
          JdbcExclusiveLock exclLock =
            new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                  rs.getString(3), rs.getInt(5), rs.getLong(6));
          JdbcSharedLock nextLock =
            new JdbcSharedLock(exclLock, rs.getString(7), rs.getString(8), 
                               rs.getLong(10));
          returnList.add(new JdbcLockWrapper(exclLock, nextLock));
          rowCount++;
        }
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(
            "JdbcLockDbManager.selectForTargetHolderCount", new Object[] {
              Integer.valueOf(rowCount), 
              inTargetId, inHolder });
        }
      }
    } finally {
      cleanup(ps);
    }
    
    return returnList.toArray(new JdbcLockWrapper[returnList.size()]);
  }  
  /**
   * Create select statement.
   *
   * @param      inTargetId  IN - target ID
   * @param      inHolder    IN - holder of lock
   * @return  new select statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createSharedSelectByTargetHolderStatement(
    String inTargetId, String inHolder, Connection inConn) throws SQLException {
    
    String sql = JOIN_SEL_BY_TARGET_HOLDER_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, inTargetId, inHolder };
      getLogger().debug("JdbcLockDbManager.selectForTargetHolderSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inTargetId);
    returnPs.setString(2, inHolder);
    return returnPs;
  }  
  
  
  
  /**
   * Select shared locks older than given timestamp.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inCutoff    IN - cutoff time
   * @return  array of 0 or more older locks
   * @exception  SQLException for database problems
   */
  private static JdbcLockWrapper[] selectOlderSharedLocks(
    Connection inConn, long inCutoff) throws SQLException {
    
    ArrayList<JdbcLockWrapper> returnList = new ArrayList<JdbcLockWrapper>();

    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        // Filters on the shared row's timestamp, strictly less than the cutoff; the exclusive
        // row's timestamp is not compared.
        ps = createSharedOlderStatement(inCutoff, inConn);
        
        ResultSet rs = ps.executeQuery();

        int rowCount = 0;
        while (rs.next()) {
          LockType type = stringToTypeEnum(rs.getString(4));
          JdbcExclusiveLock exclLock =
            new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                  rs.getString(3), rs.getInt(5), rs.getLong(6));
          JdbcSharedLock nextLock =
            new JdbcSharedLock(exclLock, rs.getString(7), rs.getString(8), 
                               rs.getLong(10));
          returnList.add(new JdbcLockWrapper(exclLock, nextLock));
          rowCount++;
        }
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(
            "JdbcLockDbManager.selectOlderCount", new Object[] {
              Integer.valueOf(rowCount), 
              Long.toString(inCutoff)});
        }
      }
    } finally {
      cleanup(ps);
    }
    
    return returnList.toArray(new JdbcLockWrapper[returnList.size()]);
  }
  
  /**
   * Create select older statement.
   *
   * @param      inCutoff    IN - cutoff time to select older locks
   * @return  new select statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createSharedOlderStatement(
    long inCutoff, Connection inConn) throws SQLException {
    
    String sql = JOIN_SEL_OLD_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, Long.toString(inCutoff) };
      getLogger().debug("JdbcLockDbManager.selectOlderSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setLong(1, inCutoff);
    return returnPs;
  }
  
  /**
   * Increment shared lock's share count.  OK to do this just before actually
   * creating shared lock.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inTargetId      IN - target ID we care about
   * @return  number of rows updated
   * @exception  SQLException for database problems
   */
  private static int incrementExclusiveShareCount(
    Connection inConn, String inTargetId) throws SQLException {
    
    int rowCount = 0;
    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        // Only shared-type rows for the target are updated. An exclusive-type row or no row gives
        // 0.
        ps = createExclusiveIncrementCountStatement(inTargetId, inConn);
        rowCount = ps.executeUpdate();
        
        if (getLogger().isDebugEnabled()) {       
          Object[] subs = { inTargetId, String.valueOf(rowCount) };
          getLogger().debug("JdbcLockDbManager.incrementShareCountCount", subs);
        }
      }
    } finally {
      cleanup(ps);
    }
    
    return rowCount;
  }
   
  /**
   * Decrement exclusive lock's share count.  
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inLockId    IN - lock ID we care about
   * @return  number of rows updated
   * @exception  SQLException for database problems
   */
  private static int decrementExclusiveShareCount(
    Connection inConn, String inLockId) throws SQLException {
    
    int rowCount = 0;
    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {
        // The SQL sets no floor on the count. adjustSharedExclusiveLock treats any count at or
        // below 0 as ready to delete.
        ps = createExclusiveDecrementCountStatement(inLockId, inConn);
        rowCount = ps.executeUpdate();
        
        if (getLogger().isDebugEnabled()) {       
          Object[] subs = { inLockId, String.valueOf(rowCount) };
          getLogger().debug("JdbcLockDbManager.decrementShareCountCount", subs);
        }
      }
    } finally {
      cleanup(ps);
    }

    return rowCount;
  }
  
  /**
   * Create increment statement.
   *
   * @param      inTargetId    IN - target ID we care about
   * @return  new update statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createExclusiveIncrementCountStatement(
    String inTargetId, Connection inConn) throws SQLException {
    
    String sql = EXCL_INCR_COUNT_SQL;
    
    if (getLogger().isDebugEnabled()) {       
      String[] params = { sql, inTargetId };
      getLogger().debug("JdbcLockDbManager.incrementShareCountSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inTargetId);
    return returnPs;
  }
  
  /**
   * Create decrement statement.
   *
   * @param      inLockId  IN - lock ID we care about
   * @return  new update statement for eventual execution
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createExclusiveDecrementCountStatement(
    String inLockId, Connection inConn) throws SQLException {
    
    String sql = EXCL_DECR_COUNT_SQL;
    
    if (getLogger().isDebugEnabled()) {       
      String[] params = { sql, inLockId };
      getLogger().debug("JdbcLockDbManager.decrementShareCountSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inLockId);
    return returnPs;
  }
  
  /**
   * Return an array of current instances.  Select all from both tables,
   * then make shared locks as needed.
   *
   * @return  all locks in database
   * @exception  DistributedLockingException wraps other problems
   */
  public JdbcLockWrapper[] listLocks() throws DistributedLockingException {
    
    List<JdbcLockWrapper> exclusiveList = null;
    List<JdbcLockWrapper> sharedList = null;
    SQLException sqlExcept = null;
    Connection conn = null;

    try {
      conn = getConnection();
      // EXCL_SEL_EXCL_SQL returns only exclusive-type rows, and the join returns one wrapper per
      // shared row. A shared-type exclusive row with no shared rows therefore appears in neither
      // list.
      exclusiveList = listExclusiveLocks(conn);
      sharedList = listSharedLocks(conn);

    } catch (Exception e) {
      if (e instanceof SQLException) {
        sqlExcept = (SQLException) e;
      }
      throw newExceptWithOldTrace("JdbcLockDbManager.listLocksExcept", 
                                  new Object[] { e.toString() }, e);
    } finally {
      cleanup(conn, sqlExcept);
    }
    
    // Exclusive locks come first in the result, then shared ones.
    exclusiveList.addAll(sharedList);
    return (JdbcLockWrapper[]) 
      exclusiveList.toArray(new JdbcLockWrapper[exclusiveList.size()]);
  }
    
  /**
   * Return an array of current instances limited to one holder.
   *
   * @param      inHolder  IN - holder of lock
   * @return  all locks in database with given holder
   * @exception  DistributedLockingException wraps other problems
   */
  public JdbcLockWrapper[] listLocksForHolder(String inHolder) throws DistributedLockingException {
    List<JdbcLockWrapper> returnedList = new ArrayList<JdbcLockWrapper>();
    JdbcLockWrapper[] allLocks = listLocks();
    for (JdbcLockWrapper nextLock : allLocks) {
      // A null holder matches every lock. Filtering is done in memory over a full listLocks read.
      if (inHolder == null || inHolder.equals(nextLock.getLockHolder())) {
        returnedList.add(nextLock);
      }
    }
    return (JdbcLockWrapper[]) 
    returnedList.toArray(new JdbcLockWrapper[returnedList.size()]);
  }
  
  /**
   * Return an array of current instances limited to one target and holder.  
   *
   * @param       inTarget    IN - target ID to select
   * @param  inHolder
   * @return  all locks in database with given target and holder
   * @exception  DistributedLockingException wraps other problems
   */
  public JdbcLockWrapper[] listLocksForTargetAndHolder(String inTarget, String inHolder) 
  throws DistributedLockingException {
    JdbcExclusiveLock[] exclusiveList = null;
    JdbcLockWrapper[] sharedList = null;
    SQLException sqlExcept = null;
    Connection conn = null;

    try {
      conn = getConnection();
      // The exclusive query takes only exclusive-type rows and matches the exclusive row's holder.
      // The shared query matches the shared row's holder. normalizeLocks then drops exclusive
      // entries already covered.
      exclusiveList = selectExclusiveLocksForTargetAndHolder(conn, inTarget, inHolder);
      sharedList = selectSharedLocksForTargetAndHolder(conn, inTarget, inHolder);
    } catch (Exception e) {
      if (e instanceof SQLException) {
        sqlExcept = (SQLException) e;
      }
      throw newExceptWithOldTrace("JdbcLockDbManager.listLocksExcept", 
                                  new Object[] { e.toString() }, e);
    } finally {
      cleanup(conn, sqlExcept);
    }
    return normalizeLocks(exclusiveList, sharedList);
  }  
  /**
   * Return an array of current instances older than given timestamp.
   *
   * @param       inCutoff    IN - timestamp cutoff
   * @return  all locks in database older than inCutoff
   * @exception  DistributedLockingException wraps other problems
   */
  public JdbcLockWrapper[] listOlderLocks(long inCutoff) 
    throws DistributedLockingException {
    
    JdbcExclusiveLock[] exclusiveList = null;
    JdbcLockWrapper[] sharedList = null;
    SQLException sqlExcept = null;
    Connection conn = null;

    try {
      conn = getConnection();
      exclusiveList = selectOlderExclusiveLocks(conn, inCutoff);
      sharedList = selectOlderSharedLocks(conn, inCutoff);
    } catch (Exception e) {
      if (e instanceof SQLException) {
        sqlExcept = (SQLException) e;
      }
      throw newExceptWithOldTrace("JdbcLockDbManager.listLocksExcept", 
                                  new Object[] { e.toString() }, e);
    } finally {
      cleanup(conn, sqlExcept);
    }
    
    return normalizeLocks(exclusiveList, sharedList);
  }
  
  /**
   * Combine the results of the exclusive and shared selects.  Knits together
   * the shared locks that are guaranteed to be there, then adds in just the
   * orphaned exclusive locks.
   * 
   * @param      inExclLocks  IN - array of exclusive locks to check
   * @param       inSharedLocks     IN - array of shared locks to add
   * @return  complete array of locks
   */
  private JdbcLockWrapper[] normalizeLocks(JdbcExclusiveLock[] inExclLocks, 
      JdbcLockWrapper[] inSharedLocks) {
    
    // Shared wrappers come first, then each exclusive lock whose ID is not any shared wrapper's
    // getSharedLockId. inSharedLocks must be non-null; inExclLocks may be null. Example: exclusive
    // [X1 shared-type, X2 exclusive-type] with shared [s1 on X1, s2 on X1] gives s1, s2, X2.
    ArrayList<JdbcLockWrapper> returnList = new ArrayList<JdbcLockWrapper>();
    
    // start with shared  locks, lock data all over them since joined
    for (JdbcLockWrapper nextLock : inSharedLocks) {
      returnList.add(nextLock);
    }

    if (inExclLocks != null && inExclLocks.length > 0) {
      List<String> sharedLockIds = extractSharedLockIds(inSharedLocks);
      for (JdbcExclusiveLock nextLock : inExclLocks) {
        if (!alreadyRepresented(sharedLockIds, nextLock)) {
            returnList.add(new JdbcLockWrapper(nextLock));
        }
      }
    }
    
    return (JdbcLockWrapper[]) 
      returnList.toArray(new JdbcLockWrapper[returnList.size()]);
  }
  
  /**
   * See if inLock has a shared equivalent.
   * 
   * @param       inList      IN - list of potential matches
   * @param      inLock  IN - lock to check out
   * @return  true if inLock matches one of the shared locks
   */
  private boolean alreadyRepresented(List<String> inList, JdbcExclusiveLock inLock) {
    boolean rc = false;
    if (inLock != null) {
      String lockId = inLock.getLockId();
      rc = inList.contains(lockId);
    }
    
    return rc;
  }
  
  /**
   * Get all locks just like the exclusive part, which is just the lock ID.
   * 
   * @param       inLocks     IN - shared locks 
   * @return  the lock IDs, which all look just like the exclusive lock IDs
   */
  private List<String> extractSharedLockIds(JdbcLockWrapper[] inLocks) {
    // One entry per shared wrapper, so an exclusive ID repeats once per sharer; duplicates do not
    // affect contains.
    List<String> returnList = new ArrayList<String>();
    
    for (JdbcLockWrapper nextWrapper : inLocks) {
      returnList.add(nextWrapper.getSharedLockId());
    }
    
    return returnList;
  }

  /**
   * Return an array of current instances limited to one target.
   *
   * @param      inTarget  IN - target ID to select
   * @return  array of locks in database for that target
   * @exception  DistributedLockingException wraps other problems
   */
  public JdbcLockWrapper[] listLocksForTarget(String inTarget) 
    throws DistributedLockingException {
    
    JdbcExclusiveLock[] exclusiveList = null;
    JdbcLockWrapper[] sharedList = null;
    SQLException sqlExcept = null;
    Connection conn = null;

    try {
      conn = getConnection();
      exclusiveList = selectExclusiveLocksForTarget(conn, inTarget);
      // Every shared row hangs off an exclusive row of the same target, so the shared query is
      // skipped when none is found. The exclusive select takes both types, so a shared-type row
      // without shared rows comes back as its own wrapper.
      if (exclusiveList.length == 0) {
        sharedList = new JdbcLockWrapper[0];
      } else {
        sharedList = selectSharedLocksForTarget(conn, inTarget);
      }
    } catch (Exception e) {
      if (e instanceof SQLException) {
        sqlExcept = (SQLException) e;
      }
      throw newExceptWithOldTrace("JdbcLockDbManager.listLocksExcept", 
                                  new Object[] { e.toString() }, e);
    } finally {
      cleanup(conn, sqlExcept);
    }
    
    return normalizeLocks(exclusiveList, sharedList);
  }
    /**
   * Find lock with given ID
   *
   * @param      inId  IN - lock ID to find
   * @return  JDBC lock instance
   * @exception  DistributedLockingException wraps other problems
   */
  public JdbcLockWrapper lookupLock(String inId) throws DistributedLockingException {
    JdbcLockWrapper returnLock = null;
    SQLException sqlExcept = null;
    Connection conn = null;

    try {
      conn = getConnection();
      // Exclusive-table IDs of either type are tried first; shared-row IDs only when none matches.
      // Returns null when neither table has the ID.
      JdbcExclusiveLock[] exclLocks = selectExclusiveLocksForId(conn, inId);
      if (exclLocks.length == 0) {
        JdbcLockWrapper[] sharedLocks = selectSharedLocksForId(conn, inId);
        if (sharedLocks.length > 0) {
          returnLock = sharedLocks[0];
        }
      } else {
        returnLock = new JdbcLockWrapper(exclLocks[0]);
      }
    } catch (Exception e) {
      if (e instanceof SQLException) {
        sqlExcept = (SQLException) e;
      }
      throw newExceptWithOldTrace("JdbcLockDbManager.listLocksExcept", 
                                  new Object[] { e.toString() }, e);
    } finally {
      cleanup(conn, sqlExcept);
    }
    
    return returnLock;
  }
  
  /**
   * Return a list of the exclusive locks.
   *
   * @param       inConn      IN - connection for SQL update
   * @return  list of exclusive locks
   * @exception  SQLException for database problems
   */
  private List<JdbcLockWrapper> listExclusiveLocks(Connection inConn) 
    throws SQLException {
    
    List<JdbcLockWrapper> returnList = new ArrayList<JdbcLockWrapper>();
    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {   
        ps = createListExclusiveLocksStatement(inConn);
      
          ResultSet rs = ps.executeQuery();
  
          int rowCount = 0;
          while (rs.next()) {
            LockType type = stringToTypeEnum(rs.getString(4));
            JdbcExclusiveLock nextLock =
                new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                    rs.getString(3), rs.getInt(5), rs.getLong(6));
          returnList.add(new JdbcLockWrapper(nextLock));
          rowCount++;
        }
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(
            "JdbcLockDbManager.listExclusiveLocksCount", Integer.valueOf(rowCount));
        }
      }
    } finally {
      cleanup(ps);
    } 
    
    return returnList;
  }
  
  /**
   * Create list exclusive statement.
   *
   * @return  list ready to execute
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createListExclusiveLocksStatement(Connection inConn) throws SQLException {
    
    String sql = EXCL_SEL_EXCL_SQL;
    
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("JdbcLockDbManager.listExclusiveLocksSql", sql);
    }
    
    return inConn.prepareStatement(sql);
  }
  
  /**
   * Return a list of the shared locks, care of a join and bundling.
   *
   * @param       inConn      IN - connection for SQL update
   * @return  list of shared locks
   * @exception  SQLException for database problems
   */
  private List<JdbcLockWrapper> listSharedLocks(Connection inConn) throws SQLException {
    
    List<JdbcLockWrapper> returnList = new ArrayList<JdbcLockWrapper>();
    PreparedStatement ps = null;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {  
        ps = createListSharedLocksStatement(inConn);
        
        ResultSet rs = ps.executeQuery();
        
        int rowCount = 0;
        while (rs.next()) {
          LockType type = stringToTypeEnum(rs.getString(4));
          JdbcExclusiveLock exclLock =
            new JdbcExclusiveLock(type, rs.getString(2), rs.getString(1), 
                                  rs.getString(3), rs.getInt(5), rs.getLong(6));
          JdbcSharedLock nextLock =
            new JdbcSharedLock(exclLock, rs.getString(7), rs.getString(8), 
                               rs.getLong(10));
          returnList.add(new JdbcLockWrapper(exclLock, nextLock));
          rowCount++;
        }
        
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(
            "JdbcLockDbManager.listSharedLocksCount", Integer.valueOf(rowCount));
        }
      }
    } finally {
      cleanup(ps);
    }

    return returnList;
  }
  
  /**
   * Create list shared statement.
   *
   * @return  list ready to execute
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createListSharedLocksStatement(Connection inConn)
    throws SQLException {
    
    String sql = JOIN_SEL_ALL_SQL;
    
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("JdbcLockDbManager.listSharedLocksSql", sql);
    }
    
    return inConn.prepareStatement(sql);
  }

  /**
   * Returns the instance of LockType which represents the given string
   * 
   * @param inStr
   * @return LockType
   */
  private static LockType stringToTypeEnum(String inStr) {
    return LockType.typeForAbbrev(inStr);
  }

  /**
   * Delete row or rows from exclusive table.  Should be exactly 1, but no
   * complaints if more than one.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inTriggerCount    IN - decrement value that will trigger deleteing
   * @param       inLockId    IN - lock ID to set
   * @return  number of rows updated
   * @exception  SQLException for database problems
   */
  private static int deleteExclusiveLockRowForId(
    Connection inConn, int inTriggerCount, String inLockId) throws SQLException {
    
    PreparedStatement ps = null;
    int returnCount = 0;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {   
        ps = createExclusiveDeleteByIdStatement(inLockId, inTriggerCount, inConn);
        returnCount = ps.executeUpdate();
      }
    } finally {
      cleanup(ps);
      if (getLogger().isDebugEnabled()) {
        getLogger().debug(
          "JdbcLockDbManager.deleteExclusiveLocksCount", Integer.valueOf(returnCount));
      }
    }

    return returnCount;
  }
  
  /**
   * Delete row or rows from shared table.  Should be exactly 1, but no
   * complaints if more than one.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inLockId    IN - lock ID to set
   * @return  number of rows updated
   * @exception  SQLException for database problems
   */
  private static int deleteSharedLockRowForId(Connection inConn, String inLockId) 
    throws SQLException {
    
    PreparedStatement ps = null;
    int returnCount = 0;
    try {
      if (inConn == null) {
        getLogger().error("JdbcLockDbManager.nullConnection");
      } else {   
        ps = createSharedDeleteByIdStatement(inLockId, inConn);
        returnCount = ps.executeUpdate();
      }
    } finally {
      cleanup(ps);
      if (getLogger().isDebugEnabled()) {
        getLogger().debug(
          "JdbcLockDbManager.deleteSharedLocksCount", Integer.valueOf(returnCount));
      }
    }

    return returnCount;
  }
  
  /**
   * Create delete by ID statement for exclusive table.
   *
   * @param      inLockId IN - lock ID to delete
   * @return  delete statement for exclusive table
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createExclusiveDeleteByIdStatement(
    String inLockId, int inTriggerCount, Connection inConn) throws SQLException {
    
    String sql = EXCL_DROP_BY_ID_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = 
        { sql, inLockId, String.valueOf(inTriggerCount) };
      getLogger().debug("JdbcLockDbManager.deleteExclusiveLocksSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inLockId);
    returnPs.setInt(2, inTriggerCount);
    
    return returnPs;
  }
  
  /**
   * Create delete by ID statement for shared table.
   *
   * @param      inLockId IN - lock ID to delete
   * @return  delete statement for shared table
   * @exception  SQLException for database problems
   */
  private static PreparedStatement createSharedDeleteByIdStatement(
    String inLockId, Connection inConn) throws SQLException {
    
    String sql = SHARE_DROP_BY_ID_SQL;
    
    if (getLogger().isDebugEnabled()) {
      String[] params = { sql, inLockId };
      getLogger().debug("JdbcLockDbManager.deleteSharedLocksSql", params);
    }
    
    PreparedStatement returnPs = inConn.prepareStatement(sql);
    returnPs.setString(1, inLockId);
    return returnPs;
  }
  
  /**
   * Delete all shared locks representing given array.
   *
   * @param       inConn      IN - connection for SQL update
   * @param       inLocks     IN - locks to delete
   * @return  count of deleted rows
   * @exception  SQLException for database problems
   */
  private static int deleteSharedLockRowsForTargetHolder(Connection inConn, 
                                                JdbcLockWrapper[] inLocks)
    throws SQLException {
    
    int returnCount = 0;
    if (inLocks != null && inLocks.length > 0) {
      for (JdbcLockWrapper nextWrapper : inLocks) {
        // This counts wrappers processed, not rows actually removed.
        deleteSharedLockRowForId(inConn, nextWrapper.getLockId());
        returnCount++;
      }
    }
    return returnCount;
  }

  private static void cleanup (PreparedStatement inStmt) {
    if (inStmt != null) {
      try {
        // Parameters are cleared, then the statement closed. Any failure is swallowed, so cleanup
        // in a finally block never replaces the exception already in flight.
        inStmt.clearParameters();
        closeStatement(inStmt);
      } catch (Exception ignore) {
        // who cares, since you gave it your best shot
      }
    }
  }
  
  /**
   * With no recorded SQLException, the connection is closed, committing first when auto-commit is
   * off. With one, it is not closed here and is handed to the listener when one is registered.
   */
  private void cleanup(Connection inConn, SQLException inExcept) {
    if (inExcept == null) {
      try {
        if (inConn != null && !inConn.isClosed()) { 
          closeConnection(inConn);
        }
      } catch (Exception e) {
        getLogger().traceString("JdbcLockDbManager.cleanup(conn) - closeConnection threw: " + e);
      }
    } else if (_dbConnListener != null) {
      _dbConnListener.notifySQLError(inConn, inExcept);
    }
  }
    
  /**
   * Make sure the derby database is created and initialized.  The context
   * must have an embedded driver set up.
   *
   * @param      derbyConn IN - database connection
   * @exception  SQLException  could happen
   *
   */
  public static void initDerbyTables(Connection derbyConn) throws SQLException {
    // Only missing tables are created, so calling again is harmless. The exclusive table comes
    // first because the shared table's foreign key references it.
    if (!tableExists(derbyConn, EXCL_TBL_NAME) ) {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.createTable", new Object[] { EXCL_TBL_NAME });
      }
      
      createExclLockTable(derbyConn);
    }
    
    if (!tableExists(derbyConn, SHARE_TBL_NAME)) {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.createTable", new Object[] { SHARE_TBL_NAME });
      }
      
      createSharLockTable(derbyConn);
    }
  }
  
  /**
   * Initialize and drop the tables and all key content.  Typically used
   * for tests, but could be useful from ant (so it doesnt need to kill a
   * directory, for example).  Must be called before any call to "initDatabase".
   * 
   * @param derbyConn IN - database connection
   * @exception  SQLException  could happen
   */
  public static void dropDerbyTables(Connection derbyConn) throws SQLException {
    // The shared table is dropped first because its foreign key points at the exclusive table.
    if (tableExists(derbyConn, SHARE_TBL_NAME)) {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.dropTable", new Object[] { SHARE_TBL_NAME });
      }
      
      dropSharLockTable(derbyConn);
    }

    if (tableExists(derbyConn, EXCL_TBL_NAME)) {      
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.dropTable", new Object[] { EXCL_TBL_NAME });
      }
      
      dropExclLockTable(derbyConn);
    }
  }

  /**
   * Kill the table completely, keys and all.
   *
   * @param      conn IN - database connection
   * @exception  SQLException  could happen when table not exist, which is good
   */
  private static void dropExclLockTable(Connection conn) throws SQLException {
    Statement s = null;
    try {
      String sqlStmt = "DROP TABLE " + EXCL_TBL_NAME;
      s = conn.createStatement();
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);
      
    } finally {
      s.close();
    }
  }
  
  /**
   * Kill the table completely, keys and all.  No foreign keys to worry
   * about, just the contents.
   *
   * @param      conn IN - database connection
   * @exception  SQLException  could happen when table not exist, which is good
   */
  private static void dropSharLockTable(Connection conn) throws SQLException {
    Statement s = null;
    try {
      String sqlStmt = "DROP TABLE " + SHARE_TBL_NAME;
      s = conn.createStatement();
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);
    } finally {
      s.close();
    }
  }

  /**
   * Create the exclusive lock table and its indexes and primary key.
   *
   * @param       conn IN - database connection
   * @exception   SQLException if table creation fails
   */
  private static void createExclLockTable(Connection conn) throws SQLException {
    StringBuffer createTbl = new StringBuffer();
    
    createTbl.append("CREATE TABLE " + EXCL_TBL_NAME + " (");
    createTbl.append("  EXCL_LOCK_ID      VARCHAR(96) NOT NULL,");
    createTbl.append("  TARGET_ID         VARCHAR(256) NOT NULL,");
    createTbl.append("  LOCK_HOLDER       VARCHAR(256) NOT NULL,");
    // LOCK_TYPE is one character wide; every type abbreviation written by the inserts must fit.
    createTbl.append("  LOCK_TYPE         VARCHAR(1) NOT NULL,");
    // DECIMAL(9,0) fits any count read back with getInt; DECIMAL(19,0) holds any long timestamp.
    createTbl.append("  LOCK_SHARE_COUNT  DECIMAL(9,0) NOT NULL,");
    createTbl.append("  LOCK_TIMESTAMP    DECIMAL(19,0) NOT NULL");
    createTbl.append(")");

    Statement s = null;
    try {
      String sqlStmt = createTbl.toString();
      s = conn.createStatement();
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);
      
      s.close();
      s = conn.createStatement();
      sqlStmt = "CREATE UNIQUE INDEX WMXCLDSTLCK_AK1X ON WM_EXCL_DIST_LOCK (EXCL_LOCK_ID)";
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);
      
      s.close();
      s = conn.createStatement();
      // This unique index keeps one exclusive-table row per target. The conflict mapping in
      // addExclusiveLockRow and the "first row only" reads of this table rely on it.
      sqlStmt = "CREATE UNIQUE INDEX WMXCLDSTLCK_AKX ON WM_EXCL_DIST_LOCK (TARGET_ID)";
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);

      s.close();
      s = conn.createStatement();
      // This primary key on EXCL_LOCK_ID is the target of the shared table's foreign key, so it
      // must exist before createSharLockTable runs.
      sqlStmt = 
        "ALTER TABLE" +
        "  " + EXCL_TBL_NAME +
        " ADD CONSTRAINT WMXCLDSTLCK_PKX" +
        " PRIMARY KEY (EXCL_LOCK_ID)";
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);
    } finally {
      s.close();
    }
  }
  
  /**
   * Create the shared lock table and its indexes and keys.
   *
   * @param       conn IN - database connection
   * @exception   SQLException if table creation fails
   */
  private static void createSharLockTable(Connection conn) throws SQLException {
    StringBuffer createTbl = new StringBuffer();
    
    createTbl.append("CREATE TABLE " + SHARE_TBL_NAME + " (");
    createTbl.append("  SHAR_LOCK_ID     VARCHAR(96) NOT NULL,");
    createTbl.append("  EXCL_LOCK_ID     VARCHAR(96) NOT NULL,");
    createTbl.append("  LOCK_HOLDER       VARCHAR(256) NOT NULL,");
    createTbl.append("  LOCK_TIMESTAMP    DECIMAL(19,0) NOT NULL");
    createTbl.append(")");

    Statement s = null;
    try {
      String sqlStmt = createTbl.toString();
      s = conn.createStatement();
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);

      s.close();
      s = conn.createStatement();
      sqlStmt = "CREATE UNIQUE INDEX WMSHRDSTLCK_AK1X ON WM_SHAR_DIST_LOCK (SHAR_LOCK_ID)";
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);

      s.close();
      s = conn.createStatement();
      sqlStmt = "CREATE INDEX WMSHRDSTLCK_IX ON WM_SHAR_DIST_LOCK (EXCL_LOCK_ID)";
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);
      
      s.close();
      s = conn.createStatement();
      sqlStmt = 
        "ALTER TABLE" +
        " " + SHARE_TBL_NAME +
        " ADD CONSTRAINT WMSHRDSTLCK_PKX" +
        " PRIMARY KEY (SHAR_LOCK_ID)";
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);
      
      s.close();
      s = conn.createStatement();
      sqlStmt = 
        "ALTER TABLE" +
        " " + SHARE_TBL_NAME +
        " ADD CONSTRAINT WMSHRDSTLCK_WMXCLDSTLCK_FK" +
        " FOREIGN KEY (EXCL_LOCK_ID)" +
        " REFERENCES WM_EXCL_DIST_LOCK ON DELETE CASCADE";
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("JdbcLockDbManager.executeSQLStmt", new Object[] { sqlStmt });
      }
      s.execute(sqlStmt);
    } finally {
      s.close();
    }
  }
  
  /**
   * Check if a table exists.
   * 
   * @param       conn IN - database connection
   * @param       tableNm IN - table to check
   * @exception  SQLException for database problems
   */
  private static boolean tableExists(Connection conn, String tableNm) throws SQLException {
    DatabaseMetaData metadata = conn.getMetaData();

    boolean ret = false;    

    ResultSet rs=null;
    String[] tableTypes = {"TABLE"};
    try {
      // tableNm is used as a pattern, so "_" matches any single character. Derby stores unquoted
      // identifiers in upper case, which is why the names here are upper case.
      rs = metadata.getTables(null, null, metadata.storesLowerCaseIdentifiers() ? tableNm.toLowerCase() : tableNm, tableTypes);
      if(rs.next()) {
        ret = true;
      }
    } finally {
      rs.close();
    }
    
    return ret;
  }
  
  /**
   * test setter
   * @param inContext 
   */
  public void setContext(Context inContext) {
    context = inContext;
  }

  /**
   * Get connection from the data source bound under the configured
   * functional alias, using the configured login timeout.
   * 
   * @return  database connection
   * @exception  Exception  if anything breaks
   */
  protected Connection getConnection() throws Exception {
    Connection conn = null;
    String functionalAlias = _config.getJdbcFuncionalAlias();
    int timeout = _config.getConnectionTimeout();
    // The data source is bound under this prefix followed by the configured functional alias.
    String alias = "java:webmethods/jdbc/" + functionalAlias;
    DataSource dataSource =  null;
    // The lookup runs under the context's monitor because a JNDI Context need not be safe for
    // concurrent use. setContext must have been called first. The data source is looked up again
    // on every call.
    synchronized(context) {
      dataSource =  (DataSource) context.lookup(alias);
    }
    // The login timeout is in seconds and is set on the data source before each connection.
    dataSource.setLoginTimeout(timeout);
    conn = dataSource.getConnection();
    return conn;
  }

  /**
   * Close connection, commit if pending.
   * 
   * @param       inConn      IN - connection for SQL update
   */
  private void closeConnection(Connection inConn) throws Exception {
    if (inConn != null) {
      try { 
        // Commit only when auto-commit is off. A commit failure is logged and the close is still
        // attempted; a close failure is logged, not thrown.
        if (inConn.getAutoCommit() == false) {
          inConn.commit();
        }          
      } catch (Exception e) {
        Object[] params = { "commit", inConn, e.toString() };
        getLogger().error("JdbcLockDbManager.cleanUpExcept", params, e);
      } finally {
        try {
          inConn.close();
        } catch (Exception e) {
          Object[] params = { "close", inConn, e.toString() };
          getLogger().error("JdbcLockDbManager.cleanUpExcept", params, e);
        }
      }
    }
  }

  
  /**
   * Close SQL statement.
   * 
   * @param       inStmt      IN - statement to close
   */
  private static void closeStatement(PreparedStatement inStmt) throws Exception { 
    if (inStmt != null) {
      inStmt.close();
    }
  }
  
  /**
   * Register database error listener
   * @param inListener
   */
  void setDatabaseConnectionListener (DatabaseConnectionListener inListener) {
    // While a listener is set, a connection whose operation recorded a SQLException goes to the
    // listener instead of being closed.
    _dbConnListener = inListener; 
  }
  
  /**
   * Unregister database error listener
   */
  void unsetDatabaseConnectionListener () {
    _dbConnListener = null; 
  }
  
  /**
   * All logging goes through JdbcLockFactory's logger.
   */
  private static WmJournalLogger getLogger(){
    return JdbcLockFactory.getLogger();
  }
  
}
