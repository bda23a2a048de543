package com.talrero.sc.auditing;

import com.softwareag.g11n.text.DateUtils;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.ws.AuditContextNode;
import com.talrero.sc.auditing.api.ws.AuditRecordBean;
import com.talrero.sc.auditing.api.ws.IAuditLogServer;
import com.talrero.sc.auditing.api.ws.IAuditTypeServer;
import com.talrero.sc.auditing.api.ws.RootAuditContext;
import com.talrero.sc.auditing.api.ws.WmAuditServiceException;
import com.talrero.sc.auditing.destination.IWmAuditReader;
import com.talrero.sc.auditing.destination.WmDatabaseReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * This is an implementation of the AuditLogServer service interface. It
 * implements methods that can be called from a Web service which supports
 * browsing of audit records.
 * 
 */
public class WmAuditLogServer implements IAuditTypeServer, IAuditLogServer {

	private IWmAuditTypeManager _typeMgr;

	private IWmDestinationConfig[] _destConfigs;

	/**
	 * Our package logger
	 */
	private PackageJournalLogger _pjl = new PackageJournalLogger();

	/**
	 * Construct a AuditLogServer
	 *
	 * @throws WmAuditServiceException on error
	 */
	public WmAuditLogServer() throws WmAuditServiceException {
		super();

		try {
			IWmAuditingConfig cfg = WmAuditingComponent.getAdministrator()
			    .getConfiguration();
			_typeMgr = WmAuditingComponent.getTypeManager();
			if (cfg == null) {
				throw new WmAuditServiceException("5402", getClass());
			} else {
				_destConfigs = cfg.getDestinations();
				// Logs each configured destination name. The array is kept and reused by every
				// query method.
				for (IWmDestinationConfig dc : _destConfigs) {
					_pjl.getLogger().info("5403", dc.getName());
				}
			}

		} catch (Throwable t) {
			if (!(t instanceof WmAuditServiceException)) {
				throw new WmAuditServiceException("5401", t.toString(), getClass());
			}
			throw (WmAuditServiceException) t;
		}
	}

	/**
	 * Obtain a list of all known audit record type names
	 * 
	 * @return an array of strings, each string an audit record type name
	 * @throws WmAuditServiceException on error
	 */
	@Override
	public String[] getAuditRecordTypes() throws WmAuditServiceException {
		_pjl.getLogger().debug("5408", "getAuditRecordTypes()");
		String[] typeNames = new String[0];
		try {
			IWmAuditTypeManager typeMgr = WmAuditingComponent
			    .getTypeManager();

			IWmAuditRecordType[] recTypes = typeMgr.getAuditRecordTypes();
			if (recTypes == null || recTypes.length <= 0) {
				throw new WmAuditServiceException("5405", getClass());
			} else {
				// Names are returned in the type manager's order, one per record type.
				typeNames = new String[recTypes.length];
				for (int i = 0; i < typeNames.length; i++) {
					typeNames[i] = recTypes[i].getTypeName();
					_pjl.getLogger().info("5404", recTypes[i].getTypeName());
				}
			}
		} catch (Throwable t) {
			if (!(t instanceof WmAuditServiceException)) {
				throw new WmAuditServiceException("5401", t.toString(), getClass());
			}
			throw (WmAuditServiceException) t;
		}

		_pjl.getLogger().debug("5409", "getAuditRecordTypes()");
		return typeNames;
	}

	/**
	 * Obtain a list of SQL column names based on an audit record type. Uses the
	 * type manager and converts audit record fields into SQL columns.
	 *
	 * @param inType The name of the record type
	 * @return an array of strings, each string is a SQL column name
	 * @throws WmAuditServiceException on error
	 */
	@Override
	public String[] getAuditRecordColumnNames(String inType)
	    throws WmAuditServiceException {
		_pjl.getLogger().debug("5408", "getAuditRecordFieldNames()");
		String[] colNames = new String[0];
		// Throws for a null, empty or unknown type name rather than returning null.
		IWmAuditRecordType recType = loadRecordType(inType);

		if (recType != null) {
			IWmAuditFieldType[] fldTypes = recType.getFieldTypes();
			colNames = new String[fldTypes.length];
			for (int ndx = 0; ndx < fldTypes.length; ndx++) {
				IWmAuditFieldType nextFldType = fldTypes[ndx];
				// Column names keep the order of the record type's field types, so index n matches
				// field n.
				colNames[ndx] = nextFldType.getColumnName();
			}
		}
		_pjl.getLogger().debug("5409", "getAuditRecordFieldNames()");
		return colNames;
	}

