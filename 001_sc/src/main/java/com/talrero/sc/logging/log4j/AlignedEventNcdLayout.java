package com.talrero.sc.logging.log4j;

import java.util.Locale;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Class AlignedEventNcdLayout attempts to format the contents of each 
 * LoggingEvent using the current settings for java.util.Locale or the system
 * default Locale value.  The message embedded in the LoggingEvent must contain
 * and instance of the GlobalizedEvent interface.<p/>
 * <p/>
 * Along with the webMethods AlignedEventNcdLayout class, the logging framework
 * can output messages into multiple files like the ones shown here:<p/>
 * AlignedEventNcdLayout...example output:<br/>
 * <code>[com.talrero.sc.Xyz]2009-02-13 14:38:35,701 TRACE: Test string 10</code><br/>
 * <code>[com.talrero.sc.Xyz]2009-02-13 14:38:35,701 TRACE: 1:1 | A.b.Z12 | </code><br/>
 * <code>[com.talrero.sc.Xyz]2009-02-13 14:38:35,701 TRACE: nll | null |!!! WOOPS !!!</code><br/>
 * <code>[com.talrero.sc.Xyz]2009-02-13 14:38:35,748 DEBUG: 1:2  | A.Z.Z22 | This is a w9m0316e message</code><br/>
 *
 * @see     AlignedG8dEventLayout
 * @see     AlignedG8dEventRenderer
 * @see     AlignedEventNcdLayout
 * 
 * <hr/>
 */
public class AlignedEventNcdLayout extends AlignedG8dEventLayout {
    /**
     * Unlike the parent pattern, %x inserts the log4j NDC between the level and the message.
     */
    private static final String DEFAULT_LAYOUT = "[%c] %d{ISO8601} %-5p: %x %m%n";
    
   /**
    * Creates a new instance of AlignedEventNcdLayout.
    */
    public AlignedEventNcdLayout() {
        // A null locale makes the formatter use the system default for every event.
        super((Locale)null);
    } // end of AlignedEventNcdLayout

   /**
    * Creates a new instance of AlignedEventNcdLayout.
    */
    public AlignedEventNcdLayout(Locale inLocale) {
        super(inLocale);
    } // end of AlignedEventNcdLayout

   /**
    * Make appropriate changes to the output buffer according to the relevant
    * options. Note that there is no guarantee that the relevant options
    * are specified for every event. This function must degrade gracefully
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
            // Same as the parent format, but calls the overload that takes an extra true argument.
            returnStr = AlignedG8dFormatter.format(
             (GlobalizedEvent)msgObj, inEvent, locale, true, 
             nameFormatter);
        } else {
            // A null message yields the fixed NULL_EVENT text. Other plain objects use this
            // class's pattern, including the NDC.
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
    @Override
    public String defaultFormat(LoggingEvent inEvent) {
        // Built per event from a fixed pattern, so locale and name-length settings never apply
        // here.
        return new PatternLayout(DEFAULT_LAYOUT).format(inEvent);
    } // end of defaultFormat
} /* end of class com.talrero.sc.logging.log4j.AlignedEventNcdLayout
  */
