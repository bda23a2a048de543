package com.talrero.sc.logging.log4j;

import com.softwareag.g11n.util.iContext;

import java.util.Locale;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Class AlignedG8dEventLayout attempts to format the contents of each
 * LoggingEvent using the current settings for java.util.Locale or the system
 * default Locale value.  The message embedded in the LoggingEvent must contain
 * and instance of the GlobalizedEvent interface.<p/>
 * <p/>
 * Along with the webMethods AlignedEventNcdLayout class, the logging framework
 * can output messages into multiple files like the ones shown here:<p/>
 * AlignedEventNcdLayout...example output:<br/>
 * <code>[com.talrero.sc.Xyz] 2009-02-13 14:38:35,701 TRACE: Test string 10</code><br/>
 * <code>[com.talrero.sc.Xyz] 2009-02-13 14:38:35,701 TRACE: 1:1 | A.b.Z12 | </code><br/>
 * <code>[com.talrero.sc.Xyz] 2009-02-13 14:38:35,701 TRACE: nll | null |!!! WOOPS !!!</code><br/>
 * <code>[com.talrero.sc.Xyz] 2009-02-13 14:38:35,748 DEBUG: 1:2  | A.Z.Z22 | This is a w9m0316e message</code><br/>
 *
 * @see     AlignedG8dEventLayout
 * @see     AlignedG8dEventRenderer
 * @see     AlignedEventNcdLayout
 * 
 * <hr/>
 */
public class AlignedG8dEventLayout extends Layout {
    /**
     * Fallback pattern for messages that are not GlobalizedEvent, for example "[a.b.C] 2009-02-13
     * 14:38:35,701 TRACE: text".
     */
    private static final String DEFAULT_LAYOUT = "[%c] %d{ISO8601} %-5p: %m%n";
    /**
     * Protected so the subclass returns the same text for null messages.
     */
    protected static final String NULL_EVENT = "AlignedGlobalizedEventLayout.format called with NULL event!!!";
    
   /**
    * Contains the java.lang.Locale settings for this Layout.  Can be null to
    * indicate that the system default Locale should be used.
    */
    protected Locale locale;
    
   /**
    * Creates a new instance of AlignedG8dEventLayout.
    */
    public AlignedG8dEventLayout() {
        this((Locale)null);
    } // end of AlignedG8dEventLayout
    
   /**
    * Creates a new instance of AlignedG8dEventLayout.
    */
    public AlignedG8dEventLayout(Locale inLocale) {
        // The initial formatter is built with its no-argument constructor before maxNameLength and
        // canTruncateClassName are assigned. The 50 and true values reach a formatter only when a
        // setter rebuilds it.
        setLocale(inLocale);
        nameFormatter = new AlignedLoggerNameFormatter();
        maxNameLength = AlignedLoggerNameFormatter.DEFAULT_MAX_LEN;
        canTruncateClassName = true;
    } // end of AlignedG8dEventLayout

   /**
    * @return  Returns the current Locale setting for this layout, by name.
    *          This value may be null.
    */
    public final String getLocale() {
        // Returns Locale.toString form, for example "en_US", not the tag format accepted by
        // setLocale(String).
        return (locale == null) ? null : locale.toString();
    } // end of getLocale

   /**
    * @param  inLocale to be set.
    */
    public final void setLocale(Locale inLocale) {
        locale = inLocale;
    } // end of setLocale

   /** 
    * @param  inLocale might be null to indicate that the system's default
    *         locale should be used, otherwise it's a String that looks like
    *         'iso_language_ID(_ISO_country_ID(_ISO_specific_ID))'.  For
    *         example, any of these are valid: 'en', 'en_US', 'de_DE'.
    */
    public void setLocale(String inLocale) {
        // A null string clears the locale so the system default is used. Otherwise the string is
        // converted through iContext.
        Locale targetLocale = (inLocale == null) ? null : 
         new iContext(inLocale).getJavaLocale(true);
        setLocale(targetLocale);
    } // end of setLocale

