package com.talrero.sc.auditing.logger;

import com.softwareag.g11n.text.DateUtils;
import com.talrero.sc.PseudoUUID;
import com.talrero.sc.auditing.WmAuditField;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers shared by the logger classes for building internal audit fields and testing
 * strings.
 */
public class EventUtils {

   /**
    * The field type name for the audit record name
    */
   public final static String AUDIT_REC_TYPE =
                     "com.talrero.sc.auditing.types.AuditRecordNameFieldType";
   /**
    * The field type name for context fields
    */
   public final static String AUDIT_CTX_TYPE =
                     "com.talrero.sc.auditing.types.AuditContextFieldType";
   /**
    * The field type name for the timestamp of the record
    */
   public static final String AUDIT_DATE_TYPE = "com.talrero.sc.auditing.types.AuditDateFieldType";
   /**
    * The field type name for the current time at insert
    */
   public static final String INSERT_DATE_TYPE = "com.talrero.sc.auditing.types.AuditDateFieldType";
   /**
    * The field type name for the configured audit server name.
    */
   public static final String AUDIT_SERVER_TYPE = "com.talrero.sc.auditing.types.AuditServerFieldType";


   /**
    * Helper method that converts a timestamp to an ISO 8601 string, or
    * to the administrator's configured file date format if one is set.
    * @param ts The timestamp to convert to a string.
    * @return The string representation of the timestamp value.
    */
   public static String getFormattedDateTime( long ts) {

      String dateString;
      Date currDate = new Date(ts);

      // The ISO 8601 form is the default. It is replaced only when both a format string and a time
      // zone are configured; either one alone is ignored.
      dateString = DateUtils.get8601String(currDate);

      // Use the configured file date format instead, if both format and time zone are set
      IWmAuditingAdministrator auditAdmin =
            WmAuditingComponent.getAdministrator();
      String formatString = auditAdmin.getFileDateFormatString();
      TimeZone tz = auditAdmin.getFileDateFormatTimeZone();

      if (formatString != null && tz != null) {
         // A new SimpleDateFormat is made on each call because instances are not thread-safe, and
         // this runs on several writer threads. An invalid pattern throws IllegalArgumentException
         // here.
         SimpleDateFormat sdf = new SimpleDateFormat(formatString);
         sdf.setTimeZone(tz);
         dateString = sdf.format(currDate);
      }
      return dateString;
   }

   /**
    * Returns the internal audit fields: root, parent and current context,
    * a new unique id, server id, event time and insert time.
    * @return The internal fields.
    */
   public static IWmAuditField[] getInternalAuditFields(WmAuditLogEvent evt, 
                                                        String inServerId ){

      // Array order is the order the fields are handed to the formatter. A new unique id is
      // generated on every call. The insert time is taken at this call, while the event time comes
      // from the event. INSERT_DATE_TYPE holds the same type name as AUDIT_DATE_TYPE.
      final IWmAuditField[] flds 
         = new IWmAuditField[]{
            new WmAuditField( evt.getRootContext(), AUDIT_CTX_TYPE),
            new WmAuditField( evt.getParentContext(), AUDIT_CTX_TYPE),
            new WmAuditField( evt.getCurrentContext(), AUDIT_CTX_TYPE),
            new WmAuditField( PseudoUUID.randomUUID().toString(), AUDIT_CTX_TYPE),
            new WmAuditField( inServerId, AUDIT_SERVER_TYPE),
            new WmAuditField( EventUtils.getFormattedDateTime( evt.getTimestamp()), AUDIT_DATE_TYPE),
            new WmAuditField( EventUtils.getFormattedDateTime( System.currentTimeMillis()), INSERT_DATE_TYPE ),
         };
      return flds;
   }

   
   /** Evaluates whether the passed String is either null or an empty String.  Note that a pure
    * whitespace string is *not* empty.
    * @param inStr Evaluate whether this String is null or empty
    * @return True if the String is null or empty; false otherwise.
    */
   public static boolean nullOrEmpty( String inStr ) {
      return ( (inStr == null)  ||  (inStr.length() == 0) );
   }
   
   
   /** Evaluates whether the passed String is both a) not null and b) is not an empty String.  Note that a pure
    * whitespace string is *not* empty.  (Contrast with {@link #nullOrEmpty}.)
    * @param inStr Evaluate whether this String is neither null nor empty
    * @return True if the String is both not null and nonempty; false if it is null or empty.
    */
   public static boolean neitherNullNorEmpty( String inStr ) {
      return ( (inStr != null)  &&  (inStr.length() > 0) );
   }


}
