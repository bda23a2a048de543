package com.talrero.sc.auditing.types;

import java.sql.Types;

import com.talrero.sc.auditing.api.WmAuditFieldType;

/**
 * Context (source of request) property of every audit table column
 */
public class AuditContextFieldType extends WmAuditFieldType {

	public AuditContextFieldType() {
		// Fixed-width JDBC CHAR; the only type here whose third argument is true.
		super(null, Types.CHAR, true, 40);
	}
	
}
