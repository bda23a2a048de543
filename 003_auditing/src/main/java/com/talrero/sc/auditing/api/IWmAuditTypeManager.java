package com.talrero.sc.auditing.api;

/**
 * Registry of audit field types and audit record types, looked up by name, optionally relative to
 * a class loader. Types built on WmAuditFieldType and WmAuditRecordType register themselves under
 * their runtime class name, so lookups for them take fully qualified class names. Adding a null
 * type, or a type whose name is already registered, is reported with WmAuditException. Removing a
 * type only drops it from this registry and leaves the data destination untouched. The getAll
 * methods return null, not an empty array, when nothing is declared, so callers must check for
 * null before iterating. createAuditRecord without fields gives a record with no fields set.
 * Fields added to it later must follow the order given by the record type's getFieldTypes(),
 * because IWmAuditRecord implementations rely on field order. The two-argument getAuditRecordType
 * lets a caller choose case-insensitive matching; the single-name form does not say which it uses.
 */
public interface IWmAuditTypeManager
{
	/**
	 * Return the Audit Field Type with the specified name.
	 * @param name name of the Audit Field Type to return
	 * @return the Audit Field Type or null if it wasn't found
	 */
	public IWmAuditFieldType getAuditFieldType(String name);

        /**
         * Return all the Audit Field Types defined when the class loader
         * for this class built the classes lists. If no field types are
         * declared, the method will return null.
         * @return All Audit Field Types defined or null if none are declared.
         */
        public IWmAuditFieldType[] getAuditFieldTypes();

	/**
	 * Return the Audit Field Type with the specified name bound to the
	 *   specified class loader.
	 * @param name name of the Audit Field Type to return
	 * @param loader class loader with which it is associated
	 * @return the Audit Field Type or null if it wasn't found
	 */
	public IWmAuditFieldType getAuditFieldType(String name, ClassLoader loader); 
	
	/**
	 * Add a new Audit Field Type
	 * @param ft the Audit Field Type to add
	 * @throws WmAuditException can be caused by a null parameter or if an 
	 *   Audit Field Type of the same name already exists
	 */
	public void addAuditFieldType(IWmAuditFieldType ft) throws WmAuditException;

	/**
	 * Remove the named Audit Field Type from the type registry.  Note: this
	 *   method does not modify the underlying data destination.
	 * @param name the name of the Audit Field Type to remove
	 * @throws WmAuditException can be caused by a null parameter
	 */
	public void removeAuditFieldType(String name) throws WmAuditException;

	/**
	 * Return the Audit Record Type with the specified name.
	 * @param name name of the Audit Record Type to return
	 * @return the Audit Record Type or null if it wasn't found
	 */
	public IWmAuditRecordType getAuditRecordType(String name);
	
      /**
         * Return the Audit Record Type with the specified name.
         * @param name name of the Audit Record Type to look for.
         * @param caseSensitive if true, the name comparison is case sensitive
         * @return the Audit Record Type or null if it wasn't found
         */
        public IWmAuditRecordType getAuditRecordType(String name, boolean caseSensitive);

        /**
         * Return all Audit Record Types defined when the class loader
         *   for this class built the classes lists.  Returns null if
         *   none have been declared.
         * @return an array of Audit Record Types or null if none are defined
         */
        public IWmAuditRecordType[] getAuditRecordTypes();

        /**
         * Return the Audit Record Type with the specified name bound to
         *   the specified class loader.
         * @param name name of the Audit Record Type to return
         * @param loader class loader with which the Type is associated
         * @return the Audit Record Type or null if it wasn't found
         */
        public IWmAuditRecordType getAuditRecordType(String name, ClassLoader loader);

	/**
	 * Add a new Audit Record Type to the type registry
	 * @param rt the Audit Record Type to add
	 * @throws WmAuditException can be caused by a null parameter or if an 
	 *   Audit Record Type of the same name already exists
	 */
	public void addAuditRecordType(IWmAuditRecordType rt) throws WmAuditException;

	/**
	 * Add an array of Audit Record Types to the type registry
	 * @param rts the Audit Record Types to add
	 * @throws WmAuditException can be caused by a null parameter or if an 
	 *   Audit Record Type of the same name already exists
	 */
	public void addAuditRecordType(IWmAuditRecordType[] rts) throws WmAuditException;
	
	/**
	 * Remove the named Audit Record Type from the type registry.  Note: this
	 *   method does not modify the underlying data destination.
	 * @param name the name of the Audit Record Type to remove
	 * @throws WmAuditException can be caused by a null parameter
	 */
	public void removeAuditRecordType(String name) throws WmAuditException;

	/**
	 * Create an Audit Record of the named type
	 * @param name the type of Audit Record to create
	 * @return the new Audit Record with no fields set
	 */
	public IWmAuditRecord createAuditRecord(String name);

	/**
	 * Create an Audit Record of the named type bound to the specified
	 *   class loader.
	 * @param name the type of Audit Record to create
	 * @param loader the class loader to use
	 * @return the new Audit Record with no fields set
	 */
	public IWmAuditRecord createAuditRecord(String name, ClassLoader loader);

	/**
	 * Create an Audit Record of the named type
	 * @param name the type of Audit Record to create
	 * @param auditFields the IWmAuditField array to use as parameters for the constructor
	 * @return the new Audit Record with fields set
	 */
	public IWmAuditRecord createAuditRecord(String name, IWmAuditField[] auditFields);
	
	/**
	 * Create an Audit Record of the named type, bound to the specified
	 *   class loader
	 * @param name the type of Audit Record to create
	 * @param auditFields the IWmAuditField array to use as values for the new record's fields
	 * @param loader the class loader to use
	 * @return the new Audit Record with fields set
	 */
	public IWmAuditRecord createAuditRecord(String name, IWmAuditField[] auditFields, ClassLoader loader);
	
	/**
	 * Create an Audit Field of the named type
	 * @param value the value to assign to the new Audit Field
	 * @param name the type of the new Audit Field to create
	 * @return the new Audit Field with the requested value
	 */
	public IWmAuditField createAuditField(Object value, String name);
	
	/**
	 * Create an Audit Field of the named type
	 * @param value the value to assign to the new Audit Field
	 * @param name the type of the new Audit Field to create
	 * @param loader the class loader to use
	 * @return the new Audit Field with the requested value
	 */
	public IWmAuditField createAuditField(Object value, String name, ClassLoader loader);
}
