package com.talrero.sc.auditing.api;

import java.io.Serializable;

/**
 * This interface represents a mapping to an Audit Record stored in a Data Destination
 *   (e.g. a file or a database table).  The various implementations of this interface 
 *   must be designed such that the returned fields values are in the proper order.
 */
public interface IWmAuditRecord extends Serializable{
	/**
	 * Return the type name of this record.
	 * @return the type name
	 */
	public String getTypeName();

	/**
	 * Return the simple type name of this record.
	 * @return the simple type name
	 */
	public String getSimpleName();
	
	/**
	 * Return all the Audit Fields for this record.  The actual order of the 
	 *   fields in the array must be maintained by implementations of this 
	 *   interface.
	 * @return this record's Audit Fields.
	 */
	public IWmAuditField[] getAuditFields();
	
	/**
	 * Validate the fields of this audit.
	 * @return true if all fields pass, false otherwise.
	 */
	public boolean validate();
	
	/**
	 * Add a new field to this audit record.
	 * @param newField the field to add
	 * @return true if the field is added, false if validation fails.
	 */
	public boolean addField(IWmAuditField newField);
	
	/**
	 * Insert a new field to this audit record at the nominated position. Zero-based index.
	 * @param fieldNumber the position in which to place the new field
	 * @param newField the field value
	 * @return true if the field is added, false if validation fails.
	 */
	public boolean insertField(int fieldNumber, IWmAuditField newField);
	
	/**
	 * Remove the field at the nominated position from this record. Zero-based index.
	 * @param fieldNumber the position of the field to be removed
	 * @return true if the field is removed, false otherwise.
	 */
	public boolean removeField(int fieldNumber);
	
	/**
	 * Get the Id of the message that resulted in the creation of this audit record.
	 * @return the message ID.
	 */
	public String getMessageId();
}