   /**
    * This is called by log4j so we have a way to detect when the end user
    * updates the log4j.xml file and changes the max display size after we're
    * already running.  Values below 20 fall back to 50.
    * 
    * @param  inLength the maximum logger name display length.
    */
    public final void setMaxLoggerNameLength(int inLength) {
        // Example: 15 becomes 50, while 20 and 80 are kept. The formatter is rebuilt so the new
        // length applies to the next event.
        maxNameLength = (inLength >= AlignedLoggerNameFormatter.LEAST_MAX_NAME_LEN) ? inLength : AlignedLoggerNameFormatter.DEFAULT_MAX_LEN;
        nameFormatter = initNameFormatter();
    } // end of setMaxLoggerNameLength

    /**
     * Rebuilds the formatter using the current values of both fields, so the two setters may be
     * called in either order.
     */
    public final void setAllowClassNameTruncation(boolean inFlag) {
        canTruncateClassName = inFlag;
        nameFormatter = initNameFormatter();
    } // end of setAllowClassNameTruncation

    /**
     * Fresh formatter from the current field values. Callers assign it to nameFormatter.
     */
    private LoggerNameFormatCallback initNameFormatter() {
        return new AlignedLoggerNameFormatter(maxNameLength, 
         canTruncateClassName);
    }

   /**
    * Make appropriate changes to the output buffer according to the relevant
    * options. Note that there is no guarantee that the relevant options
    * are specified for every event.  This function must degrade gracefully
    * in that case.
    *
    * @param  inEvent encapsulates the log request.
    *
    * @return Returns a String which is the text to send to the destination.
    */
    @Override
    public String format(LoggingEvent inEvent) {
        String returnStr = null;
        Object msgObj = inEvent.getMessage(); 
        if (msgObj instanceof GlobalizedEvent) {
            // locale may be null here, and the formatter then applies the system default.
            returnStr = AlignedG8dFormatter.format(
             (GlobalizedEvent)msgObj, inEvent, locale, 
             nameFormatter);
        } else {
            returnStr = (msgObj == null) ? NULL_EVENT : defaultFormat(inEvent);
        }
        return returnStr;
    } // end of format

   /**
    * If no options are specified, there is no guarantee that the relevant
    * options are NOT specified for every event.  This function must degrade
    * gracefully in that case and just return, using the Default Layout
    * format.  Since this isn't guaranteed to be called, we'll always use the
    * same format, regardless of locale or previously locked in values for
    * logger name maximum display length.
    *
    * @param  inEvent encapsulates the log request.
    *
    * @return Returns a message formatted using a non-internationalized format.
    *         The result string will look something like this:<br/>
    *         <code>[c22o1od] 2009-02-17 10:42:34,683 TRACE: W9mx290i Performed one of many nested service recursion checks</code>
    */
    public String defaultFormat(LoggingEvent inEvent) {
        // Built per event from a fixed pattern, so locale and logger-name settings do not affect
        // this output.
        return new PatternLayout(DEFAULT_LAYOUT).format(inEvent);
    } // end of defaultFormat

   /**
    * @return  Returns a flag to indicate that we do not handle exceptions
    * that the backend loggers cannot handle on their own.
    */
    @Override
    public boolean ignoresThrowable() {
        // Returning true tells log4j that this layout does not render the event's throwable, so
        // appenders print stack traces themselves.
        return true;
    }

   /**
    * This method is purely here because Log4J calls it automatically.  We
    * don't actually have anything useful to do so it's a no-op.
    */
    @Override
    public void activateOptions() {
    }    

    /**
     * Kept only so the setters can rebuild nameFormatter with both values.
     */
    private int maxNameLength;
    private boolean canTruncateClassName;
    protected LoggerNameFormatCallback nameFormatter;
} /* end of class com.talrero.sc.logging.log4j.AlignedG8dEventLayout
  */
