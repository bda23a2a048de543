package com.talrero.sc.auditing.api;

import java.io.Serializable;

/**
 * One typed value inside an audit record. It is Serializable, so records that hold fields can be
 * serialized. validate() checks the value against the field's type.
 */
public interface IWmAuditField extends Serializable
{
	/**
	 * Return the name of the field's type.
	 * @return the type name
	 */
	public String getTypeName();
	
	/**
	 * Return the field's value.
	 * @return the field value
	 */
	public Object getValue();
	
	/**
	 * Set the field's value.
	 * @param value the field's value to set
	 */
	public void setValue(Object value);
	
	/**
	 * Validate the field's value according to its field type.
	 * @return true if value passes type validation checks, false otherwise.
	 */
	public boolean validate();
	
	/**
	 * Returns a string describing this object.
	 * @return a string describing this object.
	 */
	public String toString();
}
