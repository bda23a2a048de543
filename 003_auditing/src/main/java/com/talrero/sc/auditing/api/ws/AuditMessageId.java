package com.talrero.sc.auditing.api.ws;

import java.io.Serializable;

/**
 * Define a type containing information about a specific auditable message 
 * entity associated with an audit tree node.  The type consists mainly of the 
 * message's id., and an optional display label for use by graphical views.
 * 
 * <b>NOTE: </b>Since this type is defined as a web service support object,
 * all its fields must be maintained as java bean-compliant, public accessible
 * properties!
 * 
 * 
 */
public class AuditMessageId implements Serializable {

	private static final long serialVersionUID = 480L;
	/**
	 * Fields are package-private, not private, so classes in this package can read or set them
	 * directly.
	 */
	String _msgId;
	String _dspLabel;

	/**
	 * Default constructor.
	 **/
	public AuditMessageId() {	}

	/**
	 * value preset public constructor allows instance to be used as webservice
	 * parameter type.
	 * <p>
	 * display label is assumed to be the same value as the message id
	 * 
	 * @param msgId
	 **/
	public AuditMessageId(String msgId){
		_msgId = msgId;
		// The label defaults to the id, so getDisplayLabel returns null only when msgId is null.
		_dspLabel = msgId;
	}

	/**
	 * value preset public constructor allows instance to be used as webservice
	 * parameter type
	 * 
	 * @param msgId
	 * @param dspLabel
	 **/
	public AuditMessageId(String msgId, String dspLabel){
		_msgId = msgId;
		_dspLabel = dspLabel;
	}

	/**
	 * return this message's id. attribute
	 * 
	 * @return
	 **/
	public String getMessageId() {
		return _msgId;
	}


	/**
	 * return this message's display label attribute
	 * 
	 * @return 
	 **/
	public String getDisplayLabel() {
		return _dspLabel;
	}
}