	/**
	 * Get an array of the names of the JDBC destinations the audit service
	 * logs to. If no database destinations have been configured, an empty
	 * array will be returned.
	 *
	 * @return an array of destination names (may be empty)
	 * @throws WmAuditServiceException on error
	 */
	@Override
	public String[] getDatabaseDestinations() throws WmAuditServiceException {
		_pjl.getLogger().debug("5408", "getDatebaseDestinations()");

		ArrayList<String> destNames = new ArrayList<String>();
		// Only data source destinations are listed, so the result is empty when none are
		// configured.
		for (IWmDestinationConfig dc : _destConfigs) {
			if (dc.isDataSource()) {
				destNames.add(dc.getName());
			}
		}

		_pjl.getLogger().debug("5409", "getDatebaseDestinations()");

		return destNames.toArray(new String[destNames.size()]);
	}

	/**
	 * Obtain the total number of root audit contexts of a certain type. If
	 * there are multiple JDBC destinations, we will add up their totals to get a
	 * grand total for that destination type
	 *
	 * @param typeName
	 *            Audit context type name
	 * @return The count of records in the destination
	 * @throws WmAuditServiceException on error
	 */
	@Override
	public int getRootAuditContextCount(String typeName)
	    throws WmAuditServiceException {
		_pjl.getLogger().debug("5408", "getRootAuditContextCount(String)");
		IWmAuditRecordType recType = loadRecordType(typeName);

		int result = 0;
		// Used as a set of URI paths with null values. Configurations sharing one path are counted
		// once, e.g. two configs on one database give that database's count, not double. Null
		// paths also collapse into one entry.
		HashMap<String, Object> processedDests = new HashMap<String, Object>();

		for (IWmDestinationConfig dc : _destConfigs) {
			String thisUrl = dc.getUriPath();
			if (!processedDests.containsKey(thisUrl)) {
				processedDests.put(thisUrl, null);
				// recType.getName() is passed rather than the caller's string, so the reader
				// queries the type manager's name.
				result += getRootAuditContextCount(recType.getName(), dc);
			}
		}

		_pjl.getLogger().debug("5409", "getRootAuditContextCount(String)");
		return result;
	}

	/**
	 * Obtain the number of root audit contexts of a certain type in a single
	 * destination. Only JDBC destinations are counted.
	 *
	 * @param typeName - Audit context type name
	 * @param dc - destination configuration object
	 * @return count The count of records in the destination
	 * @throws WmAuditServiceException on error
	 */
	private int getRootAuditContextCount(String typeName, IWmDestinationConfig dc)
	    throws WmAuditServiceException {
		_pjl.getLogger().debug("5408", "getRootAuditContextCount(String, IWmDestinationConfig)");
		int result = 0;
		try {
			// Destinations that are not data sources contribute 0.
			if (dc.isDataSource()) {
				IWmAuditReader reader = new WmDatabaseReader(dc);
				try {
					result += reader.getContextCount(typeName);
				} finally {
					reader.closeReader();
				}

			}
		} catch (Throwable t) {
			// Any failure, including one from the reader, is wrapped as 5401 with the cause's
			// text.
			throw new WmAuditServiceException("5401", t.toString(), getClass());
		}
		_pjl.getLogger().debug("5409", "getRootAuditContextCount(String, IWmDestinationConfig)");
		return result;
	}

