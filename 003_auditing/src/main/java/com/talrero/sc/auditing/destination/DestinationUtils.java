package com.talrero.sc.auditing.destination;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.types.AuditContextFieldType;
import com.talrero.sc.auditing.types.AuditDateFieldType;
import com.talrero.sc.auditing.types.AuditServerFieldType;

/**
 *         Auxiliary methods related to destination classes
 */
class DestinationUtils {
	/**
	 * Platform file separator; getDirPart splits paths on it.
	 */
	static String FS = System.getProperty("file.separator");
	/**
	 * Filled by the static block; the i* constants index it.
	 */
	static IWmAuditFieldType[] INTERNAL_TYPES = null;

	// access into the array...
	static final int iRootCtx = 0;
	/**
	 * Index order matches AuditRecordFormatter.INTERNAL_TYPES: three contexts, message ID, server
	 * ID, audit time, insert time.
	 */
	static final int iParentCtx = 1;
	static final int iCurrentCtx = 2;
	static final int iMsgId = 3;
	static final int iSrvrId = 4;
	static final int iAuditTime = 5;
	static final int iInsertTime = 6;

	static {
		IWmAuditTypeManager tm = WmAuditingComponent.getTypeManager();
		INTERNAL_TYPES = new IWmAuditFieldType[] { tm.getAuditFieldType(AuditContextFieldType.class.getName()),
				tm.getAuditFieldType(AuditContextFieldType.class.getName()), tm.getAuditFieldType(AuditContextFieldType.class.getName()),
				tm.getAuditFieldType(AuditContextFieldType.class.getName()), tm.getAuditFieldType(AuditServerFieldType.class.getName()),
				tm.getAuditFieldType(AuditDateFieldType.class.getName()), tm.getAuditFieldType(AuditDateFieldType.class.getName()) };
	}

	/**
	 * Return a portion of the provided string from the last occurrence of . to the string's end.
	 * Expects a fully qualified class name as input.
	 * 
	 * @return the simple name, or an empty string if the passed value is null or empty
	 */
	static String stripPath(String src) {
		String ret = "";
		if (src != null && src.length() >= 1) {
			int dotIndex = src.lastIndexOf('.');
			// With no dot the whole string is kept. For example, "a.b.Type" gives "Type", and
			// "a.b." gives "".
			int startIndex = ((dotIndex == -1) ? 0 : dotIndex + 1);
			ret = src.substring(startIndex);
		}
		return ret;
	}

	/**
	 * Strip off the filename part of the provided string and return what is before the filename.
	 * First file separator char from the end of the provided string is used.
	 * 
	 * @return null if the passed value is null
	 */
	static String getDirPart(String path) {
		String dir = null;
		if (path != null) {
			// Splits at the last separator, so "/logs/audit/x.log" gives "/logs/audit" when "/" is
			// the separator. A path with no separator makes the index -1, and substring throws.
			int sepIndex = path.lastIndexOf(FS);
			dir = path.substring(0, sepIndex);
		}
		return dir;
	}

}
