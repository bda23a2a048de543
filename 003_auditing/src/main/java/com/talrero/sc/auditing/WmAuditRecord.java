package com.talrero.sc.auditing;

import com.talrero.sc.PseudoUUID;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implementation of IWmAuditRecord. This contains an ordered list of 
 * IWmAuditField objects which are defined in an IWmAuditRecordType class.
 *
 */
public class WmAuditRecord implements IWmAuditRecord {

	private static final long serialVersionUID = 1010732L;

	/**
	 * Our package logger
	 */
	private transient PackageJournalLogger _pjl = new PackageJournalLogger();

	/**
	 * The name of the IWmAuditRecordType object this AuditRecord is created from
	 */
	private String _typeName;

	/**
	 * A random ID is assigned at construction. setMessageId(String) replaces it and falls back to
	 * a new random ID for null or empty input.
	 */
	private String _msgId;

	/**
	 * Internal vector of IWmAuditField objects
	 */
	private Vector<IWmAuditField> _fields = new Vector<IWmAuditField>();

	/**
	 * Create a WmAuditRecord with an empty list of IWmAuditField objects
	 *
	 * @param typeName This value is the name of the IWmAuditRecordType object that creates this AuditRecord
	 */
	public WmAuditRecord(String typeName) {
		super();
		_typeName = typeName;
		setMessageId();
	}

	/**
	 * Create a WmAuditRecord with a list of IWmAuditField objects
	 *
	 * @param typeName The name of the IWmAuditRecordType object that creates this AuditRecord
	 * @param flds An array of AuditFields which represent the columns in the persisted record
	 */
	public WmAuditRecord(String typeName, IWmAuditField[] flds) {
		super();
		_typeName = typeName;
		setMessageId();
		// A null array yields a record with no fields. Null elements inside the array are added as
		// they are, unlike addField(), which rejects null.
		if (flds != null) {
			for (IWmAuditField fld : flds) {
				_fields.add(fld);
			}
		}
	}

	/**
	 * Return the name of the IWmAuditRecordType object that creates this AuditRecord
	 *
	 * @return name of class of AuditRecordType
	 */
	@Override
	public String getTypeName() {
		return _typeName;
	}

	/**
	 * Return the abbreviated name of the IWmAuditRecordType object that creates this
	 * AuditRecord
	 *
	 * @return abbreviated name of AuditRecordType class
	 */
	@Override
	public String getSimpleName() {
		String sn = "";
		if (_typeName != null) {
			// For "a.b.Order" the last dot is at index 3, giving "Order". No dot, a leading dot
			// only (".Order") or a trailing dot all give an empty string.
			int li = _typeName.lastIndexOf('.');
			if (li > 0 && _typeName.length() > li) {
				sn = _typeName.substring(li + 1);
			}
		}

		return sn;
	}

	/**
	 * Returns an array of AuditFields that represent each column in this AuditRecord
	 *
	 * @return array of field objects
	 */
	@Override
	public IWmAuditField[] getAuditFields() {
		// Returns a new array, so changing it does not change this record's fields.
		return _fields.toArray(new IWmAuditField[0]);
	}

	/**
	 * Validates that all fields are the correct type as defined by the
	 * AuditFieldType of this AuditRecord reference
	 *
	 * @return true if fields are valid
	 */
	@Override
	public boolean validate() {

		if (_typeName == null || _typeName.length() <= 0) {
			_pjl.getLogger().warn("5307");
			return false;
		}

		IWmAuditTypeManager typeMgr = WmAuditTypeManager.getInstance();

		IWmAuditRecordType art = typeMgr.getAuditRecordType(_typeName);
		if (art == null) {
			_pjl.getLogger().warn("5306", _typeName);
			return false;
		} else {
			IWmAuditFieldType[] fts = art.getFieldTypes();

			// Fields are matched to field types by position: count first, then each type name in
			// order. E.g. type fields [A, B] against record fields [B, A] fail at index 0 even
			// though both types are present.
			if (fts.length != this._fields.size()) {
				_pjl.getLogger().warn("5305", _typeName);
				return false;
			} else {
				int n = 0;
				for (Iterator<IWmAuditField> i = _fields.iterator(); i.hasNext(); n++) {
					IWmAuditField field = i.next();

					if (!field.getTypeName().equals(fts[n].getTypeName())) {
						_pjl.getLogger().warn("5304", new Object[]{field.getTypeName(), _typeName});
						return false;
					} else if (!field.validate()) {
						return false;
					}
				}
				return true;
			}
		}
	}

	@Override
	public String getMessageId() {
		return _msgId;
	}

	private void setMessageId() {
		// Generates a random PseudoUUID string. It is used at construction and when a null or
		// empty ID is supplied.
		_msgId = PseudoUUID.randomUUID().toString();
	}

	public void setMessageId(String inNewId) {
		_msgId = inNewId;
		if (_msgId == null || _msgId.isEmpty()) {
			setMessageId();
		}
	}

	/**
	 *
	 * Add an IWmAuditField object to the end of this AuditRecord's list of fields
	 * @param fld IWmAuditField to add
	 * @return true if field added successfully
	 */
	@Override
	public boolean addField(IWmAuditField fld) {
		boolean rc = false;
		if (fld != null) {
			_fields.add(fld);
			rc = true;
		} else {
			_pjl.getLogger().info("5301");
		}
		return rc;
	}

	/**
	 * Inserts the specified IWmAuditField element at the specified position in this
	 * AuditFields list.
	 *
	 * @param pos The zero-based position where this field should be added
	 * @param fld The field to add
	 * @return true if AuditField added successfully
	 */
	@Override
	public boolean insertField(int pos, IWmAuditField fld) {

		if (fld != null) {
			try {
				// Vector accepts pos from 0 to the current size, and pos equal to size appends. A
				// larger pos throws, which is logged before false is returned.
				_fields.add(pos, fld);
				return true;
			} catch (ArrayIndexOutOfBoundsException e) {
				_pjl.getLogger().info("5302", pos);
			}
		} else {
			_pjl.getLogger().info("5301");
		}
		return false;
	}

	/**
	 * Remove the specified IWmAuditField element at the specified position in this
	 * AuditFields list.
	 *
	 * @param pos - The zero-based position of the field to delete
	 * @return true if field was removed successfully
	 */
	@Override
	public boolean removeField(int pos) {
		try {
			// A valid pos runs from 0 to size minus 1. The removed field is discarded, not
			// returned.
			_fields.remove(pos);
			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			_pjl.getLogger().info("5303", pos);
		}

		return false;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		_pjl = new PackageJournalLogger();
	}

}
