/*
 * Defines an audit field type that is stored as a fixed-length JDBC CHAR column.
 */
package com.talrero.sc.auditing.types;

import java.sql.Types;

import com.talrero.sc.auditing.api.WmAuditFieldType;

/**
 * Insertion date of messages
 */
public class InsertDateFieldType extends WmAuditFieldType {

	public InsertDateFieldType() {
		// Uses CHAR here, unlike the TIMESTAMP that the audit date field type passes.
		super(null, Types.CHAR, false, 17);
	}
	
}