	/**
	 * Return an array of AuditContextNodes representing the root nodes
	 *
	 * @param typeName Audit context type name
	 * @param startRow - first row to fetch
	 * @param endRow - last row to fetch
	 * @return an array of RootAuditContext objects populated from the root nodes
	 * @throws WmAuditServiceException on error
	 */
	@Override
	public RootAuditContext[] getRootAuditContexts(String typeName,
	    int startRow, int endRow) throws WmAuditServiceException {
		_pjl.getLogger().debug("5408", "getRootAuditContexts(String, int, int)");
		IWmAuditRecordType recType = loadRecordType(typeName);

		ArrayList<RootAuditContext> recs = new ArrayList<RootAuditContext>();
		// Destinations here are deduplicated by the reader's URL, unlike the count, which keys on
		// the configured URI path.
		HashMap<String, Object> processedDests = new HashMap<String, Object>();

		try {
			for (IWmDestinationConfig dc : _destConfigs) {
				IWmAuditReader reader = null;
				if (dc.isDataSource()) {
					reader = new WmDatabaseReader(dc);
					try {
						String thisUrl = reader.getURL();

						if (!processedDests.containsKey(thisUrl)) {
							processedDests.put(thisUrl, null);

							// startRow and endRow go to each reader unchanged, so they index rows
							// within one destination, not across all of them.
							ArrayList<RootAuditContext> r =
							    reader.fetchContexts(recType.getName(), startRow, endRow);

							// Got the whole list from one destination, instead of adding to main
							// list.
							if (r.size() > 0) {
								// The first destination returning a non-empty page wins. Its list
								// replaces the result and later destinations are not read. If every
								// page is empty, an empty array is returned.
								recs = r;
								break;
							}
						}
					} finally {
						reader.closeReader();
					}
				}
			}
		} catch (Throwable t) {
			throw new WmAuditServiceException("5401", t.toString(), getClass());
		}

		_pjl.getLogger().debug("5409", "getRootAuditContexts(String, int, int)");
		return recs.toArray(new RootAuditContext[0]);
	}

	/**
	 * Create a tree from AuditContextNodes starting from a AuditContextNode
	 * parameter
	 *
	 * @param inRootCtx - root context to build tree from
	 * @return a tree made from AuditContextNodes
	 * @throws WmAuditServiceException on error
	 */
	@Override
	public AuditContextNode getAuditTree(RootAuditContext inRootCtx)
											throws WmAuditServiceException {
		_pjl.getLogger().debug("5408", "getAuditTree(RootAuditContext)");
		// A null root context is rejected with 5410 before any reader is opened.
		if (inRootCtx == null) {
			throw new WmAuditServiceException("5410", getClass());
		}
		AuditContextNode nodeTree = null;
		try {
			HashMap<String, Object> processedDests = new HashMap<String, Object>();
			boolean foundIt = false;
			for (IWmDestinationConfig dc : _destConfigs) {
				IWmAuditReader reader = null;
				if (dc.isDataSource()) {
					reader = new WmDatabaseReader(dc);
					try {
						String thisUrl = reader.getURL();

						if (!processedDests.containsKey(thisUrl)) {
							processedDests.put(thisUrl, null);
							// The first non-null tree stops the search. Null is returned when no
							// destination holds the tree.
							nodeTree = reader.fetchAuditNodeTree(inRootCtx);
							if (nodeTree != null) {
								foundIt = true;
							}
						}
					} finally {
						reader.closeReader();
					}
					if (foundIt) {
						break;
					}
				}
			}
		} catch (Throwable t) {
			throw new WmAuditServiceException("5401", t.toString(), getClass());
		}

		_pjl.getLogger().debug("5409", "getAuditTree(RootAuditContext)");
		return nodeTree;
	}

