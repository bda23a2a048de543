package com.talrero.sc.auditing.destination;

import com.talrero.sc.auditing.WmAuditField;
import com.talrero.sc.auditing.WmAuditRecord;
import com.talrero.sc.auditing.WmAuditTypeManager;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditFieldType;
import com.talrero.sc.auditing.logger.EventUtils;
import com.talrero.sc.auditing.types.AuditContextFieldType;
import com.talrero.sc.auditing.types.AuditDateFieldType;
import com.talrero.sc.auditing.types.AuditRecordNameFieldType;
import com.talrero.sc.auditing.types.AuditServerFieldType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Format Audit Record as String with fields seperated by delimiter or padded
 * characters.
 */
public class AuditRecordFormatter {

	/**
	 * One logger instance is shared by every static method of the formatter.
	 */
	private static PackageJournalLogger _pjl = new PackageJournalLogger();

	/**
	 * Written in place of a null field value, then padded to the field width when padding is on.
	 */
	public static final char NULL_CHAR = 0;

	/**
	 * Map of field types unsupported by the formatter.
	 */
	static final HashMap<Integer, String> UNSUPPORTED_FLD_TYPES;

	static {
		// Values of fields whose JDBC type is a key here are never written. fieldToString leaves
		// them as an empty string, padded to the field width in padded mode, and logs a warning,
		// or logs nothing when the value is null.
		UNSUPPORTED_FLD_TYPES = new HashMap<Integer, String>();
		UNSUPPORTED_FLD_TYPES.put(Types.OTHER, "OTHER");
		UNSUPPORTED_FLD_TYPES.put(Types.REF, "REF");
		UNSUPPORTED_FLD_TYPES.put(Types.STRUCT, "STRUCT");
		UNSUPPORTED_FLD_TYPES.put(Types.CLOB, "CLOB");
		UNSUPPORTED_FLD_TYPES.put(Types.BLOB, "BLOB");
	}

	// Unsupported JDBC Types
	// ======================
	// 1111 OTHER
	// 2006 REF
	// 2002 STRUCT
	// 2005 CLOB
	// 2004 BLOB

	// Additional field types required for packing/unpacking:
	private static final WmAuditFieldType REC_NAME_FIELD_TYPE = new AuditRecordNameFieldType();
	/**
	 * Only the widths of these types are used. The four context fields are separate instances of
	 * the same type, so they share its width.
	 */
	private static final WmAuditFieldType ROOT_CTX_FIELD_TYPE = new AuditContextFieldType();
	private static final WmAuditFieldType PARENT_CTX_FIELD_TYPE = new AuditContextFieldType();
	private static final WmAuditFieldType CURRENT_CTX_FIELD_TYPE = new AuditContextFieldType();
	private static final WmAuditFieldType MSG_ID_FIELD_TYPE = new AuditContextFieldType();
	private static final WmAuditFieldType SERVER_ID_FIELD_TYPE = new AuditServerFieldType();
	private static final WmAuditFieldType AUDIT_TS_FIELD_TYPE = new AuditDateFieldType();
	private static final WmAuditFieldType INSERT_TS_FIELD_TYPE = new AuditDateFieldType();

	/**
	 * This order fixes the packed layout. parseAndSaveInternalFields reads fields in this order,
	 * and format expects the message ID at index 3 and the insert time at index 6.
	 */
	private static IWmAuditFieldType[] INTERNAL_TYPES = new IWmAuditFieldType[] { ROOT_CTX_FIELD_TYPE, PARENT_CTX_FIELD_TYPE, CURRENT_CTX_FIELD_TYPE,
			MSG_ID_FIELD_TYPE, SERVER_ID_FIELD_TYPE, AUDIT_TS_FIELD_TYPE, INSERT_TS_FIELD_TYPE };

