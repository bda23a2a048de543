package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.WmAuditTypeManager;

/**
 * Base for concrete field types. Every instance registers itself with the type manager during
 * construction, using its runtime class name as the type name.
 */
public class WmAuditFieldType implements IWmAuditFieldType
{
	private String _typeName; // type of this field type
	private String _columnName; // destination column name for fields of this type
	private int _jdbcType; // the corresponding JDBC Type
	private boolean _allowNull; // True if this type's fields can be null
	private int _length; // length of this type's fields when applicable
	
	/**
	 * Private constructor to prevent creation of unregistered Audit Field
	 *   Types.
	 */
	private WmAuditFieldType()
	{
	}

	/**
	 * Protected constructor to prevent creation of unregistered Audit Field
	 *   Types.  Sub-classes must provide public constructors.
	 * @param colName the name of the column in the destination
	 * @param type the JDBC type of this field (from java.sql.Types)
	 * @param nullOk true if the field can be null, false otherwise
	 * @param len the length of this field if it is TEXT
	 */
	protected WmAuditFieldType(String colName, int type, boolean nullOk, int len)
	{
		Class c = this.getClass();
		// The type name is the concrete subclass name, so every instance of one subclass has the
		// same type name.
		this._typeName = c.getName();
		// A null or empty column name falls back to the subclass's simple name. For example, a
		// subclass pkg.OrderId maps to column OrderId.
		this._columnName = (colName != null && colName.length() > 0) ? colName : c.getSimpleName();
		this._jdbcType = type;
		this._allowNull = nullOk;
		this._length = len;
		// Registration runs last so that all five fields are set before this object becomes
		// visible to the manager. Subclass fields are still uninitialised at this point.
		WmAuditTypeManager.getInstance().addAuditFieldType(this);
	}
	
	/**
	 * Return the name of this field's type.
	 * @return the type name
	 */
	public String getTypeName()
	{
		return _typeName;
	}
	
	/**
	 * Return the column name of fields associated with this type - useful
	 *   for audit destinations based on relational databases.
	 * @return the column name
	 */
	public String getColumnName(){
		return _columnName;
	}
	
	/**
	 * Returns the JDBC type number that describes this field's data type.
	 * @return the JDBC type
	 */
	public int getJdbcType(){
		return _jdbcType;
	}
	
	/**
	 * Checks to see if this is a nullable field
	 * @return true if the field is nullable, false otherwise
	 */
	public boolean allowsNull(){
		return _allowNull;
	}
	
	/**
	 * Get the length of this field.  Used when this field is of type TEXT
	 * @return the field length
	 */
	public int getLength(){
		return _length;
	}
}
