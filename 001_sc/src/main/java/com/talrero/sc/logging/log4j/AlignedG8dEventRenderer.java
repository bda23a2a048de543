package com.talrero.sc.logging.log4j;

import org.apache.log4j.or.ObjectRenderer;

/**
 * Class AlignedG8dEventRenderer is an ObjectRenderer that renders
 * GlobalizedEvent objects with aligned logger names.  Any other object is
 * rendered using its toString() method.<p/>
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
public class AlignedG8dEventRenderer implements ObjectRenderer {
    /**
     * Fixed text returned when log4j passes a null object.
     */
    private static final String NULL_EVENT = "AlignedGlobalizedEventRenderer.doRender called with NULL event!!!";
    
    /**
     * Renders GlobalizedEvent with null event and null locale. Any other object uses its toString,
     * and null yields NULL_EVENT.
     */
    public String doRender(Object inObj) {
        String returnStr = null;
        if (inObj instanceof GlobalizedEvent) {
         /* Since the renderer is not a full formatter, there is no locale
          * setting, there is no layout and there is only one event.
          */
            returnStr = AlignedG8dFormatter.format((GlobalizedEvent)inObj, 
             null, null, nameFormatter);
        } else {
            // A null object yields NULL_EVENT rather than a NullPointerException.
            returnStr = (inObj == null) ? NULL_EVENT : inObj.toString();
        }
        return returnStr;
    } // end of doRender

   /**
    * This is called by log4j so we have a way to detect when the end user
    * updates the log4j.xml file and changes the max display size after we're
    * already running.  Values below 20 fall back to 50.
    * 
    * @param  inLength the maximum logger name display length.
    */
    public final void setMaxLoggerNameLength(int inLength) {
        // Example: 15 becomes 50, while 20 and 80 are kept. The formatter is rebuilt so the next
        // render uses the new length.
        maxNameLength = (inLength >= AlignedLoggerNameFormatter.LEAST_MAX_NAME_LEN) ? inLength : AlignedLoggerNameFormatter.DEFAULT_MAX_LEN;
        nameFormatter = initNameFormatter();
    } // end of setMaxLoggerNameLength

    /**
     * Rebuilds the formatter from the current values of both fields.
     */
    public final void setAllowClassNameTruncation(boolean inFlag) {
        canTruncateClassName = inFlag;
        nameFormatter = initNameFormatter();
    } // end of setAllowClassNameTruncation

    private LoggerNameFormatCallback initNameFormatter() {
        return new AlignedLoggerNameFormatter(maxNameLength, 
         canTruncateClassName);
    }

    /**
     * There is no constructor, so these hold Java defaults (0, false, null) until log4j calls one
     * of the setters.
     */
    private int maxNameLength;
    private boolean canTruncateClassName;
    private LoggerNameFormatCallback nameFormatter;
} /* end of class com.talrero.sc.logging.log4j.AlignedG8dEventRenderer
  */