	/**
	 * Character offset where user fields start in a padded record: the record name width plus the
	 * widths of the seven internal fields. parseAndSaveUserFields starts reading here.
	 */
	private static final int USER_FLDS_OFFSET = REC_NAME_FIELD_TYPE.getLength() + ROOT_CTX_FIELD_TYPE.getLength() + PARENT_CTX_FIELD_TYPE.getLength()
			+ CURRENT_CTX_FIELD_TYPE.getLength() + MSG_ID_FIELD_TYPE.getLength() + SERVER_ID_FIELD_TYPE.getLength() + AUDIT_TS_FIELD_TYPE.getLength()
			+ INSERT_TS_FIELD_TYPE.getLength();

	public static String format(IWmAuditRecord inRec, IWmAuditField[] inInternalFlds, String inConfigName) {
		return format(inRec, null, null, inInternalFlds, inConfigName);
	}

	public static String format(IWmAuditRecord inRec, String inDelimStr, IWmAuditField[] inInternalFlds, String inConfigName) {
		return format(inRec, inDelimStr, null, inInternalFlds, inConfigName);
	}

	public static String format(IWmAuditRecord inRec, IWmAuditRecordType inRecType, IWmAuditField[] inInternalFlds, String inConfigName) {
		return format(inRec, null, inRecType, inInternalFlds, inConfigName);
	}

	/**
	 * Writes the record name, then each internal field, then the record's own fields. With a null
	 * or empty delimiter, every value is padded or cut to its type width so fields sit at fixed
	 * offsets. Otherwise values are only cut to width and joined by the delimiter.
	 */
	public static String format(IWmAuditRecord inRec, String inDelimStr, IWmAuditRecordType inRecType, IWmAuditField[] inInternalFlds, String inConfigName) {
		StringBuilder buff = new StringBuilder();
		final IWmAuditRecordType recType = ensureRecordType(inRec, inRecType);

		if (recType == null) {
			// A missing record type is only warned about, and the record's simple name is written
			// instead of a type name.
			_pjl.getLogger().warn("1307", new Object[] { inRec.getTypeName(), inConfigName });
		}

		final String typeName = recType == null ? inRec.getSimpleName() : recType.getName();
		final IWmAuditField recFld = new WmAuditField(typeName, AuditRecordNameFieldType.class.getName());

		final boolean addPadding = nullOrEmpty(inDelimStr);

		// Add audit record type name to packed string:
		buff.append(fieldToString(recFld, addPadding, inConfigName));
		addDelimiter(inDelimStr, buff);

		// These match the MSG_ID and INSERT_TS positions in INTERNAL_TYPES.
		int msgIdNdx = 3;
		int insertTsNdx = 6;

		// Each internal field is followed by a delimiter, so with no user fields the result ends
		// with one.
		for (int ndx = 0; ndx < inInternalFlds.length; ndx++) {
			if (ndx == msgIdNdx) {
				// Display the message ID in place of MessageID from the Audit Record:
				final IWmAuditField idFld = idFieldFrom(inRec, inInternalFlds[ndx]);

				buff.append(fieldToString(idFld, addPadding, inConfigName));
				addDelimiter(inDelimStr, buff);

			} else if (ndx == insertTsNdx) {
				// The insert time must be a String here; any other value type fails the cast.
				String tsStr = (String) inInternalFlds[ndx].getValue();

				// A null or empty insert time is replaced by the current time.
				if (tsStr == null || tsStr.length() == 0) {
					tsStr = EventUtils.getFormattedDateTime(System.currentTimeMillis());
				}

				String str = formatInsertDate(tsStr, addPadding);

				buff.append(str);
				addDelimiter(inDelimStr, buff);

			} else {
				// Add internal fields to packed string:
				buff.append(fieldToString(inInternalFlds[ndx], addPadding, inConfigName));
				addDelimiter(inDelimStr, buff);
			}
		}

		// Add user fields to packed string:
		final IWmAuditField[] flds = inRec.getAuditFields();
		final int lastDelimiFieldNdx = flds.length - 1;
		int ndx = 0;

		for (IWmAuditField fld : flds) {
			buff.append(fieldToString(fld, addPadding, inConfigName));

			// No delimiter is written after the last user field.
			if (ndx++ < lastDelimiFieldNdx) {
				addDelimiter(inDelimStr, buff);
			}
		}

		return buff.toString();
	}