	/**
	 * This method is used to obtain the details of an {@link IWmAuditRecord}
	 * that is stored in the database.
	 *
	 * @param inMsgId A string containing the message ID of the audit record
	 * @return AuditRecordBean
	 * @throws WmAuditServiceException on error
	 */
	@Override
	public AuditRecordBean getAuditRecord(String inMsgId)
	    throws WmAuditServiceException {
		_pjl.getLogger().debug("5408", "getAuditRecord(String)");
		// A null or empty message ID skips the search and throws 5411.
		if (inMsgId != null && inMsgId.length() >= 1) {
			AuditRecordBean arb = null;
			HashMap<String, Object> processedDests = new HashMap<String, Object>();

			try {
				boolean foundIt = false;
				for (IWmDestinationConfig dc : _destConfigs) {
					IWmAuditReader reader = null;
					if (dc.isDataSource()) {
						reader = new WmDatabaseReader(dc);
						try {
							String thisUrl = reader.getURL();

							if (!processedDests.containsKey(thisUrl)) {
								processedDests.put(thisUrl, null);
								// The first destination holding the ID supplies the record. Null is
								// returned when none match.
								arb = reader.fetchRecord(inMsgId);

								if (arb != null) {
									foundIt = true;
								}
							}
						} finally {
							reader.closeReader();
						}

						if (foundIt) {
							break;
						}
					}
				}
			} catch (Throwable t) {
				throw new WmAuditServiceException("5401", t.toString(), getClass());
			}
			_pjl.getLogger().debug("5409", "getAuditRecord(String)");
			return arb;
		}
		throw new WmAuditServiceException("5411", getClass());
	}

	/**
	 * This method loads an {@link IWmAuditRecordType} object from the name passed
	 *
	 * @param inType Name of IWmAuditRecordType
	 * @return an object implementing IWmAuditRecordType
	 * @throws WmAuditServiceException on error
	 */
	private IWmAuditRecordType loadRecordType(String inType)
	    throws WmAuditServiceException {

		// Rejects null or empty names with 5406 and unknown names with 5407, so callers never
		// receive null.
		if (inType == null || inType.length() < 1) {
			throw new WmAuditServiceException("5406", getClass());
		}

		IWmAuditRecordType recType = _typeMgr.getAuditRecordType(inType);

		if (recType == null) {
			throw new WmAuditServiceException("5407", inType, getClass());
		}

		return recType;
	}

	/**
	 * A comparator used to sort a series of AuditRecord objects
	 */
	static class AuditRecComparator implements Comparator<AuditRecordBean>, Serializable {

		private static final long serialVersionUID = 0x00000000000001E0L;

		private boolean _ascending;

		/**
		 *
		 * @param ascending true to sort ascending, false for descending
		 */
		AuditRecComparator(boolean ascending) {
			_ascending = ascending;
		}

		/**
		 * Compare the local datetimes on two AuditRecord objects
		 *
		 * @param o1 the first record
		 * @param o2 the second record
		 * @return 0 on error or whether o1 occurred before or after o2
		 */
		@Override
		public int compare(AuditRecordBean o1, AuditRecordBean o2) {
			try {
				// Audit times are parsed as ISO 8601 strings. Descending order swaps the operands.
				Date d1 = DateUtils.get8601Date(o1.getAuditTime());
				Date d2 = DateUtils.get8601Date(o2.getAuditTime());
				return _ascending ? d1.compareTo(d2) : d2.compareTo(d1);
			}

			catch (Throwable t) {
				System.out.println("Caught: " + t.getMessage() + " in Comparator");
				t.printStackTrace();
			}

			return 0;
		}
	}

	/**
	 *
	 * A comparator used to sort a series of AuditContextNode objects
	 */
	static class AuditContextComparator
											implements Comparator<AuditContextNode>, Serializable {

		private static final long serialVersionUID = 0x00000000000001E0L;

		private boolean _ascending;

		/**
		 *
		 * @param ascending true to sort ascending, false for descending
		 */
		AuditContextComparator(boolean ascending) {
			_ascending = ascending;
		}

		/**
		 * Compare the local datetimes on two AuditContextNode objects
		 *
		 * @param o1 the first node
		 * @param o2 the second node
		 * @return 0 on error or whether o1 occurred before or after o2
		 */
		@Override
		public int compare(AuditContextNode o1, AuditContextNode o2) {
			try {
				// Audit times are parsed as ISO 8601 strings. Descending order swaps the operands.
				Date d1 = DateUtils.get8601Date(o1.getAuditTime());
				Date d2 = DateUtils.get8601Date(o2.getAuditTime());
				return _ascending ? d1.compareTo(d2) : d2.compareTo(d1);
			}

			catch (Throwable t) {
				System.out.println("Caught: " + t.getMessage() + " in Comparator");
				t.printStackTrace();
			}

			return 0;
		}
	}

}
