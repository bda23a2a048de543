package com.talrero.sc.auditing.api.ws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Define a type containing information about a tree of audit records,
 * organized into nodes by context id.  Each node in turn contains zero 
 * of more auditable messages that were logged within the audit context
 * identified by that node.
 * <p>
 * 
 * <b>NOTE: </b>Since this type is defined as a web service support object,
 * all its fields must be maintained as java bean-compliant, public accessible
 * properties!
 * 
 * 
 */
public class AuditContextNode implements Serializable {

	private static final long serialVersionUID = 480L;
	/**
	 * Messages keep insertion order. Children are keyed by context id, so a second child with the
	 * same id replaces the first.
	 */
	private ArrayList<AuditMessageId> _auditMsgs = new ArrayList<AuditMessageId>();
	private HashMap<String, AuditContextNode> _kidNodes = new HashMap<String, AuditContextNode>();
	private String _contextId;
	private String _auditType;
	private String _auditTime;

	/**
	 * client-side/ no-arg public constructor allows instance to be used as webservice
	 * return type
	 **/
	public AuditContextNode() {	}
	
	/**
	 * server-side/ value preset public constructor allows instance to be used as webservice
	 * parameter type
	 **/
	public AuditContextNode(String ctxId, String type, String ts){
		_contextId = ctxId;
		_auditType = type;
		_auditTime = ts;
	}

	/**
	 * return this <code>AuditContextNode</code>'s context id
	 * 
	 * @return
	 **/
	public String getContextId() {
		return _contextId;
	}


	/**
	 * add specified <code>AuditContextNode</code> as a child of 
	 * this <code>AuditContextNode</code> instance
	 * 
	 * @param ctxId
	 * @param kid
	 **/
	public void addChildNode(String ctxId, AuditContextNode kid) {
		// A null id or a null node is ignored without error and never stored.
		if ((ctxId != null) && (kid != null))
			_kidNodes.put(ctxId, kid);
	}


	/**
	 * return any child <code>AuditContextNode</code> elements associated with
	 * this <code>AuditContextNode</code> instance
	 * 
	 * @return
	 **/
	public AuditContextNode[] getChildren() {
		
		// Order follows HashMap iteration, so it is neither stable nor the order in which children
		// were added.
		return (_kidNodes.values().toArray(new AuditContextNode[0]));
	}


	/**
	 * reset all <code>AuditContextNode</code> children of this 
	 * <code>AuditContextNode</code> instance to specified set of
	 * <code>AuditContextNode</code> values
	 * 
	 * @param kids - a set <code>AuditContextNode</code> instances
	 */
	public void reset(AuditContextNode[] kids) 
	{
		_kidNodes.clear();
		
		// A null kids array, or a null element, throws NullPointerException after the old children
		// are already cleared. Nodes with a null context id are dropped.
		for (AuditContextNode nextNode : kids)
		{
			addChildNode(nextNode.getContextId(), nextNode);
		}
	}

	
	/** +
	 * return count of total number of elements contained in this
	 * node including children 
	 **/
	public long size() {
	
		// Counts this node plus every descendant; a root with two leaf children gives 3.
		long sz = 1;
		
		for (AuditContextNode acn : this.getChildren())
			sz += acn.size();
		
		return sz;
	}

	/** +
	 * return count of total number of messages contained in this
	 * node including children 
	 **/
	public long getTotalMessageCount() {
	
		// Messages in the whole subtree; a node with 2 messages and one child holding 3 gives 5.
		long mc = _auditMsgs.size();
		for (AuditContextNode acn : this.getChildren())
			mc += acn.getTotalMessageCount();
		
		return mc;
	}

	/** +
	 * return count of total number of messages contained in this
	 * node NOT including children 
	 **/
	public long getMessageCount() {
	
		return _auditMsgs.size();
	}

	/**
	 * find the <code>AuditContextNode</code> identified by specified
	 * context id within this node and its children
	 * <p>
	 * if search fails, <code>null</code> is returned
	 * 
	 * @param ctxid
	 * @return
	 */
	public AuditContextNode findChildNode(String ctxid) {

		// Checks this node, then direct children, then recurses depth-first. If an id appears more
		// than once, the first hit wins. A null ctxid matches nothing and yields null.
		AuditContextNode acn = (((ctxid != null) && ctxid.equals(_contextId))
			? this
			: _kidNodes.get(ctxid)
			);
		
		if (acn == null)
			for (AuditContextNode kid : _kidNodes.values().toArray(new AuditContextNode[0])) {
				acn = kid.findChildNode(ctxid);
				if (acn != null)
					return acn;
			}
	
		return acn;
	}


	/** add specified <code>AuditMessageId</code> as an audit record relating to
	 *  this <code>AuditContextNode</code> instance
	 * 
	 * @param msg
	 **/
	public void addMessageId(AuditMessageId msg) {
		
		 // Null ids are dropped, but duplicates are kept.
		 if (msg != null)
			 _auditMsgs.add(msg);			
	 }

	
	/**
	 * return any <code>AuditMessageId</code> elements associated with
	 * this <code>AuditContextNode</code> instance
	 * 
	 * @return
	 **/
	public AuditMessageId[] getMessageIds() { return _auditMsgs.toArray(new AuditMessageId[0]); }

	
	/**
	 * reset all <code>AuditMessageId</code> entries of this 
	 * <code>AuditContextNode</code> instance to specified set of
	 * <code>AuditMessageId</code> values
	 * 
	 * @param msgs - a set <code>AuditMessageId</code> instances
	 */
	public void reset(AuditMessageId[] msgs) 
	{
		_auditMsgs.clear();
		
		// A null msgs array throws NullPointerException after the old list is cleared; null
		// elements are skipped.
		for (AuditMessageId nextId : msgs)
		{
			addMessageId(nextId);
		}
	}


	/**
	 * return any <code>AuditContextNode</code> type associated with
	 * this <code>AuditContextNode</code> instance
	 * 
	 * @return
	 **/
	public String getAuditType() { return _auditType; }


	/**
	 * return any <code>AuditContextNode</code> timestamp associated with
	 * this <code>AuditContextNode</code> instance
	 * 
	 * @return
	 **/
	public String getAuditTime() { return _auditTime; }

}
