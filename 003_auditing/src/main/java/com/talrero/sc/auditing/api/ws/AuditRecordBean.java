package com.talrero.sc.auditing.api.ws;

import java.util.HashMap;

/**
 * Define a type containing information about a specific web service-based
 * <code>IWmServiceAuditRecord</code>, including an optional set of key/value
 * pairs describing custom fields within the audit record.
 * 
 * 
 */
public class AuditRecordBean extends AuditContextBean {

	private static final long serialVersionUID = 480L;
	private HashMap<String, Object> _userFields = new HashMap<String, Object>();

	/**
	 * Default constructor.
	 **/
	public AuditRecordBean() { super();	}

	/**
	 * Value preset constructor where instance is preset with values from a map
	 * containing optional keyed values
	 * 
	 * @param baseFlds - an array of string containing base return field values
	 * @param userFlds - a map containing optional named field values
	 */
	public AuditRecordBean(String[] baseFlds, HashMap<String, Object> userFlds) {
		// baseFlds needs at least 8 entries in the order type, root, parent, context, message id,
		// server id, audit time, insert time. Fewer entries throw ArrayIndexOutOfBoundsException,
		// and extra entries are ignored.
		super(
			baseFlds[0],
			baseFlds[1],
			baseFlds[2],
			baseFlds[3],
			baseFlds[4],
			baseFlds[5],
			baseFlds[6],
			baseFlds[7]
			);
		
		// The caller's map is stored by reference, so later changes to it show through here. A
		// null map leaves the empty default map in place.
		if (userFlds != null)
			_userFields = userFlds;
	}

	/**
	 * Value preset constructor where instance is preset with raw (non-array) values from
	 * a map containing optional keyed values
	 * 
	 * @param type
	 * @param rCtx
	 * @param pCtx
	 * @param cCtx
	 * @param msgId
	 * @param svrId
	 * @param aTime
	 * @param iTime
	 * @param userFlds - a map containing optional named field values
	 */
	public AuditRecordBean(
			String type,
			String rCtx,
			String pCtx,
			String cCtx,
			String msgId,
			String svrId,
			String aTime,
			String iTime,
			HashMap<String, Object> userFlds) {

		super(
			type,	
			rCtx,
			pCtx,
			cCtx,
			msgId,
			svrId,
			aTime,
			iTime
			);
		
		if (userFlds != null)
			_userFields = userFlds;
	}

	/**
	 * obtain named custom field value, if previously set on this instance
	 * <p>
	 * returns null if field name is null or if no custom field value with the specified name
	 * is present
	 * 
	 * @param name
	 */
	public Object getUserField(String name) {
		
		return (name != null ? _userFields.get(name) : null);	
	}
	
	/**
	 * indicate whether named custom field value has been set on this instance
	 * <p>
	 * returns false if field name is null or if no custom field value with the specified name
	 * is present
	 * 
	 * @param name
	 */
	public boolean hasUserField(String name) {
		
		return (name != null ? _userFields.containsKey(name) : false);	
	}
	
	/**
	 * return name set of all custom field names currently set on this instance
	 */
	public String[] getUserFieldNames() {
		
		// Returns a new array each call, in HashMap order, which is not stable.
		return (_userFields.keySet().toArray(new String[0]));
	}
	
}
