package com.talrero.sc.auditing;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;

/**
 * A WmAuditField is a field/column in a {@link IWmAuditRecord}. Based on the
 * {@link IWmAuditFieldType} associated with the field/column, the value may or
 * may not be required.
 *
 */
public class WmAuditField implements IWmAuditField {

	private static final long serialVersionUID = 1010732L;

	/**
	 * Our package logger
	 */
	private transient PackageJournalLogger _pjl = new PackageJournalLogger();

	/**
	 * Internal field/column value which may not be required
	 */
	private Object _value = null;

	/**
	 * The name of the field/column type from the audit type manager
	 */
	private String _typeName;

	/**
	 * Can't instantiate without a type name
	 */
	@SuppressWarnings("unused")
	private WmAuditField() {
		// Private so that callers must supply a type name.
		super();
	}

	/**
	 * Create a named audit field type
	 *
	 * @param inTypeName name of the field/column type from the audit type
	 *                   manager
	 */
	public WmAuditField(String inTypeName) {
		super();
		_typeName = inTypeName;
	}

	/**
	 * Create a named audit field with value
	 *
	 * @param inVal value of this audit field/column
	 * @param inTypeName name of the field/column type from the audit type
	 *                   manager
	 */
	public WmAuditField(Object inVal, String inTypeName) {
		super();
		_value = inVal;
		_typeName = inTypeName;
	}

	/**
	 * Get the field/column value
	 * @return value - may be null
	 */
	@Override
	public Object getValue() {
		return _value;
	}

	/**
	 * Set the audit field/column value. Method does not validate type.
	 *
	 * @param inVal - new value of field/column
	 */
	@Override
	public void setValue(Object inVal) {
		// Any object, including null, is accepted here. A null value is rejected only later, by
		// validate().
		_value = inVal;
	}

	/**
	 * Obtain the name of the IWmAuditFieldType for this audit field
	 *
	 * @return name of the IWmAuditFieldType for this audit field
	 */
	@Override
	public String getTypeName() {
		return _typeName;
	}

	/**
	 * Validate that this audit field complies with the declared IWmAuditFieldType. Only
	 * checks for null values when not allowable.
	 *
	 * @return true if value is ok
	 */
	@Override
	public boolean validate() {
		// Checks run in order: type name present, type known to the type manager, then null
		// allowance. Each failure logs its own warning and returns false.
		if (_pjl == null) {
			_pjl = new PackageJournalLogger();
		}
		if (_typeName == null || _typeName.length() <= 0) {
			_pjl.getLogger().warn("5203");
			return false;
		}

		IWmAuditTypeManager typeMgr = WmAuditTypeManager.getInstance();
		IWmAuditFieldType aft = typeMgr.getAuditFieldType(_typeName);
		if (aft == null) {
			_pjl.getLogger().warn("5202", _typeName);
			return false;
		} else if (!aft.allowsNull() && _value == null) {
			_pjl.getLogger().warn("5201", _typeName);
			return false;
		} else {
			return true;
		}
	}
}
