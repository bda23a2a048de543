package com.talrero.sc.auditing.api.ws;

import java.io.Serializable;

/**
 * Define a type containing information about a specific web service-based
 * <code>IWmServiceAuditRecord</code>.
 * <p>
 * The type is simply a wrapper object for common return data.
 * 
 * 
 */
public class AuditContextBean implements Serializable {

	/**
	 * Instances are serialized; a change to the field set should come with a new serialVersionUID.
	 */
	private static final long serialVersionUID = 480L;
	private String _type;
	private String _rootId;
	private String _parentId;
	private String _contextId;
	private String _msgId;
	private String _svrId;
	private String _auditTime;
	private String _insertTime;

	/**
	 * Default constructor.
	 **/
	public AuditContextBean() { }

	/**
	 * Constructor where instance is preset with constructor values.
	 * @param type
	 * @param rCtx
	 * @param pCtx
	 * @param cCtx
	 * @param msgId
	 * @param svrId
	 * @param aTime
	 * @param iTime
	 */
	public AuditContextBean(
			String type,
			String rCtx,
			String pCtx,
			String cCtx,
			String msgId,
			String svrId,
			String aTime,
			String iTime) {
		// Argument order (type, root, parent, context, message, server, audit time, insert time)
		// is the order AuditRecordBean takes from baseFlds[0] to baseFlds[7].
		_type 		= type;
		_contextId	= cCtx;
		_parentId	= pCtx;
		_rootId	= rCtx;
		_msgId		= msgId;
		_svrId		= svrId;
		_auditTime	= aTime;
		_insertTime	= iTime;
	}

	/**
	 * @return the _type
	 */
	public String getType() {
		return _type;
	}

	/**
	 * @return the _contextId
	 */
	public String getContextId() {
		return _contextId;
	}

	/**
	 * @return the _parentId
	 */
	public String getParentId() {
		return _parentId;
	}

	/**
	 * @return the _rootId
	 */
	public String getRootId() {
		return _rootId;
	}

	/**
	 * @return the _auditTime
	 */
	public String getAuditTime() {
		return _auditTime;
	}

	/**
	 * @return the _insertTime
	 */
	public String getInsertTime() {
		return _insertTime;
	}

	/**
	 * @return the _msgId
	 */
	public String getMessageId() {
		return _msgId;
	}

	/**
	 * @return the _svrId
	 */
	public String getServerId() {
		return _svrId;
	}

	public boolean isRoot() {
		// Throws NullPointerException when _contextId is null, as after the no-arg constructor. A
		// null _rootId just yields false.
		return _contextId.equals(_rootId);
	}

}