	/**
	 * The insert time arrives as text, so it is sized by the date type's width without going
	 * through fieldToString.
	 */
	private static String formatInsertDate(String inTsStr, boolean inPadFlag) {
		final IWmAuditFieldType type = WmAuditTypeManager.getInstance().getAuditFieldType(AuditDateFieldType.class.getName());

		return padOrTrimString(inTsStr, type.getLength(), inPadFlag);
	}

	/**
	 * Parses a record from its string representation.
	 * 
	 * @param inRecString
	 *            String containing packed audit record.
	 * @param inDelimStr
	 *            Delimiter used to separate fields in a record. If null or empty string found then
	 *            the <code>inRecString</code> is assumed to be a padded record string. Padded strings do
	 *            not contain delimiters and instead use padded space to separate field values.
	 * @return List of <code>Strings</code> representing values in the audit record.
	 */
	public static List<String> parse(String inRecString, String inDelimStr) {
		List<String> returnList = new ArrayList<String>();

		// Without a delimiter the record can only be read as padded.
		if (nullOrEmpty(inDelimStr)) {
			returnList = parsePadded(inRecString);
		} else if (isPadded(inRecString, inDelimStr)) {
			// A delimiter was given but appears too rarely, so the record is taken as padded.
			returnList = parsePadded(inRecString);
		} else {
			returnList = parseDelimited(inRecString, inDelimStr);
		}

		return returnList;
	}

	/**
	 * When a delimiter is specified make sure its not present too many times.
	 * 
	 * @return <code>true</code> if string is a padded string rather than a delimited string.
	 */
	private static boolean isPadded(String inStr, String inDelimStr) {
		int ndx = 0;
		int delimCounter = 0;
		int delimLen = inDelimStr.length();

		// Counts non-overlapping occurrences, resuming after each match.
		while ((ndx = inStr.indexOf(inDelimStr, ndx)) >= 0) {
			delimCounter++;
			ndx = ndx + delimLen;
		}

		// Given seven internal fields, format writes at least eight delimiters: one after the name
		// and one after each internal field. Fewer than seven occurrences are read as a padded
		// record.
		return delimCounter < 7;
	}

	/**
	 * An explicit type wins. Otherwise the type is looked up by the record's type name and may
	 * still be null.
	 */
	private static IWmAuditRecordType ensureRecordType(IWmAuditRecord inRec, IWmAuditRecordType inRecType) {
		IWmAuditRecordType returnType = inRecType;

		if (returnType == null) {
			returnType = WmAuditTypeManager.getInstance().getAuditRecordType(inRec.getTypeName());
		}

		return returnType;
	}

	private static void addDelimiter(String inDelimStr, StringBuilder inBuff) {
		if (!nullOrEmpty(inDelimStr)) {
			inBuff.append(inDelimStr);
		}
	}

	private static boolean nullOrEmpty(String inStr) {
		return inStr == null || inStr.length() == 0;
	}

	/**
	 * If the record is of type <code>WmAuditRecord</code> then return a field holding the record's
	 * message id.
	 * 
	 * @return <code>IWmAuditField</code> representing the record's message id, or <code>inMsgFld</code>
	 *         if the record is not a <code>WmAuditRecord</code>.
	 */
	static IWmAuditField idFieldFrom(IWmAuditRecord inRec, IWmAuditField inMsgFld) {
		IWmAuditField returnFld = inMsgFld;

		// Only a WmAuditRecord supplies its own message ID; any other record keeps the field
		// passed in.
		if (inRec instanceof WmAuditRecord) {
			String idString = ((WmAuditRecord) inRec).getMessageId();
			returnFld = new WmAuditField(idString, AuditContextFieldType.class.getName());
		}

		return returnFld;
	}

