package com.talrero.sc.auditing.api;

/**
 * Describes one kind of audit record: its type name, its destination name, and its field types in
 * record order.
 */
public interface IWmAuditRecordType
{
	/**
	 * Return the name of this type.
	 * @return the name of this type
	 */
	public String getTypeName();
	
	/**
	 * Return the name of the destination associated with records of this type
	 *   (eg database table name, log file name)
	 * @return the destination name
	 */
	public String getName();
	
	/**
	 * Return all the Audit Field Types used to define a record of this type.
	 * @return this record's Audit Field Types
	 */
	public IWmAuditFieldType[] getFieldTypes();
}
