package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.WmAuditTypeManager;

import java.util.ArrayList;

/**
 * Base for concrete record types. Every instance registers itself with the type manager during
 * construction, using its runtime class name as the type name.
 */
public class WmAuditRecordType implements IWmAuditRecordType
{
	private String _typeName; // The type of an Audit Record (ie actually a class name)
	private String _tableOrFileName; // name of the log file/table used to capture audit data
	private ArrayList<IWmAuditFieldType> _typeList; // A list of the Audit Field Types that make up an Audit Record
	
	/**
	 * Private constructor that prevents creation of unregistered Audit Record Types.
	 */
	private WmAuditRecordType()
	{
	}
	
	/**
	 * Protected constructor that prevents creation of unregistered Audit Record Types.  
	 *   Sub-classes must provide public constructors.
	 * @param name the name of the file/table where the audit data is saved
	 * @param cols an IWmAuditFieldType array that defines the fields of the audit record
	 */
	protected WmAuditRecordType(String name, IWmAuditFieldType[] cols)
	{
		Class c = this.getClass();
		this._typeName = c.getName();
		// A null or empty name falls back to the subclass's simple name, which then serves as the
		// table or file name.
		this._tableOrFileName = (name != null && name.length() > 0) ? name : c.getSimpleName();
		this._typeList = new ArrayList<IWmAuditFieldType>();
		// Null cols gives a record type with no field types. Otherwise the array order is kept,
		// and getFieldTypes returns the fields in that order.
		if (cols != null)
			for (IWmAuditFieldType ft : cols)
				_typeList.add(ft);
		// Registers only after the field list is filled, so the manager never sees a partly built
		// list. Subclass fields are still unset here.
		WmAuditTypeManager.getInstance().addAuditRecordType(this);
	}

	/**
	 * Return the name of this audit record type.
	 * @return the type name
	 */
	public String getTypeName()
	{
		return _typeName;
	}
	
	/**
	 * Return the name of the file or table used for storing audit records of
	 *   this type.
	 * @return the data destination name
	 */
	public String getName()
	{
		return _tableOrFileName;
	}
	
	/**
	 * Return an array of the field types that make-up an audit record of this
	 *   type.  Fields are returned in the same order as they were defined in
	 *   their creator (i.e. constructor).
	 * @return an array of the type's constituent Audit Field Types
	 */
	public IWmAuditFieldType[] getFieldTypes()
	{
		// Returns a new array on each call, so callers cannot change the stored field list through
		// it.
		return _typeList.toArray(new IWmAuditFieldType[]{});
	}
}
