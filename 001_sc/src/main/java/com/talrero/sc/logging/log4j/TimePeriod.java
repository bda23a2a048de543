/*
 * Models a log rollover periodicity (minute, hour, half day, day, week or month) and computes
 * period boundaries for it. setType(String) derives the periodicity from a SimpleDateFormat
 * pattern through computeCheckPeriod, and every date method then switches on that type to round,
 * advance or step back a date. getNextCheckDate and getPreviousCheckDate both reset the instance's
 * shared cal from their argument before adjusting it, while roundToType and fillOutPeriodDate
 * build fresh default-zone calendars instead. A type must be set first: while it is still
 * TOP_OF_TROUBLE, every date method throws IllegalStateException.
 */
package com.talrero.sc.logging.log4j;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimePeriod {

    // The gmtTimeZone is used only in computeCheckPeriod() method.
    private static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

    /*
     * The periodicity of the log file rollover.
     */
    /**
     *  Unknown periodicity.
     */
    public static final int TOP_OF_TROUBLE = -1;
    /**
     *  Rollover every minute.
     */
    public static final int TOP_OF_MINUTE = 0;
    /**
     *  Rollover on the hour.
     */
    public static final int TOP_OF_HOUR = 1;
    /**
     *  Rollover at midday and midnight.
     */
    public static final int HALF_DAY = 2;
    /**
     *  Rollover at midnight.
     */
    public static final int TOP_OF_DAY = 3;
    /**
     *  Rollover every week (on the week's first day)
     */
    public static final int TOP_OF_WEEK = 4;
    /**
     *  Rollover every month (on the month's first day)
     */
    public static final int TOP_OF_MONTH = 5;

    /**
     * The log roll frequency (unknown until set).
     */
    int type;
    /**
     * a little helper Calendar object.
     */
    Calendar cal;

    /**
     * Uses the JVM default zone and locale; type starts as TOP_OF_TROUBLE, so the date methods
     * throw until setType is called.
     */
    TimePeriod() {
        cal = Calendar.getInstance();
        type = TOP_OF_TROUBLE;
    }

    /**
     * computeCheckPeriod passes GMT and English here, so the detected periodicity does not depend
     * on the JVM default zone; the locale also decides cal's first day of week.
     */
    TimePeriod( TimeZone tz, Locale locale ) {
        cal = Calendar.getInstance( tz, locale );
        type = TOP_OF_TROUBLE;
    }

    public int getType() {
        return type;
    }

    private void setType( int type ) {
        this.type = type;
    }

    /**
     * A null pattern, or one whose formatted text no period boundary changes, leaves the type as
     * TOP_OF_TROUBLE.
     */
    void setType( String inDatePattern ) {
        setType( computeCheckPeriod( inDatePattern ) );
    }

    /**
      * Fills the zero fields of the inbound Date that are below the current
      * periodicity with the corresponding values of the current time.
      */
    public Date fillOutPeriodDate( Date inTime ) {
        // nowCal holds the current time in the default zone; only fields below the period that are
        // exactly zero in inTime take its values. Example: TOP_OF_HOUR, inTime 14:00:00.000 and
        // now 09:27:05.300 give 14:27:05.300.
        Calendar nowCal = Calendar.getInstance();
        Calendar outCal = Calendar.getInstance();
        outCal.setTime( inTime );
        switch ( type ) {
            case TOP_OF_MINUTE:
                fillOutCalendarField( nowCal, outCal, Calendar.SECOND );
                fillOutCalendarField( nowCal, outCal, Calendar.MILLISECOND );
                break;
            case TOP_OF_HOUR:
                fillOutCalendarField( nowCal, outCal, Calendar.MINUTE );
                fillOutCalendarField( nowCal, outCal, Calendar.SECOND );
                fillOutCalendarField( nowCal, outCal, Calendar.MILLISECOND );
                break;
            case HALF_DAY:
                fillOutCalendarField( nowCal, outCal, Calendar.MINUTE );
                fillOutCalendarField( nowCal, outCal, Calendar.SECOND );
                fillOutCalendarField( nowCal, outCal, Calendar.MILLISECOND );
                int hour = outCal.get( Calendar.HOUR_OF_DAY );
                // In the afternoon the hour field is filled as well, so that
                // both dates end up in the same half of the day.
                if ( hour >= 12 )
                {
                    fillOutCalendarField( nowCal, outCal, Calendar.HOUR_OF_DAY );
                }
                break;
            case TOP_OF_DAY:
                fillOutCalendarField( nowCal, outCal, Calendar.HOUR_OF_DAY );
                fillOutCalendarField( nowCal, outCal, Calendar.MINUTE );
                fillOutCalendarField( nowCal, outCal, Calendar.SECOND );
                fillOutCalendarField( nowCal, outCal, Calendar.MILLISECOND );
                break;
            // For the week and month periods only the time of day is filled; the day fields of
            // inTime are kept.
            case TOP_OF_WEEK:
                fillOutCalendarField( nowCal, outCal, Calendar.HOUR_OF_DAY );
                fillOutCalendarField( nowCal, outCal, Calendar.MINUTE );
                fillOutCalendarField( nowCal, outCal, Calendar.SECOND );
                fillOutCalendarField( nowCal, outCal, Calendar.MILLISECOND );
                break;
            case TOP_OF_MONTH:
                fillOutCalendarField( nowCal, outCal, Calendar.HOUR_OF_DAY );
                fillOutCalendarField( nowCal, outCal, Calendar.MINUTE );
                fillOutCalendarField( nowCal, outCal, Calendar.SECOND );
                fillOutCalendarField( nowCal, outCal, Calendar.MILLISECOND );
                break;
            // Reached while the type is still TOP_OF_TROUBLE.
            default:
                throw new IllegalStateException( "Unknown periodicity type." );
        }
        return outCal.getTime();
    }

    /**
     * A target field that already holds a nonzero value is left unchanged, so a field that is
     * truly zero cannot be told apart from an unset one.
     */
    private void fillOutCalendarField( Calendar inSourceCal, Calendar inTargetCal, int inFieldId ) {
        if ( inTargetCal.get( inFieldId ) == 0 ) {
            inTargetCal.set( inFieldId, inSourceCal.get( inFieldId ) );
        }
    }

    /**
     * computeCheckPeriod uses this to find the first boundary after the epoch.
     */
    public long getNextCheckMillis( Date inStart ) {
        return getNextCheckDate( inStart ).getTime();
    }

    /** Rounds off the time passed based on the time period type.
      */
    Date roundToType( Date inDate ) {
        // Floors the date to the start of its current period in the default zone. Example:
        // HALF_DAY turns 15:42:10 into 12:00:00.000 the same day and 09:05 into 00:00.
        Calendar outCal = Calendar.getInstance();
        outCal.setTime( inDate );
        switch ( type ) {
            case TOP_OF_MINUTE:
                outCal.set( Calendar.SECOND, 0 );
                outCal.set( Calendar.MILLISECOND, 0 );
                break;
            case TOP_OF_HOUR:
                outCal.set( Calendar.MINUTE, 0 );
                outCal.set( Calendar.SECOND, 0 );
                outCal.set( Calendar.MILLISECOND, 0 );
                break;
            case HALF_DAY:
                outCal.set( Calendar.MINUTE, 0 );
                outCal.set( Calendar.SECOND, 0 );
                outCal.set( Calendar.MILLISECOND, 0 );
                int hour = outCal.get( Calendar.HOUR_OF_DAY );
                if ( hour < 12 ) {
                    outCal.set( Calendar.HOUR_OF_DAY, 0 );
                } else {
                    outCal.set( Calendar.HOUR_OF_DAY, 12 );
                }
                break;
            case TOP_OF_DAY:
                outCal.set( Calendar.HOUR_OF_DAY, 0 );
                outCal.set( Calendar.MINUTE, 0 );
                outCal.set( Calendar.SECOND, 0 );
                outCal.set( Calendar.MILLISECOND, 0 );
                break;
            case TOP_OF_WEEK:
                // Moves back to the calendar's first day of week within the current week, as
                // decided by the default locale.
                outCal.set( Calendar.DAY_OF_WEEK, outCal.getFirstDayOfWeek() );
                outCal.set( Calendar.HOUR_OF_DAY, 0 );
                outCal.set( Calendar.MINUTE, 0 );
                outCal.set( Calendar.SECOND, 0 );
                outCal.set( Calendar.MILLISECOND, 0 );
                break;
            case TOP_OF_MONTH:
                outCal.set( Calendar.HOUR_OF_DAY, 0 );
                outCal.set( Calendar.MINUTE, 0 );
                outCal.set( Calendar.SECOND, 0 );
                outCal.set( Calendar.MILLISECOND, 0 );
                // Floors the date to midnight at the start of the first day of the month.
                outCal.set( Calendar.DAY_OF_MONTH, 1 );
                break;
            default:
                throw new IllegalStateException( "Unknown periodicity type." );
        }
        return outCal.getTime();
    }

    /**
     * Returns the start of the period after inStart, computed in cal's zone. Example: HALF_DAY
     * maps 09:30 to 12:00 the same day and 15:10 to 00:00 the next day.
     */
    public Date getNextCheckDate( Date inStart ) {
        cal.setTime( inStart );
        switch ( type ) {
            case TOP_OF_MINUTE:
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                // add carries into larger fields, so 23:59:40 on the last day of a month advances
                // to 00:00 on the first day of the next month.
                cal.add( Calendar.MINUTE, 1 );
                break;
            case TOP_OF_HOUR:
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.add( Calendar.HOUR_OF_DAY, 1 );
                break;
            case HALF_DAY:
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                int hour = cal.get( Calendar.HOUR_OF_DAY );
                if ( hour < 12 ) {
                    cal.set( Calendar.HOUR_OF_DAY, 12 );
                } else {
                    cal.set( Calendar.HOUR_OF_DAY, 0 );
                    cal.add( Calendar.DAY_OF_MONTH, 1 );
                }
                break;
            case TOP_OF_DAY:
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.add( Calendar.DATE, 1 );
                break;
            case TOP_OF_WEEK:
                // Goes back to the first day of the current week, then adds one week, which gives
                // the start of the following week.
                cal.set( Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() );
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.add( Calendar.WEEK_OF_YEAR, 1 );
                break;
            case TOP_OF_MONTH:
                // Setting the day to 1 before adding a month means January 31 yields February 1
                // rather than a clamped late-February date.
                cal.set( Calendar.DATE, 1 );
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.add( Calendar.MONTH, 1 );
                break;
            default:
                throw new IllegalStateException( "Unknown periodicity type." );
        }
        return cal.getTime();
    }

    /**
     * Returns the start of the period before the one containing inStart. Example: TOP_OF_DAY maps
     * 14:00 on the 5th to 00:00 on the 4th.
     */
    public Date getPreviousCheckDate( Date inStart ) {
        cal.setTime( inStart );
        switch ( type ) {
            case TOP_OF_MINUTE:
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.add( Calendar.MINUTE, -1 );
                break;
            case TOP_OF_HOUR:
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.add( Calendar.HOUR_OF_DAY, -1 );
                break;
            case HALF_DAY:
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                int hour = cal.get( Calendar.HOUR_OF_DAY );
                if ( hour < 12 ) {
                    // The lenient Calendar resolves hour -12 as 12:00 on the previous day, so
                    // 09:30 maps to 12:00 yesterday.
                    cal.set( Calendar.HOUR_OF_DAY, 0 - 12 );
                } else {
                    // Afternoon case: 12:00 minus 12 hours gives 00:00 the same day.
                    cal.set( Calendar.HOUR_OF_DAY, 12 );
                    cal.add( Calendar.HOUR_OF_DAY, -12 );
                }
                break;
            case TOP_OF_DAY:
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.add( Calendar.DATE, -1 );
                break;
            case TOP_OF_WEEK:
                // The start of the current week is found first and then moved one week back.
                cal.set( Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() );
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.set( Calendar.MINUTE, 0 );
                cal.add( Calendar.WEEK_OF_YEAR, -1 );
                break;
            case TOP_OF_MONTH:
                // The date is moved to the first of the month before the month is subtracted, so
                // March 31 becomes February 1.
                cal.set( Calendar.DATE, 1 );
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.set( Calendar.MINUTE, 0 );
                cal.add( Calendar.MONTH, -1 );
                break;
            default:
                throw new IllegalStateException( "Unknown periodicity type." );
        }
        return cal.getTime();
    }

    /**
     * Unlike the date methods, an unset type yields a label here instead of an exception.
     */
    String getPeriodicityLabel() {
        String returnStr;
        switch ( type ) {
            case TOP_OF_MINUTE:
                returnStr = "every minute";
                break;
            case TOP_OF_HOUR:
                returnStr = "top of every hour";
                break;
            case HALF_DAY:
                returnStr = "midday and midnight";
                break;
            case TOP_OF_DAY:
                returnStr = "at midnight";
                break;
            case TOP_OF_WEEK:
                returnStr = "start of week";
                break;
            case TOP_OF_MONTH:
                returnStr = "start of every month";
                break;
            default:
                returnStr = "unknown periodicity";
        }
        return returnStr;
    }

    /**
      * Return the frequency to roll the log based on the given pattern.
      * If no pattern is specified or none of the frequencies changes the
      * formatted date, TOP_OF_TROUBLE is returned.
      */
    private static int computeCheckPeriod( String inPattern ) {
        // Runs on a throwaway instance, so the type of the calling instance is never touched
        // during detection.
        TimePeriod tempHelper = new TimePeriod( gmtTimeZone, Locale.ENGLISH );
        // Start with the finest frequency and work up; the first one whose
        // next check date formats differently from the epoch is used.
        Date rollover = new Date( 0 );
        if ( inPattern != null ) {
            for ( int i = TOP_OF_MINUTE; i <= TOP_OF_MONTH; i++ ) {
                // A new formatter is built on each pass; an invalid pattern makes the
                // SimpleDateFormat constructor throw IllegalArgumentException.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat( inPattern );
                simpleDateFormat.setTimeZone( gmtTimeZone ); // all date formatting done in GMT
                String r0 = simpleDateFormat.format( rollover );
                
                tempHelper.setType( i );
                Date next = new Date( tempHelper.getNextCheckMillis( rollover ) );
                String r1 = simpleDateFormat.format( next );
                // Returning the first i that changes the text picks the finest matching period, so
                // a pattern containing HH yields TOP_OF_HOUR before the day boundary is tried.
                if ( r0 != null && r1 != null && ( !r0.equals( r1 ) ) ) {
                    return i;
                }
            }
        }
        // If no period changes the formatted text, the date methods will later throw because the
        // type stays TOP_OF_TROUBLE.
        return TOP_OF_TROUBLE; // Deliberately head for trouble...
    }
}
