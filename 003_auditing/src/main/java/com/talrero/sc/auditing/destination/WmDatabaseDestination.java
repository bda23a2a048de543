package com.talrero.sc.auditing.destination;

import com.talrero.sc.PseudoUUID;
import com.talrero.sc.auditing.WmAuditRecord;
import com.talrero.sc.auditing.WmAuditTypeManager;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDatabaseDestinationAdmin;
import com.talrero.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.destination.WmFatalDestinationException;
import com.talrero.sc.auditing.api.destination.WmTransientDestinationException;
import com.talrero.sc.auditing.config.TransientSqlCodes;
import com.talrero.sc.auditing.config.WmDestinationConfig;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Writes audit events as rows of per-type tables through a DataSource found in JNDI. Each record
 * type maps to one table, and every such table holds the seven base columns followed by one column
 * per field type. The vendor is detected at open and decides the SQL used for the insert
 * timestamp.
 */
public class WmDatabaseDestination extends WmBaseAuditDestination
  implements IWmAuditDatabaseDestinationAdmin {

  /**
   * Filled once by initBaseColumnNames and indexed by the i* constants below. Both the INSERT
   * column list and the table validation read this array, so its order must match the parameter
   * order in addRecordToStatement.
   */
  protected static String[] BASE_COLUMN_NAMES = null;

  /**
   * Positions 0 to 6 in BASE_COLUMN_NAMES. Positions 0 to 5 are bound as parameters 1 to 6.
   * Position 6, the insert timestamp, is never bound; it is a SQL expression.
   */
  protected static int
    iROOT_CTX = 0,
    iPARENT_CTX = 1,
    iCURRENT_CTX = 2,
    iMSG_ID = 3,
    iSERVER_ID = 4,
    iAUDIT_TS = 5,
    iINSERT_TS = 6;

  /**
   * Holds one INSERT string per record type. The strings embed the vendor-specific
   * insert-timestamp expression, so close() clears the cache whenever the vendor flags are reset.
   */
  private ConcurrentHashMap<IWmAuditRecordType, String> _sqlCommandCache = new ConcurrentHashMap<IWmAuditRecordType, String>();

  protected DataSource _ds;

  private TransientSqlCodes _sqlCodeChecker;

  /**
   * At most one _is* flag is set per open, because matchAndSetVendorName uses an else-if chain.
   * The _setBy* flags record which detection step matched. If nothing matches, all flags stay
   * false.
   */
  protected boolean _isSybase = false,
    _isSqlServer = false,
    _isDb2 = false,
    _isOracle = false,
    _isMySql = false,
    _isPostgreSQL = false,
    _isTibero = false,
    _setByISDS = false,
    _setByConn = false,
    _setByMetaData = false;

  /**
   * Only one listener is kept; adding another replaces it.
   */
  private IWmAuditDatabaseDestinationListener _dbListener = null;

  /**
   * The values are the type names reported with error 1008 when a field's JDBC type is rejected in
   * addRecordToStatement.
   */
  protected static final HashMap<Integer, String>
    _unsuppFieldTypes = new HashMap<Integer, String>();

  static {
    _unsuppFieldTypes.put(new Integer(Types.OTHER), "OTHER");
    _unsuppFieldTypes.put(new Integer(Types.REF), "REF");
    _unsuppFieldTypes.put(new Integer(Types.STRUCT), "STRUCT");
    _unsuppFieldTypes.put(new Integer(Types.CLOB), "CLOB");
  }

  /******************************************************************************
   * WmDatabaseDestination - constructor, with a destination configuration
   * object, a server ID string, and TransientSqlCodes object (which has
   * database-specific codes to be considered fatal, see TransientSqlCodes.java)
  /******************************************************************************/
  public WmDatabaseDestination(IWmDestinationConfig cfg, String serverId,
                               TransientSqlCodes sqlCodes)
    throws WmAuditDestinationException {

    super(serverId);
    initBaseColumnNames();
    // configure rejects a config that does not describe a DataSource (1101), so construction fails
    // before the SQL code checker is stored.
    configure(cfg);
    _sqlCodeChecker = sqlCodes;
  }

  /******************************************************************************
   * WmDatabaseDestination - constructor for internal readers, instantiates an
   * instance with a fixed internal server ID and no SQL code checker
  /******************************************************************************/
  protected WmDatabaseDestination(IWmDestinationConfig cfg) {
    // No SQL code checker is set here, so isFatal returns false and every SQLException is reported
    // as transient.
    super("_InternalReader_");
    initBaseColumnNames();
    configure(cfg);
  }

  /**
   * initBaseColumnNames - sets column names that must exist in any table to which
   * JDBC destinations log.
   */
  private synchronized void initBaseColumnNames() {

    // The array is static and shared by all instances; only the first constructor call fills it.
    if (BASE_COLUMN_NAMES == null) {
      BASE_COLUMN_NAMES = new String[7];
      BASE_COLUMN_NAMES[iROOT_CTX] = "ROOTCONTEXTID";
      BASE_COLUMN_NAMES[iPARENT_CTX] = "PARENTCONTEXTID";
      BASE_COLUMN_NAMES[iCURRENT_CTX] = "CONTEXTID";
      BASE_COLUMN_NAMES[iMSG_ID] = "MSGID";
      BASE_COLUMN_NAMES[iSERVER_ID] = "SERVERID";
      BASE_COLUMN_NAMES[iAUDIT_TS] = "AUDITTIMESTAMP";
      BASE_COLUMN_NAMES[iINSERT_TS] = "INSERTTIMESTAMP";
    }
  }

  /**
   * configure - refreshes the destination with the supplied
   * configuration object. The configuration must describe a DataSource.
   */
  public void configure(IWmDestinationConfig cfg) throws WmAuditDestinationException {

    super.configure(cfg);

    // The superclass has already applied the new config when this check throws.
    if (!cfg.isDataSource()) {
      throw new WmAuditDestinationException("1101", getClass());
    }
  }

  /**
   * open - opens the destination (logging mechanism). JDBC destinations
   * expect to have an underlying DataSource object (from which they will
   * obtain connections to insert required records). This method attempts
   * to look up the DataSource object in the JNDI provider, using the URI
   * of the destination's configuration object. The destination then
   * attempts to determine the database vendor associated with its
   * DataSource in prioritized order.
   */
  public synchronized void open() throws WmAuditDestinationException {
    if (!isOpen()) {
      super.open();
      _pjl.getLogger().debug("1112", new Object[] {_cfg.getName(), _cfg.getUri()});
      try {
        // The administrator's context is preferred; a default InitialContext is used only when it
        // returns null.
        Context ctx =
          WmAuditingComponent.getAdministrator().getContext();
        if (ctx == null) {
          ctx = new InitialContext();
        }

        Object obj = null;
        String uri = _cfg.getUri();
        try {
          obj = ctx.lookup(uri);
        } catch (NamingException e) {
          throw new WmAuditDestinationException("1102", uri, e, getClass());
        }

        if (obj == null) {
          _pjl.getLogger().error("1103");
          throw new WmAuditDestinationException("1103", getClass());
        } else {
          // An object of another type fails this cast with ClassCastException, which the generic
          // catch below reports as 1104.
          _ds = (DataSource)obj;
        }
        
        // Vendor detection may open a test connection, so a DataSource that cannot connect makes
        // open fail with 1130.
        setVendor();
             
        // The destination counts as open only after lookup and vendor detection both succeed.
        _isOpen = true;
      } catch (WmAuditDestinationException ade) {
        // Rethrown unchanged so that codes 1102, 1103 and 1130 are not rewrapped as 1104.
        throw ade;
      } catch (Exception e) {
        _pjl.getLogger().error("1104", e);
        throw new WmAuditDestinationException("1104", e, getClass());
      }
      _pjl.getLogger().debug("1108", new Object[] {_cfg.getName(), _cfg.getUri()});
      
      if (_sqlCodeChecker != null && _pjl.getLogger().isTraceEnabled()) {
        _pjl.getLogger().trace("1132", _sqlCodeChecker.dump());
      }
    }
  }
  
  /**
   * setVendor - tries to determine and set the database vendor being used
   * based on destination settings and the DataSource supplied
   */
  private void setVendor() {
    // Detection order is the IS DataSource vendor first, then the connection class name, then the
    // database product name from metadata.
    if (!setVendorFromISDataSource()) {
      setVendorFromConnection();
    }
  }
  
  /**
   * setVendorFromISDataSource - tries to determine and set the database vendor 
   * being used based on destination settings and the DataSource supplied. 
   * Refer to JDBCConnDataSource.getDBVendor() method
   */
  private boolean setVendorFromISDataSource() {
    boolean retVal = false;
    String dsClassName = _ds.getClass().getName();
    // Only this DataSource class is asked for its vendor, and the method is found by reflection.
    // Any other class falls through to connection-based detection.
    if (dsClassName.equals("com.wm.app.b2b.server.jdbc.JDBCConnDataSource")) {
      try {
        Method getDbVendor = _ds.getClass().getMethod("getDBVendor", (Class[])null);
        String dbVendorName = (String)getDbVendor.invoke(_ds, (Object[])null);
        // Only a recognised vendor name stops further detection.
        if (matchAndSetVendorName(dbVendorName)) {
          _setByISDS = true;
          retVal = true;
          if (_pjl.getLogger().isDebugEnabled()) {
            _pjl.getLogger().debug("1137", new Object[] {_cfg.getName(), dbVendorName});
          }
        }
      } catch (NoSuchMethodException nsme) {
        if (_pjl.getLogger().isDebugEnabled()) {
          _pjl.getLogger().debug("1136", _cfg.getName());
        }
        // ignore
      } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
        // Reflection failures are logged and return false, so detection continues with a
        // connection.
        _pjl.getLogger().error(
            "1135",
            new Object[] { _cfg.getName(), e.getMessage() },
            e
        );
      }
    }  
    
    return retVal;
  }
  
  /**
   * matchAndSetVendorName - tries to match db vendor name passed in 
   * with known ones. Returns true if a match is found.
   * 
   * @param dbVendorName
   * @return
   */
  private boolean matchAndSetVendorName(String dbVendorName) {
    boolean retVal = false;
    // Keys are matched as lower-case substrings in this order, and the first hit wins. A name
    // containing both "mysql" and "oracle" is therefore treated as MySQL.
    if (dbVendorName.indexOf("sybase") >= 0) {
      _isSybase = true;
      retVal = true;
      _pjl.getLogger().debug("1131", "Sybase");
    } else if (dbVendorName.indexOf("mysql") >= 0) {
      _isMySql = true;
      retVal = true;
      _pjl.getLogger().debug("1131", "MySQL");
    } else if (dbVendorName.indexOf("sqlserver") >= 0 
                  || dbVendorName.indexOf("microsoft sql server") >= 0 
                  || dbVendorName.indexOf("microsoft azure sql") >= 0) {
      _isSqlServer = true;
      retVal = true;
      _pjl.getLogger().debug("1131", "SQL Server");
    } else if (dbVendorName.indexOf("db2") >= 0) {
      _isDb2 = true;
      retVal = true;
      _pjl.getLogger().debug("1131", "DB2");
    } else if (dbVendorName.indexOf("oracle") >= 0) {
      _isOracle = true;
      retVal = true;
      _pjl.getLogger().debug("1131", "Oracle");
    } else if (dbVendorName.indexOf("postgre") >= 0) {
      _isPostgreSQL = true;
      retVal = true;
      _pjl.getLogger().debug("1131", "PostGreSQL");
    } else if (dbVendorName.indexOf("tibero") >= 0) {
      _isTibero = true;
      retVal = true;
      _pjl.getLogger().debug("1131", "Tibero");
    }
    
    return retVal;
  }
  
  /**
   * setVendorFromConnection - tries to determine and set the database vendor 
   * being used based on destination settings and a test connection 
   */
  private void setVendorFromConnection() throws WmAuditDestinationException {
    Connection conn = null;
    try {
      conn = _ds.getConnection();
      String connClassName = conn.getClass().getName();
      // class names may be mixed case, so match against the lower case form
      if (!matchAndSetVendorName(connClassName.toLowerCase())) {
        // didn't recognize connection type, try DatabaseMetaData.getDatabaseProductName()
        _pjl.getLogger().debug("1128", connClassName);
        // If the product name is not recognised either, no vendor flag is set and open still
        // succeeds.
        setVendorFromDBMS(conn);
      } else {
        _setByConn = true;
      }

      // disable autocommit on the test connection
      if (conn.getAutoCommit()) conn.setAutoCommit(false);
    } catch (WmAuditDestinationException ade) {
      throw ade;
    } catch (SQLException sqle) {
      // conn is null here when getConnection itself failed, and the listener receives it as is.
      callListener(conn, sqle);
      _pjl.getLogger().error("1130", sqle.getLocalizedMessage());
      throw new WmAuditDestinationException("1130", sqle, getClass());
    } catch (Exception e) {
      _pjl.getLogger().error("1130", e.getLocalizedMessage());
      throw new WmAuditDestinationException("1130", e, getClass());
    } finally {
      try {
        if (conn != null) {
          // The test connection is closed on every path, including failed detection.
          conn.close();
        }
      } catch (SQLException sqe) {
        _pjl.getLogger().errorString("Exception closing the JDBC connection: " + sqe.getMessage());
      }
    }
  }
  
  /**
   * setVendorFromDBMS - tries to get vendor using DatabaseMetaData.getDatabaseProductName()
   * Some third-party might return the name of the driver as getDatabaseProductName(), 
   * hence exceptions should be expected and allowed to be propagated up to log it down
   * 
   * @param conn  the test connection
   * @throws SQLException
   * @throws WmAuditDestinationException
   */
  private void setVendorFromDBMS(Connection conn) throws SQLException, WmAuditDestinationException {
    DatabaseMetaData metadata = conn.getMetaData();
    // A null product name throws NullPointerException, which the caller's generic catch reports as
    // 1130.
    String vendor = metadata.getDatabaseProductName().toLowerCase();
    if (matchAndSetVendorName(vendor)) {
      _setByMetaData = true;
      _pjl.getLogger().debug("1131", vendor);
    }
  }

  /**
   * close - closes the destination (logging mechanism). Clears the cached
   * SQL commands and resets the detected database vendor settings.
   */
  public synchronized void close() throws WmAuditDestinationException {
    if (isOpen()) {
      _pjl.getLogger().debug("1113", _cfg.getName());
      // Cached SQL embeds the current vendor's timestamp expression, so it must not survive a
      // reopen that could detect a different vendor.
      _sqlCommandCache.clear();
      // The flags below are reset so the next open() runs vendor detection again from scratch.
      _isOpen = false;
      _isTibero = false;
      _isPostgreSQL = false;
      _isMySql = false;
      _isOracle = false;
      _isDb2 = false;
      _isSqlServer = false;
      _isSybase = false;
      _setByMetaData = false;
      _setByISDS = false;
      _setByConn = false;
      _pjl.getLogger().debug("1109", _cfg.getName());
    }
  }

  /**
   * validateEvent - performs validation against an event to assure that it
   * will be compatible with this destination's logging implementation. For
   * JDBC destinations, the event is passed to the superclass for common
   * validation, the event's root context ID is checked for null, and each type
   * there is validated to assure that its table is sufficiently represented
   * by the destination's DataSource. If the event is incompatible, the logger
   * will have written information about the incompatibilities to the log.
   */
  public synchronized boolean validateEvent(WmAuditLogEvent evt) {

    // WmAuditDestinationException is thrown here without a throws clause, so it must be an
    // unchecked exception.
    if (!isOpen()) open();
    if (!isOpen()) {
      throw new WmAuditDestinationException("1001", _cfg.getName(), getClass());
    }

    _pjl.getLogger().info("1124", _cfg.getName());

    boolean result = true;
    // Type validation runs only when the superclass accepts the event.
    result = super.validateEvent(evt);

    if (result) {
      // A null root context fails validation, but record types are still checked so that every
      // problem is logged.
      if (evt.getRootContext() == null) {
        _pjl.getLogger().warn("1123", _cfg.getName());
        result = false;
      }

      try {
        IWmAuditTypeManager typeMgr = WmAuditTypeManager.getInstance();

        IWmAuditRecord[] recs = evt.getAuditRecords();
        // A SQLException from any record stops the loop; later records are not checked.
        for (IWmAuditRecord rec : recs) {
          IWmAuditRecordType recType =
            typeMgr.getAuditRecordType(rec.getTypeName());
          // validate the entire record, even if a previous one failed
          // so we log all validation problems immediately (rather than only
          // the first one)
          if (!validateRecordType(recType)) {
            result = false;
          }
        }
      } catch (SQLException e) {
        _pjl.getLogger().error("1121", new Object[] {_cfg.getName(), e.getLocalizedMessage()});
        result = false;
      }
    }

    return result;

  }

  /***************************************************************************
   * logEvents - logs a group of audit events to this destination. This
   * method builds the PreparedStatements required for each of these audit
   * records, and uses batches to execute these statements against the
   * database.  This method will open this destination if it is closed, posing
   * unavoidable overhead. If this destination fails to log the events group,
   * transaction information will not be inserted at all and the call will
   * throw a WmAuditDestinationException whose nature (transient or fatal)
   * will correspond to the nature of the underlying failure.
  ***************************************************************************/
  public void logEvents(WmAuditLogEvent[] inEvts) throws WmAuditDestinationException {

    // Holds one PreparedStatement per record type, shared by all events in the group. Execution
    // order across types follows HashMap iteration and is not fixed.
    HashMap<IWmAuditRecordType, PreparedStatement> statementsMap = new HashMap<IWmAuditRecordType, PreparedStatement>();

    SQLException listenerSQLE = null;
    Connection conn = null;
    boolean connHasError = false;

    if (!isOpen()) open();
    if (!isOpen()) {
      throw new WmAuditDestinationException("1001", _cfg.getName(), getClass());
    }

    try {
      // Every event in the group uses this single connection, and nothing is committed until all
      // batches have run.
      conn = _ds.getConnection();
      if (conn.getAutoCommit()) conn.setAutoCommit(false);
      // build the prepared statements for the type to be inserted.
      // As we go, add records to be inserted into the prepared statement itself
      initPreparedStatments(inEvts, conn, statementsMap);

      // then, execute the statements using the batch mechanism.
      for (PreparedStatement nextStmt : statementsMap.values()) {
    	// One batch per record type. A failure in any batch leads to a rollback of the whole
    	// group.
    	nextStmt.executeBatch();
      }

      // if we reached this point without problems, commit the events
      conn.commit();
    } catch (Throwable e) {
      // The connection is rolled back and the error classified. Only a fatal result later closes
      // the destination.
      WmAuditDestinationException err = handleLoggingException(e, conn);
      if (err instanceof WmFatalDestinationException) {
    	  connHasError = true;
      }
      if (e instanceof SQLException) {
        listenerSQLE = (SQLException)e;
      }
      // The listener still gets the SQLException in the finally block before this exception
      // reaches the caller.
      throw err;
    } finally {
      try {
        if (conn != null) {
          close(statementsMap.values());
          // When the listener was called, it receives the connection and this method does not
          // close it. Otherwise the connection is closed here, after its statements.
          if (!callListener(conn, listenerSQLE)) {
            conn.close();
          }
        }
        // Closing the destination after a fatal error forces the next call to reopen, look up the
        // DataSource again and redetect the vendor.
        if (connHasError) {
          try {
        	close();
          } catch (Throwable t) {
            // can be ignored, already logged
          }
        }
      } catch (SQLException sqe) {
        // A failure while closing is logged and passed to the listener. It does not replace an
        // exception already being thrown.
        _pjl.getLogger().error("1134", new Object[] {_cfg.getName(), sqe.getMessage()});
        callListener(conn, sqe);
      }
    }
  }

  /***************************************************************************
   * initPreparedStatments - builds the prepared statements required to log
   * the given events to this destination. This method explodes the events'
   * group into individual records, organizing them by record type for the
   * insert operations.
  ***************************************************************************/
  private void initPreparedStatments(WmAuditLogEvent[] inEvts, Connection inConn,
    HashMap<IWmAuditRecordType, PreparedStatement> inMap) throws SQLException {

    // Events are added in array order, so rows within a type's batch keep that order.
    for (WmAuditLogEvent nextEvt : inEvts) {
      initPreparedStatment(nextEvt, inConn, inMap);
    }
  }

  /***************************************************************************
   * initPreparedStatment - builds the prepared statements required to log
   * the given event to this destination. This method explodes the event
   * into individual records, organizing them by record type for the
   * insert operations.
   */
  private void initPreparedStatment(WmAuditLogEvent inEvt, Connection inConn,
    HashMap<IWmAuditRecordType, PreparedStatement> inMap) throws SQLException {

    IWmAuditTypeManager typeMgr = WmAuditTypeManager.getInstance();

    // get the records belonging to this event
    IWmAuditRecord[] evtRecs = inEvt.getAuditRecords();

    // get the types of the records above
    for (IWmAuditRecord nextRec : evtRecs) {
      IWmAuditRecordType recType = typeMgr.getAuditRecordType(nextRec.getTypeName());

      PreparedStatement recStmt = null;
      // Reuses the statement already prepared on this connection for the type, so records of the
      // same type go into one batch.
      if (inMap.containsKey(recType)) {
    	recStmt = inMap.get(recType);
      } else {
        recStmt = getPreparedStatement(inConn, recType);
        inMap.put(recType, recStmt);
      }
      // Each record binds its parameters and is queued as one batch row.
      addRecordToStatement(recStmt, inEvt, nextRec);
      recStmt.addBatch();
    }
  }

  /***************************************************************************
   * logEvent - logs the given audit event to this destination. This
   * method builds the PreparedStatements required for each of the audit
   * records in this event, and executes them on the database.  This method
   * will open this destination if it is closed, posing unavoidable overhead.
   * If this destination fails to log the event, transaction information will
   * not be inserted at all and the call will throw a WmAuditDestinationException
   * whose nature (transient or fatal) will correspond to the nature of the
   * underlying failure.
   */
  public void logEvent(WmAuditLogEvent inEvt) throws WmAuditDestinationException {

    SQLException listenerSQLE = null;
    HashMap<IWmAuditRecordType, PreparedStatement> statementsMap = new HashMap<IWmAuditRecordType, PreparedStatement>();
    Connection conn = null;
    boolean connHasError = false;

    if (!isOpen()) open();
    if (!isOpen()) {
      throw new WmAuditDestinationException("1001", _cfg.getName(), getClass());
    }

    try {
      // Same flow as logEvents, for a single event: one connection, one commit, and a rollback on
      // any failure.
      conn = _ds.getConnection();
      if (conn.getAutoCommit()) conn.setAutoCommit(false);
      // build the prepared statements for the type to be inserted.
      // As we go, add records to be inserted into the prepared statement itself
      initPreparedStatment(inEvt, conn, statementsMap);

      // then, execute the statements.
      for (PreparedStatement nextStmt : statementsMap.values()) {
    	nextStmt.executeBatch();
      }

      // if we reached this point without problems, commit the event
      conn.commit();
    } catch (Throwable e) {
      // Fatal errors close the destination in the finally block, the same as in logEvents.
      WmAuditDestinationException err = handleLoggingException(e, conn);
      if (err instanceof WmFatalDestinationException) {
        connHasError = true;
      }

      if (e instanceof SQLException) {
        listenerSQLE = (SQLException)e;
      }

      throw err;
    } finally {
      try {
        if (conn != null) {
          close(statementsMap.values());
          // The listener takes over the connection when it is called; otherwise the connection is
          // closed here.
          if (!callListener(conn, listenerSQLE)) {
            conn.close();
          }
        }
        if (connHasError) {
          try {
            close();
          } catch (Throwable t) {
            // can be ignored, already logged
          }
        }
      } catch (SQLException sqe) {
        _pjl.getLogger().error("1134", new Object[] {_cfg.getName(), sqe.getMessage()});
        callListener(conn, sqe);
      }
    }

  }
  
 /***********************************************************************************
  * handleLoggingException - assures that the connection is rolled back, and builds
  * an exception for the caller to throw based on the nature (e.g. fatal) of the
  * logging exception
 /**********************************************************************************/  
  private WmAuditDestinationException handleLoggingException(Throwable e,
    Connection inConn) {

    WmAuditDestinationException returnExcept = null;

    _pjl.getLogger().error("1122", new Object[] {_cfg.getName(), e.toString()});

    // A rollback failure is only logged, so the original error is the one reported.
    try {
      if (inConn != null) {
        inConn.rollback();
      }
    } catch (Throwable t) {
      _pjl.getLogger().error("1110", new Object[] {_cfg.getName(), t.toString()});
    }

    // A non-SQL throwable becomes fatal 1107 unless it is already fatal. A NullPointerException
    // from a null root context ends up here.
    if (!(e instanceof WmFatalDestinationException)) {
      returnExcept = new WmFatalDestinationException("1107", e, getClass());
    } else {
      returnExcept = (WmFatalDestinationException)e;
    }

    // A SQLException is classified instead, as fatal 1107 or transient 1106, overriding the result
    // above.
    if (e instanceof SQLException) {
      returnExcept = sqlToAuditingException((SQLException)e);
    }
    
    return returnExcept;
  }
  
  /***************************************************************************
   * dumpRecsMap - examines a map of type to record lists and dumps
   * information about its organization to the error log.
  ***************************************************************************/  
  private void dumpRecsMap(HashMap<IWmAuditRecordType, ArrayList<IWmAuditRecord>> inMap) {
    _pjl.getLogger().errorString("dumpRecsMap - dumping " + inMap.size() + " types");
    for (IWmAuditRecordType nextType : inMap.keySet()) {
      ArrayList<IWmAuditRecord> nextList = inMap.get(nextType);
      if (nextList == null) {
    	_pjl.getLogger().errorString("...found NULL records list for type: " + nextType);
      } else {
        _pjl.getLogger().errorString("...found " + nextList.size() + " records for type: " + nextType);
      }
    }
  }

  /***************************************************************************
   * close - closes a collection of prepared statements. Failures to close
   * individual statements are ignored.
  ***************************************************************************/
  private void close(Collection<PreparedStatement> inStatements) throws SQLException {
    if (inStatements != null) {
      for (PreparedStatement nextStmt : inStatements) {
        try {
          nextStmt.close();
        } catch (Throwable t) {
          // don't propagate this exception to keep us
          // from attempting further closes
        }
      }
    }
  }

  /***************************************************************************
   * getPreparedStatement - obtains a prepared statement for the given
   * record type and connection. Throws a SQLException if the statement
   * can't be obtained.
   */
  private PreparedStatement getPreparedStatement(Connection conn,
    IWmAuditRecordType recType) throws SQLException {
    PreparedStatement stmt = null;
    // The SQL string comes from the per-type cache, but the statement is prepared anew on each
    // connection.
    stmt = conn.prepareStatement(createSqlString(recType));
    return stmt;
  }

  /***************************************************************************
   * createSqlString - creates a SQL statement string based on the insert
   * string needed for the given audit record type. Returns the same string
   * if it was created about a previous record of the same type.
  ***************************************************************************/
  private synchronized String createSqlString(IWmAuditRecordType recType) {
	  _pjl.getLogger().traceString("Creating a SQL string with the following Vendor settings: " 
			  						+ "_isSybase = " + _isSybase 
			  						+ "; _isSqlServer = " + _isSqlServer 
			  						+ "; _isDb2 = " + _isDb2 
			  						+ "; _isOracle = " + _isOracle 
			  						+ "; _isMySql = " + _isMySql 
			  						+ "; _isPostGreSQL = " + _isPostgreSQL
			  						+ "_isTibero = " + _isTibero
			  						);
    String stmt = null;
    // The cache is keyed by record type, and a cached string is reused until close() clears it.
    if (_sqlCommandCache.containsKey(recType)) {
      stmt = _sqlCommandCache.get(recType);
    } else {
      // For a type T with fields A and B, and no GMT, the result is "INSERT INTO T (ROOTCONTEXTID,
      // PARENTCONTEXTID, CONTEXTID, MSGID, SERVERID, AUDITTIMESTAMP, INSERTTIMESTAMP, A, B) VALUES
      // (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?)".
      StringBuilder sb = new StringBuilder("INSERT INTO ");
      sb.append(recType.getName());

      IWmAuditFieldType[] flds = recType.getFieldTypes();
	
      sb.append(" (");
      // The base columns come first in array order, matching the bind order in
      // addRecordToStatement.
      for (int i = 0; i < BASE_COLUMN_NAMES.length; i++) {
        sb.append(BASE_COLUMN_NAMES[i]);
        if (i < BASE_COLUMN_NAMES.length -1) {
          sb.append(", ");
        }
      }
      for (IWmAuditFieldType fld : flds) {
        sb.append(", ");
        sb.append(fld.getColumnName());
      }
      sb.append(")");
      sb.append(" VALUES (");

      // add the root, parent, and current context IDs, the message ID, and server ID
      sb.append("?, ");
      sb.append("?, ");
      sb.append("?, ");
      sb.append("?, ");
      sb.append("?, ");
      
      // add the audit timestamp; the insert timestamp is taken from the
      // database server's clock, in GMT if so configured
      sb.append("?");
      // In GMT mode each vendor gets its own UTC expression for INSERTTIMESTAMP.
      if (((WmDestinationConfig)_cfg).logInGMT()) {
        if (_isDb2) {
          sb.append(", CURRENT_TIMESTAMP-CURRENT_TIMEZONE");
        } else if (_isOracle || _isTibero) {
          sb.append(", SYS_EXTRACT_UTC(CURRENT_TIMESTAMP)");
        } else if (_isSqlServer) {
          sb.append(", GETUTCDATE()");
        } else if (_isSybase) {
          sb.append(", GETUTCDATE()");
        } else if (_isMySql) {
          sb.append(", UTC_TIMESTAMP(6)");
        } else if (_isPostgreSQL) {
          sb.append(", now() at time zone 'utc'");
        } else {
          sb.append(", CURRENT_TIMESTAMP");
        }
      } else {
        // In local mode Sybase and MySQL get their own expressions; every other vendor, including
        // an unrecognised one, uses CURRENT_TIMESTAMP.
        if (_isSybase) {
          sb.append(", {fn NOW()}");
        } else if (_isMySql) {
          sb.append(", NOW(6)");
        } else {
          sb.append(", CURRENT_TIMESTAMP");
        }
      }
     
      // One placeholder per field type, in the same order as the field column names above.
      for (int i = 0; i < flds.length; i++) {
        sb.append(", ?");
      }
      sb.append(")");
      stmt = sb.toString();
	
      // set the string into our command cache for this type
      if (isOpen()) {
        _sqlCommandCache.put(recType, stmt);
      }
    }

    // Trace logging covers both cached and newly built strings.
    if (_pjl.getLogger().isTraceEnabled()) {
      _pjl.getLogger().trace("1127", new Object[] {recType.getTypeName(), recType.getName(), stmt});
    }

    return stmt;
  }

  /***************************************************************************
   * addRecordToStatement - takes the given PreparedStatement and configures
   * it to insert the given record's values. Throws a
   * WmFatalDestinationException if the statement cannot be prepared for
   * insertion.
  ***************************************************************************/
  private void addRecordToStatement(PreparedStatement stmt, WmAuditLogEvent evt,
    IWmAuditRecord rec) throws WmFatalDestinationException {
    // parameters in prepared statements are 1-based
    int col = 1;
    // Field values are bound by position. The record's fields are assumed to line up with the
    // type's field types used to build the SQL.
    IWmAuditField[] flds = rec.getAuditFields();
    String val;
    UUID uid;
    
    try {
      // The root context is dereferenced without a null check, so a null root throws
      // NullPointerException here.
      val = evt.getRootContext().toString();
      stmt.setObject(col++, val, Types.CHAR);

      // A null parent or current context is stored as SQL NULL.
      uid = evt.getParentContext();
      if (uid == null) {
        stmt.setNull(col++, Types.CHAR);
      } else {
        val = uid.toString();
        stmt.setObject(col++, val, Types.CHAR);
      }

      uid = evt.getCurrentContext();
      if (uid == null) {
        stmt.setNull(col++, Types.CHAR);
      } else {
    	val = uid.toString();
        stmt.setObject(col++, val, Types.CHAR);
      }
      
      // Only WmAuditRecord carries a message ID. Other records get a new random ID on each insert.
      if (rec instanceof WmAuditRecord) {
        stmt.setObject(col++, ((WmAuditRecord)rec).getMessageId(), Types.CHAR);
      } else {
        // records without a message ID get a random one
        stmt.setObject(col++, PseudoUUID.randomUUID().toString(), Types.CHAR);
      }
      
      // Parameter 5 is the server ID, which is "_InternalReader_" for internal readers.
      stmt.setString(col++, _serverId);
      // The Calendar tells the driver to write the audit timestamp as a GMT wall-clock time;
      // otherwise the JVM's default zone applies.
      if (((WmDestinationConfig)_cfg).logInGMT()) {
        // if we are logging in GMT, we want our setting to be
        // in GMT
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(evt.getTimestamp());
        stmt.setTimestamp(col++, new Timestamp(evt.getTimestamp()), cal);
      } else {
        // if we are NOT logging in GMT, we are simply logging
        // the time based on the default JVM timezone
        stmt.setObject(col++, new Timestamp(evt.getTimestamp()), Types.TIMESTAMP);
      }
    } catch (SQLException e) {
      // col is post-incremented before the setter runs, so when a setter throws, the logged value
      // is the failing parameter's index plus one.
      Object[] args = new Object[] {_cfg.getName(), col, e.getLocalizedMessage()};
      _pjl.getLogger().error("1111", args);
      throw new WmFatalDestinationException("1111", args, e,
        getClass());
    }
    IWmAuditTypeManager typeMgr = WmAuditTypeManager.getInstance();
    // typeName holds the field being bound, for error 1105. It stays empty if the failure comes
    // before the first field.
    String typeName = "";            
    try {
      // BLOB fields are sent as binary on PostgreSQL; null BLOBs are set as NULL
      for (int i = 0; i < flds.length; i++) {
        typeName = flds[i].getTypeName();
        IWmAuditFieldType type =
          typeMgr.getAuditFieldType(typeName);

          // The unsupported-type check runs before any BLOB handling. A rejected field ends the
          // whole record with 1008.
          if (!isFieldTypeSupported(_unsuppFieldTypes, type.getJdbcType())) {
            throw new WmFatalDestinationException(
              "1008", _unsuppFieldTypes.get(new Integer(type.getJdbcType()))
              , getClass());
          } else if (isPostgreSQL() && type.getJdbcType() == Types.BLOB) {
            // On PostgreSQL, BLOB values, including null, are bound as LONGVARBINARY.
            stmt.setObject(col++, flds[i].getValue(), Types.LONGVARBINARY);
          } else if (flds[i].getValue() == null && type.getJdbcType() == Types.BLOB) {
            // On other vendors a null BLOB is bound with setNull rather than setObject.
            stmt.setNull(col++, type.getJdbcType());
          } else {
            stmt.setObject(col++, flds[i].getValue(), type.getJdbcType());
          }
      }
    } catch (SQLException e) {
     // A bind failure in a field is fatal (1105), as in the base columns.
     Object[] args = new Object[] {_cfg.getName(), typeName, e.getLocalizedMessage()};
      
      
     _pjl.getLogger().error("1105", args);
     throw new WmFatalDestinationException("1105", args, e, getClass());
    }
  }

  /*******************************************************************************
  * validateRecordType - checks the destination's DataSource to verify that
  * the given type is properly represented. Returns true if and only if the
  * given record type's table meets the following rules:
  *
  * The table must exist in the database underlying the DataSource
  * The columns defined in the table must match those obtainable via the
  * IWmAuditRecordType object (using ResultSetMetaData)
  * All columns must permit null entries if and only if the field type allows
  * null entries.
  *
  * The throws SQLException if the record table's metadata cannot be
  * queried via a SQL statement; if validateRecordType throws a SQLException,
  * this destination will not function.
  */
  private boolean validateRecordType(IWmAuditRecordType rt) 
    throws SQLException {

    _pjl.getLogger().info("1119", rt.getTypeName());

    // The record type's name is used directly as the table name, both here and in the INSERT.
    String tblName = rt.getName();
    PreparedStatement ps = null;
    boolean result = true;
    Connection conn = null;
    try {
      conn = _ds.getConnection();
      // test to see if the table is represented in _ds
      ps = conn.prepareStatement("SELECT * FROM " + tblName + " WHERE 1 = 0");
      // The WHERE 1 = 0 query returns no rows, so only the table's column metadata is read.
      ResultSetMetaData rsmd = ps.getMetaData();
      // make sure that the base columns exist in this table, before
      // checking individual fields.
      result = isAuditTable(rsmd, tblName);
      // Every field type is checked even after a failure, so all mismatches get logged.
      IWmAuditFieldType[] ftArr = rt.getFieldTypes();
      for (int i = 0; i < ftArr .length; i++) {
        if (!validateFieldType(rsmd, ftArr[i])) {
          result = false;
        }
      }
      
      // For 3 field types, 7 + 3 = 10 columns are expected. A table with 9 columns logs 1118, and
      // one with 11 logs 1117.
      int totColsDefined = rsmd.getColumnCount();
      int totFldsDefined = BASE_COLUMN_NAMES.length + ftArr.length;
      if (totFldsDefined > totColsDefined) {
        _pjl.getLogger().warn("1118", new Object[] {tblName, rt.getTypeName()});
        result = false;
      } else if (totColsDefined > totFldsDefined) {
        _pjl.getLogger().warn("1117", new Object[] {tblName, rt.getTypeName()});
        result = false;
      }
    } catch (SQLException e) {
      throw e;
    } finally {
      // The statement and connection are closed even when validation throws.
      if (ps != null) {
        ps.close();
      }
      if (conn != null) {
        conn.close();
      }
    }
    return result;
  }
  
  /*******************************************************************************
   * isAuditTable - determines if the supplied table meets the requirement of being
   * an audit table. It does this by ensuring that its meta data has all of the base
   * columns of an audit table 
  /******************************************************************************/
  private boolean isAuditTable(ResultSetMetaData rsmd, String tblName) 
    throws SQLException {

    for (String colName : BASE_COLUMN_NAMES) {
      // Stops at the first missing base column and logs only that one.
      if (getColumnInMetaData(rsmd, colName) < 1) {
        _pjl.getLogger().warn("1125", new Object[] {colName, tblName, colName});
        return false;
      }
    }
    return true;
  }
  
  /*******************************************************************************
   * getColumnInMetaData - determines if a column with the given name is indicated by
   * the given meta data. If the column exists, returns its position (column number)
   * in the result set; if not, returns zero.
   */
  private int getColumnInMetaData(ResultSetMetaData rsmd, String colName) 
    throws SQLException {
    
    // Column positions are 1-based and names are compared case-insensitively; 0 means the column
    // is absent.
    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
      if (rsmd.getColumnName(i).equalsIgnoreCase(colName)) return i;
    }
    return 0;
  }

  /*******************************************************************************
  * validateFieldType - determines if the JDBC table that this instance writes its
  * auditing to contains an appropriate column for the given field type. Returns
  * true if and only if the table is appropriate; otherwise, writes warning msgs
  * to its log and returns false.
  * @throws SQLException
  */
  private boolean validateFieldType(ResultSetMetaData rsmd, 
                        IWmAuditFieldType ft) throws SQLException {

    boolean result = true;

    String expectedColName = ft.getColumnName();
    int iCol = getColumnInMetaData(rsmd, expectedColName);

    // if the column can't be found, the field type is "unsupported"
    if (iCol > 0) {
      // found the column, so check the type and whether it allows null
      int colType = rsmd.getColumnType(iCol);
      // The JDBC type codes must be exactly equal; compatible types with different codes still
      // fail.
      if (ft.getJdbcType() != colType) {
        _pjl.getLogger().warn("1115",
            new Object[] {ft.getTypeName(), Integer.valueOf(ft.getJdbcType()), expectedColName, Integer.valueOf(colType)});
        result = false;
      }

      // When the driver cannot report nullability, the check is skipped and the column passes.
      if (rsmd.isNullable(iCol) != ResultSetMetaData.columnNullableUnknown) {
        if (!validateNullability(rsmd.isNullable(iCol) == ResultSetMetaData.columnNullable, ft)) {
          _pjl.getLogger().warn("1114", ft.getTypeName());
          result = false;
        }
      }
    } else {
      _pjl.getLogger().warn("1116", new Object[] {expectedColName, ft.getTypeName()});
      result = false;
    }
    return result;
  }

  /*******************************************************************************
  * validateNullability - compares the nullability of the given table column against
  * that of the given field type. Returns true if they are the same, false if they
  * are different.
  */
  private boolean validateNullability(boolean isNullableColumn, 
                                      IWmAuditFieldType ft) {
    // Both sides must agree: a nullable column for a non-null field fails, and so does the
    // reverse.
    return isNullableColumn == ft.allowsNull();
  }

  /*******************************************************************************
   * sqlToAuditingException - examines a SQLException and returns the
   * corresponding WmAuditDestinationException (transient or fatal) based on
   * the severity of the SQL error
  /******************************************************************************/
  private WmAuditDestinationException sqlToAuditingException(SQLException sqlErr) {
    // Transient errors carry code 1106 and fatal ones 1107.
    return (isFatal(sqlErr) ?
            new WmFatalDestinationException("1107", sqlErr, getClass()) :
            new WmTransientDestinationException("1106", sqlErr, getClass()));
  }

  /*******************************************************************************
   * isFatal - examines the SQLException given to determine if it represents
   * a SQL error that indicates some problem that is not transient and would
   * not be expected to go away even if a connection were reopened.
  /*******************************************************************************/
  private boolean isFatal(SQLException sqlErr) {
    // Without a checker (the internal-reader constructor), nothing is fatal.
    if (_sqlCodeChecker == null) {
      return false;
    }

    String sqlState = sqlErr.getSQLState();
    String sqlCode = String.valueOf(sqlErr.getErrorCode());

    if (_pjl.getLogger().isTraceEnabled()) {
      _pjl.getLogger().trace("1133", new Object[] {sqlState, sqlCode});
    }

    // Fatal only when neither the SQLState nor the vendor error code is listed. A listed SQLState
    // with an unlisted code is transient.
    return _sqlCodeChecker.isFatalCode(sqlState)
      && _sqlCodeChecker.isFatalCode(sqlCode);
  }
  
  /*******************************************************************************
   * addDatabaseDestinationListener - sets a class that will get notified
   * of SQL errors being reported by this class.
  /******************************************************************************/
  public void addDatabaseDestinationListener(IWmAuditDatabaseDestinationListener listObj) {
    // Replaces any earlier listener; null removes it.
    _dbListener = listObj;
  }

  /**************************************************************************************
   * callListener - passes the error to the listener, if any; returns true if the
   * listener was called
  /*************************************************************************************/
  private boolean callListener(Connection conn, SQLException e) {

    boolean retVal = false;

    // Nothing is called for a null exception, so a successful log never reaches the listener.
    if (e != null && _dbListener != null) {
      // Returns true even if the listener throws, so the caller still leaves the connection to the
      // listener.
      retVal = true;
      try {
        _dbListener.logInvokeSQLError(_cfg.getName(), conn, e);
      } catch (Throwable t) {
        _pjl.getLogger().error("1140", new Object[] {_cfg.getName(), 
                      _dbListener.getClass().getName()}, t);
      }
    }
    return retVal;
  }
  
  /**************************************************************************************
   * isMySQL - returns true if MySQL type, otherwise false
   * 
   * @return boolean
  /*************************************************************************************/ 
  public boolean isMySQL() {
    return _isMySql;
  }
  
  /*******************************************************************************
  * isOracle - returns true if Oracle type, otherwise false
  *
  * @return boolean
  /******************************************************************************/
  public boolean isOracle() {
    return _isOracle;
  }
  
  /*******************************************************************************
   * isDB2 - returns true if DB2 type, otherwise false
   * 
   * @return boolean
  /*******************************************************************************/
  public boolean isDB2() {
    return _isDb2;
  }
  
  /*******************************************************************************
   * isPostgreSQL - returns true if PostgreSQL type, otherwise false
   * 
   * @return boolean
  /*******************************************************************************/
  public boolean isPostgreSQL() {
    return _isPostgreSQL;
  }
  
  /*******************************************************************************
   * isTibero - returns true if Tibero type, otherwise false
   * 
   * @return boolean
  /*******************************************************************************/
  public boolean isTibero() {
    return _isTibero;
  }
  
  /*******************************************************************************
   * isOracle - determines whether the supplied connection or vendor names are for an 
   * Oracle DBMS.
  /******************************************************************************/  
  static boolean isOracle(String inConnClassName, String inVendorName) {
    // These static checks handle null names. The vendor name matches any name containing "ora".
    // Matching is case-sensitive.
    return connectionTypeMatch(inConnClassName, "oracle") || vendorNameMatch(inVendorName, "ora");
  }

  /*******************************************************************************
   * isDb2 - determines whether the supplied connection or vendor names are for a 
   * Db2 DBMS.
  /******************************************************************************/  
  static boolean isDb2(String inConnClassName, String inVendorName) {
    return connectionTypeMatch(inConnClassName, "db2") || vendorNameMatch(inVendorName, "db2");
  }

  /*******************************************************************************
   * isSqlServer - determines whether the supplied connection or vendor names are for an 
   * SQL Server DBMS.
  /******************************************************************************/  
  static boolean isSqlServer(String inConnClassName, String inVendorName) {
    return connectionTypeMatch(inConnClassName, "sqlserver") || vendorNameMatch(inVendorName, "sqlserver");
  }

  /*******************************************************************************
   * isMySql - determines whether the supplied connection or vendor names are for a 
   * MySql DBMS.
  /******************************************************************************/  
  static boolean isMySql(String inConnClassName, String inVendorName) {
    return connectionTypeMatch(inConnClassName, "mysql") || vendorNameMatch(inVendorName, "mysql");
  }

  /*******************************************************************************
   * connectionTypeMatch - determines whether the connection type contains the target string
   * to be matched.
  /******************************************************************************/  
  private static boolean connectionTypeMatch(String inConnClassName, String inTargetName) {
    // Returns false for a null class name instead of throwing.
    return (inConnClassName != null && inConnClassName.contains(inTargetName));
  }

  /*******************************************************************************
   * vendorNameMatch - determines whether the vendor name contains the target string
   * to be matched.
  /******************************************************************************/  
  private static boolean vendorNameMatch(String inVendorName, String inTargetName) {
    return (inVendorName != null && inVendorName.indexOf(inTargetName) >= 0);
  }
}
