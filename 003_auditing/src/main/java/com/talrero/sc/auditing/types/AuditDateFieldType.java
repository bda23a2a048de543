package com.talrero.sc.auditing.types;

import java.sql.Types;

import com.talrero.sc.auditing.api.WmAuditFieldType;

/**
 * Date property of every audit table column
 */
public class AuditDateFieldType extends WmAuditFieldType {

	public AuditDateFieldType() {
		// Uses JDBC TIMESTAMP, unlike InsertDateFieldType, which holds its date as CHAR.
		super(null, Types.TIMESTAMP, false, 32);
	}
	
}
