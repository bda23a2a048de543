package com.talrero.sc.auditing.types;

import java.sql.Types;

import com.talrero.sc.auditing.api.WmAuditFieldType;

/**
 * Server property of every audit table column
 */
public class AuditServerFieldType extends WmAuditFieldType {

	public AuditServerFieldType() {
		// Variable-length JDBC VARCHAR; 255 is the largest number passed among these types.
		super(null, Types.VARCHAR, false, 255);
	}
	
}
