package com.talrero.sc.auditing.api;

/**
 * Describes one kind of audit field: its type name, its destination column, its length, whether it
 * may be null, and the java.sql.Types code used when the field is written to a database.
 */
public interface IWmAuditFieldType
{
	/**
	 * Return the name of this type.
	 * @return the name of this type
	 */
	public String getTypeName();

	/**
	 * Return the destination name of fields of this type
	 * @return the destination name of field of this type
	 */
	public String getColumnName();

	/**
	 * Return the length of fields of this type
	 * @return the length of field of this type
	 */
	public int getLength();

	/**
	 * Check to see if fields of this type are allowed to have null values
	 * @return true if fields of this type can be null, false otherwise.
	 */
	public boolean allowsNull();

	/**
	 * Return the JDBC type (from java.sql.Types) that maps to fields of this
	 *   type.
	 * @return the JDBC type for this field.
	 * @see java.sql.Types
	 */
	public int getJdbcType();
}