	/**
	 * Format an audit field into a string for purposes of consolidating into a
	 * single pack record.
	 * 
	 * @param inPadFlag
	 *            <code>true</code> to pad a column to its maximum width.
	 * @return String representation of the column.
	 */
	private static String fieldToString(IWmAuditField fld, boolean inPadFlag, String inConfigName) {
		// Stays empty, and is not padded, for a null field or an unknown field type. For an
		// unsupported JDBC type or an unsupported array type it is empty, padded to the field
		// width in padded mode.
		String result = "";

		if (fld != null) {
			final String typeName = fld.getTypeName();
			final IWmAuditFieldType type = WmAuditTypeManager.getInstance().getAuditFieldType(typeName);

			if (type != null) {
				final Object obj = fld.getValue();

				if (obj != null) {
					if (isFieldTypeSupported(UNSUPPORTED_FLD_TYPES, type.getJdbcType())) {
						final Class<?> c = obj.getClass();

						if (!c.isArray()) {
							result = obj.toString();

							int len = type.getLength();
							result = padOrTrimString(result, len, inPadFlag);

						} else if (c.getName().equals("[B")) {
							// Each byte is appended as its signed decimal value with no separator.
							// For example, {1, -2, 30} gives "1-230", which is then cut to the
							// field width.
							final StringBuilder byteBuff = new StringBuilder();
							final byte[] objs = (byte[]) obj;

							for (byte o : objs) {
								byteBuff.append(String.valueOf(o));
							}

							int len = type.getLength();
							result = padOrTrimString(byteBuff.toString(), len, inPadFlag);

						} else {
							// unsupported array type
							_pjl.getLogger().error("1205", new Object[] { inConfigName, typeName });
						}

					} else {
						_pjl.getLogger().warn("1008", UNSUPPORTED_FLD_TYPES.get(type.getJdbcType()));
					}

				} else {
					// Value stored in field is null ...

					if (isFieldTypeSupported(UNSUPPORTED_FLD_TYPES, type.getJdbcType())) {
						// For a null value, a zero-width field writes nothing. Otherwise one
						// NULL_CHAR is written, padded to the width in padded mode.
						int len = type.getLength();

						// Represent the null value with NULL_CHAR:
						if (len > 0) {
							result = Character.toString(NULL_CHAR);
							result = padOrTrimString(result, len, inPadFlag);
						}

						// Unless the field allows nulls report an error:
						if (!type.allowsNull()) {
							// The null marker is still written; the error is only logged.
							_pjl.getLogger().error("1206", new Object[] { inConfigName, typeName });
						}
					}
				}

				result = padOrTrimString(result, type.getLength(), inPadFlag);

			} else {
				_pjl.getLogger().error("1207", new Object[] { inConfigName, typeName });
			}
		}

		return result;
	}

	/**
	 * Pads by appending inMaxLen spaces, then cuts to inMaxLen. With width 5, "abc" gives "abc  "
	 * when padding and "abc" when not, and "abcdefg" gives "abcde" either way.
	 */
	private static String padOrTrimString(String inStr, int inMaxLen, boolean inPadFlag) {
		String returnStr = inStr;

		// Pad value up to field length:
		if (inPadFlag) {
			char[] f = new char[inMaxLen];
			Arrays.fill(f, ' ');
			returnStr = new String(inStr + new String(f));
		}

		// Strip off excess length to make the field fit
		return returnStr.length() <= inMaxLen ? returnStr : returnStr.substring(0, inMaxLen);
	}

	/**
	 * @param unsuppTypes
	 *            the <code>Map</code> of unsupported <code>java.sql.Types</code>.
	 * @param type
	 *            the sql type
	 * @return <code>true</code> if the type is supported.
	 */
	public static boolean isFieldTypeSupported(HashMap<Integer, String> unsuppTypes, int type) {
		Integer t = Integer.valueOf(type);

		return !unsuppTypes.containsKey(t);
	}

