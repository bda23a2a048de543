package com.talrero.sc.auditing.destination;

import com.softwareag.g11n.text.DateUtils;
import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.auditing.WmAuditRecord;
import com.talrero.sc.auditing.WmAuditTypeManager;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Basic header for a record is handled here. Call pattern is:
 * <p>
 * <pre>
 *      RecordHeader head = RecordHeader.headerFromPattern(
 *                                      "Events: {0} {1} {2} {3} {4}");
 *      String headerText = head.formatHeader("Ev1", "Ev2");
 * </pre>
 * <p>
 * Note absence of the <code>inFieldNames</code> parameter. When this is used, then
 * {@link #formatHeader(Object[])} can be used. When not used, {@link #formatHeader(WmAuditLogEvent, IWmAuditRecord)}
 * must be used. In the latter case, the call will be:
 * <p>
 * <pre>
 *      RecordHeader head = RecordHeader.headerFromRecord("{0},{1},{2},{3},{4}",
 *                                      RecordHeader.REC_TYPE_FIELD_NAME,
 *                                      RecordHeader.ROOT_CTX_TYPE_FIELD_NAME,
 *                                      RecordHeader.MSG_ID_TYPE_FIELD_NAME,
 *                                      RecordHeader.SVR_ID_TYPE_FIELD_NAME,
 *                                      RecordHeader.INSERT_TS_TYPE_FIELD_NAME);
 * </pre>
 * <p>
 * Because some field names are available only from a fully populated record, index-based message formatting is used.
 */
public class RecordHeader
{
    /**
     * Shared by all instances; it only builds localized messages for the exceptions and the
     * unknown-field text.
     */
    private static PackageJournalLogger _pjl = new PackageJournalLogger();

    public final static String REC_TYPE_FIELD_NAME = "RECORDTYPE";
    public final static String ROOT_CTX_TYPE_FIELD_NAME = "ROOTCONTEXTID";
    public final static String PARENT_CTX_TYPE_FIELD_NAME = "PARENTCONTEXTID";
    public final static String CTX_TYPE_FIELD_NAME = "CONTEXTID";
    public final static String MSG_ID_TYPE_FIELD_NAME = "MSGID";
    public final static String SVR_ID_TYPE_FIELD_NAME = "SERVERID";
    
    public final static String AUDIT_TS_TYPE_FIELD_NAME = "AUDITTIMESTAMP";
    public final static String INSERT_TS_TYPE_FIELD_NAME = "INSERTTIMESTAMP";

    /**
     * Names that may be used in a field list even when the record type has no such column. Values
     * for all but INSERTTIMESTAMP come from extractSpecialFieldValue; INSERTTIMESTAMP only
     * resolves if the record has that column, otherwise it gets the unknown-field text.
     */
    public final static List<String>  EVENT_FIELD_NAMES = new ArrayList<String>();
    
    static
    {
        EVENT_FIELD_NAMES.add(REC_TYPE_FIELD_NAME);
        EVENT_FIELD_NAMES.add(ROOT_CTX_TYPE_FIELD_NAME);
        EVENT_FIELD_NAMES.add(PARENT_CTX_TYPE_FIELD_NAME);
        EVENT_FIELD_NAMES.add(CTX_TYPE_FIELD_NAME);
        EVENT_FIELD_NAMES.add(MSG_ID_TYPE_FIELD_NAME);
        EVENT_FIELD_NAMES.add(SVR_ID_TYPE_FIELD_NAME);
        EVENT_FIELD_NAMES.add(AUDIT_TS_TYPE_FIELD_NAME);
        EVENT_FIELD_NAMES.add(INSERT_TS_TYPE_FIELD_NAME);    
    }

    private String             pattern;
    private List<String>      fieldNames;
    
    private RecordHeader(String inPatt, String... inFieldNames)
    {
        if(nullOrEmpty(inPatt))
        {
            LocalizedMessage msg = _pjl.newMessage("1221",
                                                   new Object[]{ inPatt });

            throw new IllegalArgumentException(msg.getMessage());
        }
        
        pattern = inPatt;
        
        // The list is fixed-size and backed by the caller's array. Via headerFromPattern the
        // (String) cast makes a one-element array holding null, so fieldNames has size one, not
        // zero.
        fieldNames = (inFieldNames == null) ? new ArrayList<String>() : Arrays.asList(inFieldNames);
    }
    
    /**
     * Creates a header instance from the supplied pattern, for subsequent calls to
     * {@link #formatHeader(Object...)}.
     *
     * @param inPatt
     * @return <b>By Contract</b>: guaranteed to not return null
     */
    public static RecordHeader headerFromPattern(String inPatt)
    {
        // Such a header only suits formatHeader(Object...); the record overload would check one
        // null name against the pattern.
        return new RecordHeader(inPatt, (String) null);
    }
    
    /**
     * Creates a header instance from the supplied patterns, for subsequent calls to
     * {@link #formatHeader(WmAuditLogEvent, IWmAuditRecord)}. At least one field
     * name must also be supplied. The field names map to template positions, based on the
     * order they are supplied. For an example, see the class comments.
     *
     * @param inPatt
     * @return <b>By Contract</b>: guaranteed to not return null
     */
    public static RecordHeader headerFromRecord(String inPatt, String... inFieldNames)
    {
        // A varargs call with no names arrives as a zero-length array and is rejected here, as is
        // an explicit null.
        if(nullOrEmpty(inFieldNames))
        {
            LocalizedMessage msg = _pjl.newMessage("1222",
                                                   new Object[]{ Arrays.deepToString(inFieldNames) });

            throw new IllegalArgumentException(msg.getMessage());
        }
        
        return new RecordHeader(inPatt, inFieldNames);
    }
    
    private static boolean nullOrEmpty(String inStr)
    {
        return ((inStr == null) || (inStr.length() == 0));
    }
    
    private static boolean nullOrEmpty(String[] inStrings)
    {
        return ((inStrings == null) || (inStrings.length == 0));
    }
    
    // ----------------------------------------------------------------------------------------------------------
    // String utilities
    // ----------------------------------------------------------------------------------------------------------
    
    /**
     * Basic format call
     * 
     * @param inSubstitutes
     * @return <b>By Contract</b>: guaranteed to not return null
     */
    public String formatHeader(Object... inSubstitutes)
    {
        // No count check here. Placeholders without a matching argument stay as literal text, e.g.
        // "{2}" with two substitutes.
        return MessageFormat.format(this.pattern, inSubstitutes);
    }
    
    /**
     * Format a header using the supplied object parameters
     * @param inEvent
     * @param inRec
     * @return <b>By Contract</b>: guaranteed to not return null
     */
    public String formatHeader(WmAuditLogEvent inEvent, IWmAuditRecord inRec)
    {
        // The count is checked before the record is read, so a mismatched header fails even for a
        // valid record.
        if(!equalPatternFieldsCounts())
        {
            LocalizedMessage msg = _pjl.newMessage("1223",
                                                   new Object[]{ fieldNames.size(), pattern });

            throw new IllegalArgumentException(msg.getMessage());
        }
        
        IWmAuditField[]  recFields = inRec.getAuditFields();
        IWmAuditFieldType[] recFieldTypes = getFieldTypes(inRec);
        
        // Every configured name must be an event field name or a column of this record type,
        // otherwise nothing is formatted.
        if(!goodFieldNames(fieldNames, recFieldTypes))
        {
            LocalizedMessage msg = _pjl.newMessage("1224",
                                                   new Object[]{ fieldNames, inRec.getTypeName() });

            throw new IllegalArgumentException(msg.getMessage());
        }
        
        Object[] subs = extractRecordFieldValues(inEvent, inRec, recFields, recFieldTypes);
        
        return MessageFormat.format(pattern, subs);
    }

    /**
     * The format array's length is the highest argument index plus one, not the number of distinct
     * placeholders. "{0},{2}" gives 3 and "{0} {0}" gives 1. An unparsable pattern throws
     * IllegalArgumentException here.
     */
    private boolean equalPatternFieldsCounts()
    {
        boolean          rc = true;
        MessageFormat  mFmt = new MessageFormat(pattern);
        Format[]       fmts = mFmt.getFormatsByArgumentIndex();
        
        if((fieldNames == null) || (fieldNames.size() == 0))
        {
            if(fmts.length > 0)
                rc  = false;
        }
        else
        {
            if(fieldNames.size() != fmts.length)
                rc = false;
        }
        
        return rc;
    }

    /**
     * Checks that every field name is either an event field name or a column of the record.
     * 
     * @param inFieldNames
     * @param inRecFieldTypes
     * @return {@code false} if any field name is unknown
     */
    private boolean goodFieldNames(List<String>    inFieldNames,
                                   IWmAuditFieldType[] inRecFieldTypes)
    {
        boolean rc = true;
        List<String> recColNames = extractRecordColumnNames(inRecFieldTypes);
        
        for(String nextFldName : inFieldNames)
        {
            // Stops at the first unknown name; one bad name rejects the whole header.
            if((!EVENT_FIELD_NAMES.contains(nextFldName)) && (!recColNames.contains(nextFldName)))
            {
                rc = false;
                break;
            }
        }

        return rc;
    }

    private List<String> extractRecordColumnNames(IWmAuditFieldType[] inFieldTypes)
    {
        List<String> returnList = new ArrayList<String>();
        for(IWmAuditFieldType nextType : inFieldTypes)
        {
            returnList.add(nextType.getColumnName());
        }
        
        return returnList;
    }
    
    /**
     * For the supplied values, replaced values in the order specified by {@link #fieldNames}.
     * Record columns are used first; otherwise the context IDs and {@link #AUDIT_TS_TYPE_FIELD_NAME}
     * are taken from the supplied inEvent parameter. {@link #SVR_ID_TYPE_FIELD_NAME} is taken from
     * the auditing configuration at this point. Fields without a value get an "unknown field" text.
     * 
     * @param inEvent
     * @param inRec
     * @param inRecFields
     * @param inRecFieldTypes
     * @return one value per field name
     */
    private Object[] extractRecordFieldValues(WmAuditLogEvent      inEvent,
                                              IWmAuditRecord       inRec,
                                              IWmAuditField[]      inRecFields,
                                              IWmAuditFieldType[]  inRecFieldTypes)
    {
        ArrayList<Object>  returnList = new ArrayList<Object>();
        
        for(String nextFldName : fieldNames)
        {
            // A record column takes precedence over the event value of the same name. A column
            // whose value is null falls through to the special lookup.
            Object nextVal = extractRecordFieldValue(inRecFields, inRecFieldTypes, nextFldName);
            if(nextVal == null)
            {
                nextVal = extractSpecialFieldValue(inEvent, inRec, nextFldName);
            }
            
            if(nextVal != null)
            {
                returnList.add(nextVal);
            }
            else
            {
                // The slot is never left empty, so the result always has one entry per field name,
                // in field-name order.
                returnList.add(unknownFieldString(inRec,
                                                  nextFldName));
            }
        }
        
        return returnList.toArray(new Object[returnList.size()]);
    }

    private IWmAuditFieldType[] getFieldTypes(IWmAuditRecord inRec)
    {
        String recTypeName = inRec.getTypeName();
        IWmAuditRecordType recType = WmAuditTypeManager.getInstance().getAuditRecordType(recTypeName);
        // Field types are looked up by the record's type name through the type manager rather than
        // taken from the record.
        return recType.getFieldTypes();
    }
    
    private Object extractRecordFieldValue(IWmAuditField[]      inFields,
                                           IWmAuditFieldType[]  inFieldTypes,
                                           String               inTargetName)
    {
        IWmAuditField recFld = findRecordField(inFields, inFieldTypes, inTargetName);
        
        return (recFld == null) ? null : recFld.getValue();
    }

    /**
     * A override point.
     * 
     * @param inRec
     * @param inFieldName
     * @return localized text for a field without a value
     */
    String unknownFieldString(IWmAuditRecord inRec, String inFieldName)
    {
        LocalizedMessage msg = _pjl.newMessage("1225",
                                               new Object[]{ inFieldName, inRec.getSimpleName() });

        return msg.getMessage();
    }

    private IWmAuditField findRecordField(IWmAuditField[]      inFields,
                                          IWmAuditFieldType[]  inFieldTypes,
                                          String               inTargetName)
    {
        IWmAuditField returnFld = null;
        
        // Assumes inFields and inFieldTypes are parallel arrays with equal indexes. The loop does
        // not stop, so with a repeated column name the last match wins.
        for(int ndx = 0; ndx < inFieldTypes.length; ndx++)
        {
            IWmAuditFieldType nextFieldType = inFieldTypes[ndx];
            if(inTargetName.equals(nextFieldType.getColumnName()))
            {
                returnFld = inFields[ndx];
            }
        }
        
        return returnFld;
    }

    private Object extractSpecialFieldValue(WmAuditLogEvent  inEvent,
                                            IWmAuditRecord         inRec,
                                            String            inTargetName)
    {
        Object returnObj = null;
        
        switch(inTargetName)
        {
            case ROOT_CTX_TYPE_FIELD_NAME:
                returnObj = uuid2String(inEvent.getRootContext());
                break;
            case PARENT_CTX_TYPE_FIELD_NAME:
                returnObj = uuid2String(inEvent.getParentContext());
                break;
            case REC_TYPE_FIELD_NAME:
                returnObj = inRec.getSimpleName();
                break;
            case MSG_ID_TYPE_FIELD_NAME:
                // Requires inRec to be a WmAuditRecord; any other IWmAuditRecord throws
                // ClassCastException here.
                returnObj = ((WmAuditRecord) inRec).getMessageId();
                break;
            case SVR_ID_TYPE_FIELD_NAME:
                // Reads the server id from the current auditing configuration each call, not from
                // any destination's own value.
                returnObj = WmAuditingComponent.getAdministrator().getConfiguration().getServerId();
                break;
            case CTX_TYPE_FIELD_NAME:
                returnObj = uuid2String(inEvent.getCurrentContext());
                break;
            case AUDIT_TS_TYPE_FIELD_NAME:
                long ts = inEvent.getTimestamp();
                returnObj = ts2String(ts);
                break;
            // Unknown names, including INSERTTIMESTAMP, yield null and so get the unknown-field
            // text.
            default:
                break;
        }
        
        return returnObj;
    }

    private String uuid2String(UUID inUuid)
    {
        // A null UUID becomes "", so context fields never fall back to the unknown-field text.
        return (inUuid == null) ? "" : inUuid.toString();
    } 
    
    /**
     * Convert the supplied timestamp to a string, using the configured file date format and
     * time zone when both are set, otherwise ISO 8601.
     * 
     * @param inTs
     * @return the formatted timestamp
     */
    private static String ts2String(long inTs)
    {
        Date currDate = new Date(inTs);
        String  dateString = DateUtils.get8601String(currDate);

        IWmAuditingAdministrator auditAdmin = WmAuditingComponent.getAdministrator();
        String             formatString = auditAdmin.getFileDateFormatString();
        TimeZone            tz = auditAdmin.getFileDateFormatTimeZone();
        
        // The configured format is used only if both the pattern and the time zone are set;
        // otherwise the ISO 8601 string stands. A malformed pattern throws
        // IllegalArgumentException from SimpleDateFormat.
        if((formatString != null) && (tz != null))
        {
            // A fresh instance per call, since SimpleDateFormat is not safe to share between
            // threads.
            SimpleDateFormat  sdf = new SimpleDateFormat(formatString);
            sdf.setTimeZone(tz);
            
            dateString = sdf.format(currDate);
        }
        
        return dateString;
    }
}
