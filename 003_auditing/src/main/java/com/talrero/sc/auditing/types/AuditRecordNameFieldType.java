package com.talrero.sc.auditing.types;

import java.sql.Types;

import com.talrero.sc.auditing.api.WmAuditFieldType;

/**
 * Record name property of every audit table column
 */
public class AuditRecordNameFieldType extends WmAuditFieldType {

	public AuditRecordNameFieldType() {
		// JDBC CHAR with 32, the same number AuditDateFieldType passes.
		super(null, Types.CHAR, false, 32);
	}
	
}
