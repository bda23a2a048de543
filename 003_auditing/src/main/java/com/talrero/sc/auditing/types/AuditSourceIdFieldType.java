package com.talrero.sc.auditing.types;

import java.sql.Types;

import com.talrero.sc.auditing.api.WmAuditFieldType;

/**
 * SourceId property of every audit table column
 */
public class AuditSourceIdFieldType extends WmAuditFieldType {

	public AuditSourceIdFieldType() {
		// Variable-length JDBC VARCHAR with 20, much narrower than the server field's 255.
		super(null, Types.VARCHAR, false, 20);
	}
	
}