	/**
	 * Used to parse an audit record string packed with fixed width fields.
	 * 
	 * @param inRecStr
	 *            String record representation.
	 * @return List of field values stored in the record.
	 */
	private static List<String> parsePadded(String inRecStr) {
		// The result holds the record name, the seven internal fields, then the user fields of the
		// matched record type, each trimmed. Offsets past the string's end throw
		// StringIndexOutOfBoundsException.
		final ArrayList<String> returnList = new ArrayList<String>();

		// First parse the audit record name from the first field:
		String recTypeName = inRecStr.substring(0, REC_NAME_FIELD_TYPE.getLength()).trim();

		// Next parse out the internal fields located in the record string:
		parseAndSaveInternalFields(inRecStr, returnList);

		// Use record name to fetch the types and ensure they are used to parse the remaining user fields:
		parseAndSaveUserFields(inRecStr, recTypeName, returnList);

		return returnList;
	}

	private static void parseAndSaveInternalFields(String inLine, List<String> inSaveList) {
		int fldStart = 0;
		int fldEnd = REC_NAME_FIELD_TYPE.getLength();

		// The record name is also saved as the first list entry.
		inSaveList.add(inLine.substring(fldStart, fldEnd).trim());

		for (IWmAuditFieldType nextType : INTERNAL_TYPES) {
			fldStart = fldEnd;
			fldEnd = fldEnd + nextType.getLength();
			inSaveList.add(inLine.substring(fldStart, fldEnd).trim());
		}
	}

	private static void parseAndSaveUserFields(String inLine, String inRecTypeName, List<String> inSaveList) {
		final IWmAuditTypeManager typeMgr = WmAuditTypeManager.getInstance();
		// Maps each record type's name to its type name, so a packed name can be resolved either
		// way.
		final Map<String, String> typesMap = initRecNames2ClassNames(typeMgr);
		final String altType = typesMap.get(inRecTypeName);

		// Lookup audit record type using pack record name:
		IWmAuditRecordType art = typeMgr.getAuditRecordType(inRecTypeName);

		if (art == null) {
			// When the packed name does not resolve, retry with the type name registered under
			// that name.
			art = typeMgr.getAuditRecordType(altType);
		}

		// If no record type matches, only the name and internal fields are returned.
		if (art != null) {
			int fldStart = USER_FLDS_OFFSET;
			int fldEnd = fldStart;

			for (IWmAuditFieldType nextFldType : art.getFieldTypes()) {
				fldEnd = fldEnd + nextFldType.getLength();
				inSaveList.add(inLine.substring(fldStart, fldEnd).trim());
				fldStart = fldEnd;
			}
		}
	}

	private static Map<String, String> initRecNames2ClassNames(IWmAuditTypeManager inTypeMgr) {
		final Map<String, String> returnMap = new HashMap<String, String>();
		final IWmAuditRecordType[] recTypes = inTypeMgr.getAuditRecordTypes();

		for (IWmAuditRecordType nextRecType : recTypes) {
			returnMap.put(nextRecType.getName(), nextRecType.getTypeName());
		}

		return returnMap;
	}

	/**
	 * Used to parse an audit record string containing a delimiter.
	 * 
	 * @param inRecStr
	 *            String record representation.
	 * @param inDelimStr
	 *            Delimiter used to separate fields in a record.
	 * @return List of field values stored in the record.
	 */
	private static List<String> parseDelimited(String inRecStr, String inDelimStr) {

		final ArrayList<String> returnList = new ArrayList<String>();

		int nextStartNdx = 0;
		int prevEndNdx = 0;
		int delimLen = inDelimStr.length();

		// Consecutive delimiters give empty entries, a trailing delimiter adds none, and an empty
		// input gives an empty list. For example, "a|b||c|" with "|" gives [a, b, "", c]. Values
		// are not trimmed.
		while (prevEndNdx < inRecStr.length()) {

			nextStartNdx = inRecStr.indexOf(inDelimStr, prevEndNdx);

			if (nextStartNdx < 0) {
				nextStartNdx = inRecStr.length();
			}

			String nextFrag = inRecStr.substring(prevEndNdx, nextStartNdx);
			returnList.add(nextFrag);

			prevEndNdx = nextStartNdx + delimLen;
		}

		return returnList;
	}
}
