package com.talrero.sc.auditing.destination;

import com.softwareag.g11n.text.DateUtils;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.ws.AuditContextNode;
import com.talrero.sc.auditing.api.ws.AuditMessageId;
import com.talrero.sc.auditing.api.ws.AuditRecordBean;
import com.talrero.sc.auditing.api.ws.RootAuditContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Reads JDBC data from a JDBC destination.
 */
public class WmDatabaseReader extends WmDatabaseDestination
		implements IWmAuditReader {
	// ------------------------------------------------------------------
	// Fields

	/**
	 * List used to store the names of tables - required by read methods - these
	 * are derived from audit type definitions.
	 */
	private ArrayList<String> _tableNames = null;

	// ------------------------------------------------------------------
	// Static fields

	/**
	 * Used to find the number of contexts for some audit record type
	 */
	private final static String CTX_COUNT_SELECT_PATT = "SELECT COUNT(DISTINCT ROOTCONTEXTID) FROM {0}";

	/**
	 * Pattern for SQL that will be used on Oracle to get list of contexts
	 */
	private final static String FETCH_CTXS_PATT_ORACLE = "SELECT rn, id, ts FROM "
			+ "(SELECT ROWNUM rn, id, ts FROM (SELECT ROOTCONTEXTID id, "
			+ "MIN(AUDITTIMESTAMP) ts FROM {0} GROUP BY ROOTCONTEXTID "
			+ "ORDER BY ts ASC) WHERE ROWNUM <= {1}) WHERE rn >= {2}";

	/**
	 * Pattern for SQL that will be used on DB2 to get list of contexts
	 */
	private final static String FETCH_CTXS_PATT_DB2 = "SELECT oq.rn, oq.id, oq.ts "
			+ "FROM (SELECT rownumber() over() AS rn, iq.id, iq.ts FROM "
			+ "(SELECT ROOTCONTEXTID id, MIN(AUDITTIMESTAMP) ts FROM {0} "
			+ "GROUP BY ROOTCONTEXTID ORDER BY ts ASC) AS iq) AS oq "
			+ "WHERE oq.rn >= {1} AND oq.rn <= {2}";

	/**
	 * Creates a temporary table, with an identity column, to allow for
	 * paging-type query (for Sybase and MS SQL Server).
	 */
	private final static String CREATE_TEMP_TABLE_STR = "CREATE TABLE #temptable "
			+ "(id VARCHAR(36), ts DATETIME, " + "rn INT IDENTITY)";

	/**
	 * Initializes the temp table (for Sybase and MS SQL Server)
	 */
	private final static String FILL_TEMP_TABLE_PATT = "INSERT INTO #temptable"
			+ "(id, ts) "
			+ "SELECT ROOTCONTEXTID id, MIN(AUDITTIMESTAMP) ts FROM {0} "
			+ "GROUP BY ROOTCONTEXTID ORDER BY ts ASC";

	/**
	 * Drops the temp table (for Sybase and MS SQL Server)
	 */
	private final static String DROP_TEMP_TABLE_STR = "DROP TABLE #temptable";

	/**
	 * Used to pick out the rows we need from the temp table (for Sybase and MS
	 * SQL Server)
	 */
	private final static String SEL_FROM_TEMP_TABLE_PATT = "SELECT rn, id, ts FROM "
			+ "#temptable WHERE rn >= {0} AND rn <= {1}";

	/**
	 * Pattern for SQL that will be used to get all context audit entries
	 * (messages) under a specific root audit context
	 */
	private final static String FETCH_NODE_TREE_PATT = "SELECT PARENTCONTEXTID, CONTEXTID, "
			+ "MSGID, AUDITTIMESTAMP FROM {0} "
			+ "WHERE ROOTCONTEXTID = ''{1}'' " + "ORDER BY AUDITTIMESTAMP ASC";

	// ------------------------------------------------------------------
	// Calculated fields

	/**
	 * An instance of the package journal logger.
	 */
	protected PackageJournalLogger _pjl = new PackageJournalLogger();

	// ------------------------------------------------------------------
	// Constructor

	public WmDatabaseReader(IWmDestinationConfig cfg)
			throws WmAuditDestinationException {
		super(cfg);
		// The destination is opened before table names are derived, so the reader is ready to
		// query as soon as it is built.
		open();
		deriveTableNames();
	}

	// ------------------------------------------------------------------
	// Public methods

	@Override
	public void closeReader() {
		close();
	}

	@Override
	public String getURL() throws WmAuditDestinationException {
		String url = null;
		Connection conn = null;
		try {
			conn = _ds.getConnection();
			DatabaseMetaData md = conn.getMetaData();
			url = md.getURL();
		} catch (SQLException e) {
			_pjl.getLogger().error("1601", e.toString(), e);
			throw new WmAuditDestinationException("1601", e.toString(), e,
					getClass());
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException sqe) {
				_pjl.getLogger().error("1601", sqe.toString(), sqe);
			}
		}
		return url;
	}

	@Override
	public int getContextCount(String type) throws WmAuditDestinationException {
		checkTableName(type);
		int result = 0;
		// The type was checked against the defined record type names before it is placed unquoted
		// into the SQL as a table name.
		String qStr = MessageFormat.format(CTX_COUNT_SELECT_PATT, type);
		_pjl.getLogger().debug("1603", qStr);
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = _ds.getConnection();
			// Create statement and execute right here
			stmt = conn.createStatement();
			// Result set will have 1 column and 1 row
			ResultSet rs = stmt.executeQuery(qStr);
			// COUNT returns a single row. If no row comes back, the count stays 0.
			if (rs.next())
				result = rs.getInt(1);
		} catch (SQLException e) {
			_pjl.getLogger().error("1601", e.toString(), e);
			throw new WmAuditDestinationException("1601", e.toString(), e,
					getClass());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqe) {
				_pjl.getLogger().error("1601", sqe.toString(), sqe);
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException sqe) {
				_pjl.getLogger().error("1601", sqe.toString(), sqe);
			}
		}
		return result;
	}

	@Override
	public ArrayList<RootAuditContext> fetchContexts(String type, int startRow,
			int endRow) throws WmAuditDestinationException {
		checkTableName(type);
		ArrayList<RootAuditContext> roots = new ArrayList<RootAuditContext>();
		String qStr = null;
		Connection conn = null;
		try {
			// Connect first
			conn = _ds.getConnection();

			// Secondly: build the query and and determine whether we need to
			// take additional
			// steps to prep the db
			if (_isOracle) {
				// For Oracle, use subselects
				qStr = MessageFormat.format(FETCH_CTXS_PATT_ORACLE, type,
						String.valueOf(endRow), String.valueOf(startRow));
			} else if (_isDb2) {
				// The DB2 pattern takes startRow before endRow, while the Oracle pattern takes
				// endRow first. Both return row numbers startRow to endRow inclusive, counted from
				// 1 in order of each context's earliest timestamp; startRow 11 and endRow 20 gives
				// at most 10 contexts.
				qStr = MessageFormat.format(FETCH_CTXS_PATT_DB2, type, String.valueOf(startRow),
						String.valueOf(endRow));
			} else {
				// We're probably dealing with Sybase or MS SQL Server, which
				// require additional
				// steps - create temp table and populate it
				Statement stmt = null;
				try {
					// #temptable lives only for this connection's session, so creating, filling,
					// selecting and dropping it must all use the same conn. On Sybase, the table
					// is created with auto-commit on, and auto-commit is turned off again
					// afterwards.
					stmt = conn.createStatement();
					// Sybase: switch on auto-commit while creating the temp table
					if (_isSybase)
						conn.setAutoCommit(true);
					// Execute create table statement
					stmt.execute(CREATE_TEMP_TABLE_STR);
					// Reset auto-commit
					if (_isSybase)
						conn.setAutoCommit(false);
				} catch (SQLException e) {
					_pjl.getLogger().error("1601", e.toString(), e);
					throw new WmAuditDestinationException("1601", e.toString(),
							e, getClass());
				} finally {
					try {
						if (stmt != null)
							stmt.close();
					} catch (SQLException sqe) {
						_pjl.getLogger().error("1601", sqe.toString(), sqe);
					}
				}

				// Use temp table method
				String tempStr = MessageFormat.format(FILL_TEMP_TABLE_PATT,
						type);
				// Because the insert is ordered by ts, the identity column rn numbers contexts
				// oldest first, matching the row numbers used on Oracle and DB2.
				try {
					stmt = conn.createStatement();
					stmt.execute(tempStr);
				} catch (SQLException e) {
					_pjl.getLogger().error("1601", e.toString(), e);
					// Drop the temp table to ensure no conflict in following
					// calls to this method
					// As above, create statement and then execute it
					Statement dropStmt = null;
					try {
						dropStmt = conn.createStatement();
						dropStmt.execute(DROP_TEMP_TABLE_STR);
						stmt.close();
					} catch (SQLException dropEx) {
						// Ignored - the original failure is reported below
					} finally {
						try {
							if (dropStmt != null)
								dropStmt.close();
						} catch (SQLException sqe) {
							_pjl.getLogger()
									.error("1601", sqe.toString(), sqe);
						}
					}
					throw new WmAuditDestinationException("1601", e.toString(),
							e, getClass());
				} finally {
					try {
						if (stmt != null)
							stmt.close();
					} catch (SQLException sqe) {
						_pjl.getLogger().error("1601", sqe.toString(), sqe);
					}
				}

				// Finally, build the query which will use the temp table
				qStr = MessageFormat.format(SEL_FROM_TEMP_TABLE_PATT, String.valueOf(startRow),
						String.valueOf(endRow));
			}

			_pjl.getLogger().debug("1603", qStr);
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(qStr);
				while (rs.next()) {
					// Pick out the third column - convert to date
					long t = ((Timestamp) rs.getObject(3)).getTime();
					String at = DateUtils.get8601String(new Date(t));
					// Pick out row number, context id, and the audit time
					roots.add(new RootAuditContext(type, rs.getString(2), at,
							rs.getInt(1)));
				}
			} catch (SQLException e) {
				_pjl.getLogger().error("1601", e.toString(), e);
				throw new WmAuditDestinationException("1601", e.toString(), e,
						getClass());
			} finally {
				// This block applies only to Sybase and MS - get rid of temp
				// table
				if (!_isOracle && !_isDb2) {
					Statement dropStmt = null;
					try {
						dropStmt = conn.createStatement();
						if (_isSybase)
							conn.setAutoCommit(true);
						dropStmt.execute(DROP_TEMP_TABLE_STR);
						if (_isSybase)
							conn.setAutoCommit(false);
					} catch (SQLException e) {
						_pjl.getLogger().error("1601", e.toString(), e);
						throw new WmAuditDestinationException("1601",
								e.toString(), e, getClass());
					} finally {
						try {
							if (dropStmt != null)
								dropStmt.close();
						} catch (SQLException sqe) {
							_pjl.getLogger()
									.error("1601", sqe.toString(), sqe);
						}
					}
				}

				// Now close statement
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException sqe) {
					_pjl.getLogger().error("1601", sqe.toString(), sqe);
				}
			}
		} catch (SQLException e) {
			_pjl.getLogger().error("1601", e.toString(), e);
			throw new WmAuditDestinationException("1601", e.toString(), e,
					getClass());
		} finally {
			// Finally - close connection
			try {
				// The connection is closed only after the temp table has been dropped on it.
				if (conn != null)
					conn.close();
			} catch (SQLException sqe) {
				_pjl.getLogger().error("1601", sqe.toString(), sqe);
			}
		}
		return roots;
	}

	@Override
	public AuditContextNode fetchAuditNodeTree(RootAuditContext rac)
			throws WmAuditDestinationException {
		String rCtx = rac.getContextId();
		String type = rac.getAuditType();
		checkTableName(type);
		String ts = rac.getAuditTime();
		AuditContextNode root = new AuditContextNode(rCtx, type, ts);
		// The pattern writes ''{1}'' and MessageFormat turns that into a single quote around the
		// value, so quoteLiteral must double any quote inside the id. For example, a'b becomes
		// 'a''b'.
		String qStr = MessageFormat.format(FETCH_NODE_TREE_PATT, type,
				quoteLiteral(rCtx));
		_pjl.getLogger().debug("1603", qStr);
		Connection conn = null;
		Statement stmt = null;
		// The count is printed after the loop; with no row read, null is returned.
		int i = 0;
		try {
			conn = _ds.getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(qStr);
			System.out
					.println("******%%%%% Attempting to build from query %%%%%%%%%*********");
			while (rs.next()) {
				// Each row will supply parent context id, context id, msg id,
				// and time
				String pCtx = rs.getString(1);
				String cCtx = rs.getString(2);
				String msgId = rs.getString(3);
				long t = ((Timestamp) rs.getObject(4)).getTime();
				String at = DateUtils.get8601String(new Date(t));
				// Rows for the root context add message ids to the root itself; any other context
				// becomes, or is found as, a child node.
				if (cCtx.equals(rCtx)) {
					// We're adding messages to the root node
					root.addMessageId(new AuditMessageId(msgId));
				} else {
					AuditContextNode node = root.findChildNode(cCtx);
					if (node == null) {
						node = new AuditContextNode(cCtx, type, at);
					}
					node.addMessageId(new AuditMessageId(msgId));
					if (pCtx.equals(rCtx)) {
						root.addChildNode(cCtx, node);
					} else {
						// A parent not seen yet is created under the root and stamped with this
						// row's time. Rows are ordered by time, so a parent normally appears
						// before its children.
						AuditContextNode parent = root.findChildNode(pCtx);
						if (parent == null) {
							parent = new AuditContextNode(pCtx, type, at);
							root.addChildNode(pCtx, parent);
						}
						parent.addChildNode(cCtx, node);
					}
				}
				i++;
			}
			System.out
					.println("******%%%%% Processed " + i + " rows %%%%%%%%%*********");
		} catch (SQLException e) {
			_pjl.getLogger().error("1601", e.toString(), e);
			throw new WmAuditDestinationException("1601", e.toString(), e,
					getClass());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqe) {
				_pjl.getLogger().error("1601", sqe.toString(), sqe);
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException sqe) {
				_pjl.getLogger().error("1601", sqe.toString(), sqe);
			}
		}
		// Return it
		return i == 0 ? null : root;
	}

	/**
	 * Goes through each audit record table and looks for the msg id, since
	 * there is no way to determine the proper table to use. If several tables
	 * hold a record with this message id, the last one found is returned.
	 */
	@Override
	public AuditRecordBean fetchRecord(String msgId)
			throws WmAuditDestinationException {
		AuditRecordBean arb = null;
		// The loop runs over a copy of the table names taken when the reader was built.
		String[] names = _tableNames.toArray(new String[0]);
		for (String tn : names) {
			String qStr = constructSelectForOneRow(tn, msgId);
			_pjl.getLogger().debug("1603", qStr);
			Connection conn = null;
			Statement stmt = null;
			try {
				conn = _ds.getConnection();
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(qStr);
				// Get metadata for result set
				ResultSetMetaData rsmd = rs.getMetaData();
				int numColumns = rsmd.getColumnCount();
				// If a table holds several rows for this id, only the last one is kept.
				while (rs.next()) {
					arb = beanFromResultSet(rs, rsmd, tn, numColumns);
				}
			} catch (SQLException e) {
				// If we hit a problem, chances are we're querying against the
				// wrong table (chance
				// the table doesn't exist). If so, simply log it and move on.
				_pjl.getLogger().warn("1601", e.toString(), e);
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException sqe) {
					_pjl.getLogger().error("1601", sqe.toString(), sqe);
				}
				try {
					if (conn != null)
						conn.close();
				} catch (SQLException sqe) {
					_pjl.getLogger().error("1601", sqe.toString(), sqe);
				}
			}
		}
		return arb;
	}

	/**
	 * Helper method - constructs select against the given audit table for the
	 * PK row associated with the given msg Id.
	 */
	private String constructSelectForOneRow(String typeName, String msgId) {
		StringBuilder buff = new StringBuilder("SELECT ");
		appendColumnNamesList(typeName, buff);
		buff.append(" FROM ").append(typeName);
		// The surrounding quotes are added here, so the id only needs its inner quotes doubled.
		buff.append(" WHERE MSGID = '").append(quoteLiteral(msgId)).append("'");
		return buff.toString();
	}

	/**
	 * Helper method - doubles single quotes so the value can be placed inside
	 * an SQL string literal.
	 */
	private static String quoteLiteral(String value) {
		// A null value stays null, and only single quotes are changed.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Helper method - makes sure the given name is the table of a defined
	 * audit record type.
	 */
	private void checkTableName(String tableName)
			throws WmAuditDestinationException {
		// A null name is never matched and falls through to the exception below.
		if (tableName != null) {
			IWmAuditRecordType[] recTypes = WmAuditingComponent
					.getTypeManager().getAuditRecordTypes();
			for (int i = 0; i < recTypes.length; i++) {
				if (tableName.equals(recTypes[i].getName()))
					return;
			}
		}
		// The error is wrapped as an SQLException so that it is logged and reported in the same
		// way as a database failure.
		SQLException e = new SQLException("Unknown audit record type: "
				+ tableName);
		_pjl.getLogger().error("1601", e.toString(), e);
		throw new WmAuditDestinationException("1601", e.toString(), e,
				getClass());
	}

	/**
	 * Helper method - appends comma-delimited columns list for the given audit
	 * record type to the given string buffer.
	 */
	private void appendColumnNamesList(String typeName, StringBuilder inBuff) {
		// First - internal fields which are present on all record types.
		for (int i = 0; i < BASE_COLUMN_NAMES.length; i++) {
			// Columns must come out in this order, base columns first and then user fields,
			// because beanFromResultSet reads DestinationUtils.INTERNAL_TYPES by position from
			// column 1. BASE_COLUMN_NAMES and INTERNAL_TYPES must therefore match in count and
			// order.
			if (i > 0)
				inBuff.append(", ");
			inBuff.append(BASE_COLUMN_NAMES[i]);
		}
		// Next - user-defined fields
		// Get name of the type which defines this table
		String recTypeName = lookupRecordTypeName(typeName);
		// Get the definition of the record type
		IWmAuditRecordType recType = WmAuditingComponent.getTypeManager()
				.getAuditRecordType(recTypeName);
		// From the types, get the set of fields
		IWmAuditFieldType[] fldTypes = recType.getFieldTypes();
		// Finally - append list
		for (int i = 0; i < fldTypes.length; i++) {
			inBuff.append(", ").append(fldTypes[i].getColumnName());
		}
	}

	public AuditRecordBean[] fetchRecords(String type)
			throws WmAuditDestinationException {
		checkTableName(type);
		List<AuditRecordBean> returnList = new ArrayList<AuditRecordBean>();
		String qStr = this.constructSelectForAllRows(type);
		_pjl.getLogger().debug("1603", qStr);
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = _ds.getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(qStr);
			// Get metadata for result set
			ResultSetMetaData rsmd = rs.getMetaData();
			int numColumns = rsmd.getColumnCount();
			while (rs.next()) {
				returnList.add(beanFromResultSet(rs, rsmd, type, numColumns));
			}
		} catch (SQLException e) {
			// The type is a defined one, so a failed query (e.g. its table is
			// missing) is an error and is thrown, not taken as no records.
			_pjl.getLogger().error("1601", e.toString(), e);
			throw new WmAuditDestinationException("1601", e.toString(), e,
					getClass());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqe) {
				_pjl.getLogger().error("1601", sqe.toString(), sqe);
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException sqe) {
				_pjl.getLogger().error("1601", sqe.toString(), sqe);
			}
		}
		return returnList.toArray(new AuditRecordBean[returnList.size()]);
	}

	/**
	 * Helper method - constructs select against the given audit table for all
	 * rows.
	 */
	private String constructSelectForAllRows(String typeName) {
		StringBuilder buff = new StringBuilder("SELECT ");
		appendColumnNamesList(typeName, buff);
		buff.append(" FROM ").append(typeName);
		return buff.toString();
	}

	/**
	 * Helper method - constructs and returns a valid audit record header bean
	 * using the current row data supplied by the result set.
	 * 
	 * @param inRs
	 *            result set - must not be null
	 * @param inRsmd
	 *            result set meta data - must not be null
	 * @param type
	 *            the audit record type to use for the bean
	 * @param inNumColumns
	 *            result set column count - this value must be equal to
	 *            inRsmd.getColumnCount()
	 */
	private AuditRecordBean beanFromResultSet(ResultSet inRs,
			ResultSetMetaData inRsmd, String type, int inNumColumns)
			throws SQLException {
		// List of internal values to be added to beforeFields list
		ArrayList<String> iFlds = new ArrayList<String>();
		// Add audit record type
		iFlds.add(type);
		// Counter used to hold column position for iteration of internal types
		int iCol = 1;
		// Loop through and process internal fields (first)
		for (int i = 0; i < DestinationUtils.INTERNAL_TYPES.length; i++) {
			// Get object from result set, convert result to String, and then
			// trim string
			// value...
			String rawFld = this.convertToStr(inRs.getObject(iCol),
					DestinationUtils.INTERNAL_TYPES[i]);
			// A null value becomes "", so internal fields are never null.
			String fld = (rawFld == null) ? "" : rawFld.trim();
			iFlds.add(fld);
			// Next column - increment
			iCol++;
		}
		// Now process fields from table
		HashMap<String, Object> uFlds = new HashMap<String, Object>();
		// Every column after the internal ones is a user field, keyed by the column name the
		// driver reports and holding the raw JDBC object.
		for (int i = iCol; i <= inNumColumns; i++) {
			uFlds.put(inRsmd.getColumnName(i), inRs.getObject(i));
		}
		// The first array holds the type followed by one trimmed value per internal type, so its
		// length is INTERNAL_TYPES.length + 1; with 5 internal types that is 6.
		return new AuditRecordBean(iFlds.toArray(new String[0]), uFlds);
	}

	private String convertToStr(Object obj, IWmAuditFieldType fldType) {
		String result = "";
		try {
			// The result starts as "", so a JDBC type not listed here yields an empty string. Each
			// branch casts to the Java type it expects for that JDBC type.
			if (fldType.getJdbcType() == Types.CHAR) {
				// For now, simply cast as String.
				result = (String) obj;
			} else if (fldType.getJdbcType() == Types.VARCHAR) {
				result = (String) obj;
			} else if (fldType.getJdbcType() == Types.TIMESTAMP) {
				// Get time from timestamp - must convert result to long
				long t = ((Timestamp) obj).getTime();
				// Create date from long time
				Date d = new Date(t);
				// Finally, convert to string based on 8601 specification
				result = DateUtils.get8601String(d);
			} else if (fldType.getJdbcType() == Types.DOUBLE) {
				result = ((Double) obj).toString();
			} else if (fldType.getJdbcType() == Types.DECIMAL) {
				result = ((Number) obj).toString();
			} else if (fldType.getJdbcType() == Types.LONGVARCHAR) {
				result = (String) obj;
			}
		} catch (RuntimeException e) {
			// Log if cannot convert
			_pjl.getLogger().warn("1602",
					new Object[] { fldType.getColumnName(), e.toString() });
		}
		return result;
	}

	/**
	 * Based on available audit type definitions, get collection of table names.
	 */
	private synchronized void deriveTableNames() {
		// The names are captured only once. Record types defined later are not searched by
		// fetchRecord, while checkTableName reads the type manager on every call.
		if (_tableNames == null) {
			// Don't go through all this if already done - last thread entry
			// into synch block
			// can quickly drop through
			IWmAuditTypeManager typeMgr = WmAuditingComponent.getTypeManager();
			IWmAuditRecordType[] recTypes = typeMgr.getAuditRecordTypes();
			_tableNames = new ArrayList<String>();
			for (int i = 0; i < recTypes.length; i++) {
				_tableNames.add(recTypes[i].getName());
			}
		}
		// Issue log if not detected at least one table
		if (_tableNames.size() < 1) {
			_pjl.getLogger().info("1604");
		}
	}

	/**
	 * Helper method - uses table name to lookup and return the name of the
	 * audit record type which defines the given table.
	 * 
	 * @param inTableName
	 *            required - must not be null - the name of the table
	 * 
	 * @return name of record type or null if none matching
	 */
	private String lookupRecordTypeName(String inTableName) {
		// Name to be returned
		String returnName = null;
		// Get all record types
		IWmAuditTypeManager typeMgr = WmAuditingComponent.getTypeManager();
		IWmAuditRecordType[] recTypes = typeMgr.getAuditRecordTypes();
		// Iterate and lookup name match
		for (int i = 0; i < recTypes.length; i++) {
			// There is no break here, so if several record types share a table name, the last one
			// wins.
			if (inTableName.equals(recTypes[i].getName())) {
				returnName = recTypes[i].getTypeName();
			}
		}
		return returnName;
	}
}
