package com.talrero.sc.logging.log4j;

import com.talrero.sc.logging.log4j.viewer.LogParser;
import com.talrero.sc.logging.log4j.viewer.LoggedException;
import com.talrero.sc.logging.log4j.viewer.LoggedRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Formats a globalized log record for log files and console output.
 * This class is basically the same as class DefaultG8dFormatter except that it provides for
 * aligning the second parts of the output lines in the logs/console
 * by letting an optional callback pad the logger name out to a fixed length.
 * <p>
 * Header layout
 * <pre>
 * "&lt;timestamp&gt; (&lt;logger name&gt;) [&lt;component&gt;.&lt;subcomponent&gt;.&lt;message key&gt;] &lt;level&gt;: &lt;message&gt;"
 *  </pre>
 *
 *  The logger name is parenthesized after the formatted timestamp, followed by 3 components separated by 2 periods.
 */
public class AlignedG8dFormatter implements LogParser
{
    /**
     * String returned when a NULL event is passed to {@link #format(GlobalizedEvent)}
     */
    private static final String NULL_EVENT_STR = "globalized event formatter found a NULL input event!";

    /**
     * Logger name used if no Log4J event is given.
     */
    private static final String NULL_LOGGER_STR = "UnknownLogger";

    /**
     * Level string used if no Log4J event is given.
     */
    private static final String NULL_LEVEL_STR = "UnknownLevel";

// TODO: move these to some properties file so we can change locale, delimiters, etc.

    /**
     * Timestamp format string taken from the global logger factory context.
     */
    private static String FMT_STRING = LoggerFactoryContext.getGlobalInstance().getTimestampFormat();

    /**
     * Length of the format string.
     */
    private static int FMT_STRING_LEN = FMT_STRING.length();

    /**
     * Padded format date string passed to formatter - we augment the default thousandths to always use 3 places to the right of decimal point
     */
    private static SimpleDateFormat PADDED_FMT;
    
    /**
     * Runs once at class load, after FMT_STRING has been read from the global context; the pattern
     * chosen here is shared by every call that gives no locale and by parseMessage.
     */
    static
    {	
    	// Only this exact pattern is widened to three millisecond digits, so 5 ms is written as
    	// ".005" rather than ".5"; any other configured pattern is used as given.
    	if (FMT_STRING.equals("yyyy-MM-dd HH:mm:ss.S zzz"))
    	{
    		PADDED_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz");
    	}
    	else 
    	{
    		PADDED_FMT = new SimpleDateFormat(FMT_STRING);
    	}
    }

    /**
     * Trailing newline seq to separate each entry.
     */
    private static final String NL_STR = System.getProperty("line.separator");

    // log write format elements
    /**
     * String following formatted timestamp.
     */
    private static final String END_TIME = " (";

    /**
     * Length of {@link #END_TIME} string.
     */
    private static final int END_TIME_LEN = END_TIME.length();

    /**
     * String following extended logger name.
     */
    private static final String END_LOGGER_NAME = ") [";

    /**
     * Length of {@link #END_LOGGER_NAME} string.
     */
    private static final int END_LOGGER_NAME_LEN = END_LOGGER_NAME.length();

    /**
     * String following component ID.
     */
    private static final String END_COMP_ID = ".";

    /**
     * Length of {@link #END_COMP_ID} string.
     */
    private static final int END_COMP_ID_LEN = END_COMP_ID.length();

    /**
     * String following subcomponent ID.
     */
    private static final String END_SUBCOMP_ID = ".";

    /**
     * Length of {@link #END_SUBCOMP_ID} string.
     */
    private static final int END_SUBCOMP_ID_LEN = END_SUBCOMP_ID.length();

    /**
     * String following message key.
     */
    private static final String END_MSG_KEY = "] ";

    /**
     * Length of {@link #END_MSG_KEY} string.
     */
    private static final int END_MSG_KEY_LEN = END_MSG_KEY.length();

    /**
     * String following log level field.
     */
    private static final String END_LEVEL = ": ";

    /**
     * Length of {@link #END_LEVEL} string.
     */
    private static final int END_LEVEL_LEN = END_LEVEL.length();

    /**
     * String before optional properties.
     */
    private static final String BEGIN_OPT_PROPS = "  <";

    /**
     * String between optional property key and value.
     */
    private static final String OPT_PROPS_KEY_DELIM = "=";

    /**
     * String between optional property items.
     */
    private static final String OPT_PROPS_DELIM = ";";

    /**
     * Delimiter after optional property block.
     */
    private static final String END_OPT_PROPS = ">";

    /**
     * String passed to string builder for the package delimiter.
     */
    private static final String DOT_STR = ".";

    /**
     * Format a globalized log event into a single string ready to write to the log.
     * Note that the format string is specified in the LoggerFactoryContext at the global level.
     * @param inG8dEvent the (globalized) event to format into a string.
     * @return formatted log string.
     */
    public static String format(GlobalizedEvent inG8dEvent)
    {
        // With no Log4J event the header carries "UnknownLogger" and "UnknownLevel", and with no
        // locale it uses the shared padded format.
        return format(inG8dEvent,null,null);
    }

    /**
     * Format a globalized log event into a single string ready to write to the log.
     * Note that the format string is specified in the LoggerFactoryContext at the global level.
     * @param inG8dEvent the (globalized) event to format into a string.
     * @param inLocale optional locale override.
     * @return locale-specific formatted log string.
     */
    public static String format(GlobalizedEvent inG8dEvent, Locale inLocale)
    {
        return format(inG8dEvent,null,inLocale);
    }

    /**
     * Format a globalized log event possibly associated with a Log4J LoggingEvent into a single string ready to write to the log.
     * Note that the format string is specified in the LoggerFactoryContext at the global level.
     * @param inG8dEvent the globalized log event to use in formatting.
     * @param inLog4jEvent optional Log4J event containing other log info.
     * @return formatted log string.
     */
    public static String format(GlobalizedEvent inG8dEvent, LoggingEvent inLog4jEvent)
    {
        return format(inG8dEvent,inLog4jEvent,null);
    }

    /**
     * Format a globalized log event possibly associated with a Log4J LoggingEvent into a single string ready to write to the log.
     * Note that the format string is specified in the LoggerFactoryContext at the global level.
     * @param inG8dEvent the globalized log event to use in formatting.
     * @param inLog4jEvent optional Log4J event containing other log info.
     * @param inLocale optional locale override.
     * @return formatted log string.
     */
    public static String format(GlobalizedEvent inG8dEvent, LoggingEvent inLog4jEvent, Locale inLocale)
    {
        return format(inG8dEvent,inLog4jEvent,inLocale,null);
    }

    /**
     * Format a globalized log event possibly associated with a Log4J LoggingEvent into a single string ready to write to the log.
     * Note that the format string is specified in the LoggerFactoryContext at the global level.
     * @param inG8dEvent the globalized log event to use in formatting.
     * @param inLog4jEvent optional Log4J event containing other log info.
     * @param inLocale optional locale override.
     * @param inPaddingMs padding flag for the milliseconds value; currently not used.
     * @return formatted log string.
     */
    static String format(GlobalizedEvent inG8dEvent, LoggingEvent inLog4jEvent, Locale inLocale, boolean inPaddingMs)
    {
        // Delegates with no name callback, so the logger name is written at its natural width.
        return format(inG8dEvent,inLog4jEvent,inLocale,null);
    }

    /**
     * Format a globalized log event possibly associated with a Log4J LoggingEvent into a single string ready to write to the log.
     * Note that the format string is specified in the LoggerFactoryContext at the global level.
     * @param inG8dEvent the globalized log event to use in formatting.
     * @param inLog4jEvent optional Log4J event containing other log info.
     * @param inLocale optional locale override.
     * @param inNameFormatter formats logger name before adding package and subcomp IDs using a call-back object.
     * @return formatted log string.
     */
    static String format(GlobalizedEvent inG8dEvent, LoggingEvent inLog4jEvent, Locale inLocale, LoggerNameFormatCallback inNameFormatter)
    {
        // This path never writes an NDC.
        return format(inG8dEvent,inLog4jEvent,inLocale,false,inNameFormatter);
    }

    /**
     * Format a globalized log event possibly associated with a Log4J LoggingEvent into a single string ready to write to the log.
     * Note that the format string is specified in the LoggerFactoryContext at the global level.
     * @param inG8dEvent the globalized log event to use in formatting.
     * @param inLog4jEvent optional Log4J event containing other log info, required if {@code inIncludeNdc} is {@code true}.
     * @param inLocale optional locale override.
     * @param inIncludeNdc control including NDC in string after the log level.
     * @param inNameFormatter formats logger name before adding package and subcomp IDs using a call-back object.
     * @return formatted log string.
     */
    static String format(GlobalizedEvent inG8dEvent, LoggingEvent inLog4jEvent, Locale inLocale, boolean inIncludeNdc, LoggerNameFormatCallback inNameFormatter)
    {
        // These defaults stand whenever no Log4J event is supplied.
        String loggerName = NULL_LOGGER_STR;
        String levelStr = NULL_LEVEL_STR;
        if (inLog4jEvent != null)
        {
            loggerName = inLog4jEvent.getLoggerName();
            levelStr = inLog4jEvent.getLevel().toString();
        }
        // inLog4jEvent must be non-null when inIncludeNdc is true, since formatNdc reads it
        // directly.
        String ndcStr = inIncludeNdc ? formatNdc(inLog4jEvent) : null;
        return fmt(inG8dEvent,loggerName,levelStr,inLocale,ndcStr,inNameFormatter);
    }

    /**
     * Format the NDC, returning just a 1-space string if the NDC value is null.
     * @param inLog4jEvent event whose NDC is formatted, not null.
     * @return formatted NDC string.
     */
    static String formatNdc(LoggingEvent inLog4jEvent)
    {
        String returnStr = inLog4jEvent.getNDC();
        // Spaces on both sides keep the NDC apart from the level's ": " and from the message; a
        // null NDC still yields one space.
        return returnStr == null ? " " : " " + returnStr + " ";
    }

    /**
     * Parses the input String into a single globalized message record.
     * @param inMsg message formatted by a globalized event renderer. May be null.
     * @return single record representing the log message.
     */
    @Override
    public LoggedRecord parseMessage(String inMsg)
    {
        LoggedRecord returnRec = new LoggedRecord();
        if (inMsg != null)
        {
            int startNdx = 0;
            int endNdx = inMsg.indexOf(END_LOGGER_NAME,startNdx);
            // The search skips the first FMT_STRING_LEN characters, so a " (" inside the timestamp
            // itself is not taken as its end.
            endNdx = inMsg.indexOf(END_TIME, startNdx + FMT_STRING_LEN);
            if (endNdx >= 0)
            {
                String timeStr = inMsg.substring(startNdx,endNdx);
                // The current time is the fallback, so the record always has a time even if the
                // timestamp text does not parse.
                long timeMillis = System.currentTimeMillis();
                try
                {
                    // parse the formatted time string into millis
                    Date logDate = getDateFormat(null).parse(timeStr);
                    timeMillis = logDate.getTime();
                }
                catch (ParseException pe)
                {
                    // A parse failure is reported on stderr and the record keeps the fallback
                    // time; nothing is thrown.
                    System.err.println("unable to parse: " + timeStr);
                }
                returnRec.setTime(timeMillis);
                // Each field moves startNdx past its delimiter; when a delimiter is missing,
                // startNdx stays put and the next field is searched from the same place.
                startNdx = endNdx + END_TIME_LEN;
            }
            endNdx = inMsg.indexOf(END_LOGGER_NAME,startNdx);
            if (endNdx >= 0)
            {
                returnRec.setLoggerName(inMsg.substring(startNdx,endNdx));
                startNdx = endNdx + END_LOGGER_NAME_LEN;
            }
            // The first "." after "[" ends the component ID, and the next "." ends the
            // subcomponent ID.
            endNdx = inMsg.indexOf(END_COMP_ID,startNdx);
            if (endNdx >= 0)
            {
                returnRec.setComponentId(inMsg.substring(startNdx,endNdx));
                startNdx = endNdx + END_COMP_ID_LEN;
            }
            endNdx = inMsg.indexOf(END_SUBCOMP_ID,startNdx);
            if (endNdx >= 0)
            {
                returnRec.setSubcomponentId(inMsg.substring(startNdx,endNdx));
                startNdx = endNdx + END_SUBCOMP_ID_LEN;
            }
            // The message key runs up to the first "] " after the subcomponent.
            endNdx = inMsg.indexOf(END_MSG_KEY,startNdx);
            if (endNdx >= 0)
            {
                returnRec.setMessageKey(inMsg.substring(startNdx,endNdx));
                startNdx = endNdx + END_MSG_KEY_LEN;
            }
            endNdx = inMsg.indexOf(END_LEVEL,startNdx);
            if (endNdx >= 0)
            {
                returnRec.setLogLevel(inMsg.substring(startNdx,endNdx));
                startNdx = endNdx + END_LEVEL_LEN;
            }
           // copy to len, minus trailing newline if present - we expect one
            endNdx = inMsg.length();
            if (inMsg.endsWith(NL_STR))
            {
                // Only one character is dropped; with a two-character separator the remaining
                // carriage return is removed by trim() below.
                endNdx--;
            }
            // The rest of the line, including any NDC text, becomes the message.
            returnRec.setMessage(inMsg.substring(startNdx,endNdx).trim());
        }
        return returnRec;
    }

    // TODO: decide how to handle potential multiple traces
    /**
     * Parses the input String array into a single exception.
     * Currently returns an empty exception object.
     * @param inMsgs log message lines.
     * @return single object representing the exception.
     */
    @Override
    public LoggedException parseException(String[] inMsgs)
    {
        return new LoggedException();
    }

    /**
     * Formats a globalized event into a message.
     *
     * @param inG8dEvent globalized event to process.
     * @param inLoggerName log event's actual logger name.
     * @param inLevelStr string giving the string name of the Log4J log level if any.
     * @param inLocale locale against which to format the event.
     * @param inNdcString optional NDC string added to the header.
     * @param inNameFormatter optional formatting callback object.
     *
     * @return log-formatted string.
     */
    private static String fmt(GlobalizedEvent inG8dEvent, String inLoggerName, String inLevelStr, Locale inLocale, String inNdcString, LoggerNameFormatCallback inNameFormatter)
    {
        StringBuilder buff = new StringBuilder();
        if (inG8dEvent == null)
        {
            // A null event yields only this fixed text, with no trailing newline.
            buff.append(NULL_EVENT_STR);
        }
        else
        {
            // The header is kept as its own string because it is repeated in front of each
            // exception line.
            String msgHdr = buildMessageHeader(buff,inG8dEvent,inLoggerName,inLevelStr,inLocale,inNdcString,inNameFormatter);
            buff.append(msgHdr);
            buff.append(inG8dEvent.getMessage(inLocale));
            // add 'optional' properties...if any
            addOptProps(buff,inG8dEvent);
            // The newline ends the message line before any exception lines follow.
            buff.append(NL_STR);
            // write the exception chain, then the stack trace of the innermost cause
            Throwable ex = inG8dEvent.getException();
    		Throwable traceException = ex;
            if (ex != null)
            {
            	String prefix = "";
            	// The outer exception is written with an empty prefix; each cause then follows on
            	// its own "wraps: " line.
            	addExceptionClassAndMessage(buff,ex,msgHdr,prefix);
            	for (Throwable wrapped = ex.getCause(); wrapped != null; wrapped = wrapped.getCause())
            	{
            		addFirstTraceLine(buff,traceException,msgHdr);
            		prefix = "wraps: ";
            		addExceptionClassAndMessage(buff,wrapped,msgHdr,prefix);
            		// When the loop ends, traceException holds the innermost cause, and only its
            		// full stack trace is written below.
            		traceException = wrapped;
            	}
                StackTraceElement[] trace = traceException.getStackTrace();
                for (StackTraceElement nextEl : trace)
                {
                    // Full trace lines carry no header, unlike the exception lines above them.
                    buff.append("  at ");
                    buff.append(nextEl.toString());
                    buff.append(NL_STR);
                }
            }
        }
        return buff.toString();
    }

    /**
     * Build message header.
     *
     * @param inBuff unused target buffer
     * @param inG8dEvent globalized event whence to get date
     * @param inLoggerName Log4J logger name
     * @param inLevelStr String value of Log4J log level
     * @param inLocale optional locale override
     * @param inNdcStr optional NDC string
     * @param inNameFormatter optional formatting callback object
     * @return header string
     */
    private static String buildMessageHeader(StringBuilder inBuff, GlobalizedEvent inG8dEvent, String inLoggerName, String inLevelStr, Locale inLocale, String inNdcStr, LoggerNameFormatCallback inNameFormatter)
    {
        // When a locale is given, the built-in padded pattern is always used and the configured
        // FMT_STRING is ignored.
        SimpleDateFormat fmt = getDateFormat(inLocale);
        StringBuilder buff = new StringBuilder();
        String subCompID = inG8dEvent.getSubcomponentId();
       	String viewableMsgKey =  getViewableKey(subCompID, inG8dEvent.getMessageKey());       	
        buff.append(fmt.format(inG8dEvent.getCreateTime()));
        buff.append(END_TIME);
        String loggerName = getBaseLoggerName(inG8dEvent,inLoggerName);
        if (inNameFormatter != null)
        {
            loggerName = inNameFormatter.formatLoggerName(loggerName);
        }
        buff.append(loggerName).append(END_LOGGER_NAME);
        // StringBuilder writes a null component or subcomponent ID as the text "null".
        buff.append(inG8dEvent.getComponentId()).append(END_COMP_ID);
        buff.append(subCompID).append(END_SUBCOMP_ID);
        buff.append(viewableMsgKey).append(END_MSG_KEY);
        buff.append(inLevelStr).append(END_LEVEL);
        if (inNdcStr != null)
        {
            buff.append(inNdcStr);
        }
        return buff.toString();
    }

    /**
     * Return the SimpleDateFormat for the specified locale.
     *
     * @param inLocale optional locale override with null indicating the default padded format.
     *
     * @return date format object for the specified locale
     */
    private static SimpleDateFormat getDateFormat(Locale inLocale)
    {
        // A new formatter is built for every call that passes a locale; a null locale gets a
        // copy of the shared static instance.
        return inLocale == null ? (SimpleDateFormat) PADDED_FMT.clone() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz",inLocale);
    }

    /**
     * Returns a key for viewing: if the key's prefix matches the subcomponent ID
     * (possibly after zero-padding), only the part after the first dot is shown;
     * else the key remains the same.
     * @param subCompID - module name.
     * @param msgKey - Message key to be viewed
     * @return key to display
     */
    private static String getViewableKey( String subCompID, String msgKey)
    {
       	String viewableKey = msgKey;
    	// "\\x2e" is the regex for a literal dot; msgKey must not be null.
    	String[] keySplit = msgKey.split("\\x2e");
    	if(keySplit.length > 1)
    	{
  			// For example, subcomponent "ABC" and key "ABC.MSG" give "MSG". Only the second
  			// segment is kept, so "ABC.X.Y" gives "X".
  			if(keySplit[0].equals(subCompID))
    		{
    			viewableKey = keySplit[1];
    		}
    		else if (subCompID != null)
    		{
    			StringBuffer keybuff = new StringBuffer();
    			// Left-pads the key prefix with zeros up to the subcomponent length, so
    			// subcomponent "0042" and key "42.0001" give "0001".
    			for(int i=keySplit[0].length() ; i< subCompID.length(); ++i)
    			{
    				keybuff.append("0");
    			}
    			keybuff.append(keySplit[0]);
    			if(keybuff.toString().equals(subCompID)) 
    					viewableKey = keySplit[1];
    		}     		
    	}
    	
       	return viewableKey;
    }
    
    
    /**
     * Compute the base logger name from the GlobalizedEvent IDs. This is the
     * logger name up to the component and subcomponent IDs. If no component/subcomponent IDs
     * are found in the globalized event, or they are not found in the logger name,
     * the logger name is returned unchanged.
     * The returned logger name is an empty string if the logger name consists
     * only of "[component].[subcomponent]".
     *
     * @param inG8dEvent globalized event whence extract IDs.
     * @param inLoggerName log4j logger name from which we remove component/subcomp IDs if present.
     *
     * @return logger name less trailing IDs if any there.
     */
    private static String getBaseLoggerName(GlobalizedEvent inG8dEvent, String inLoggerName)
    {
    	// Builds "component.subcomponent" from the event, skipping either part when it is null or
    	// empty.
    	String componentId = inG8dEvent.getComponentId();    	
        StringBuilder buff = new StringBuilder();
        if ((componentId != null) && (componentId.length() > 0))
        {
            if (buff.length() > 0)
            {
                buff.append(DOT_STR);
            }
            buff.append(componentId);
        }
        if ((inG8dEvent.getSubcomponentId() != null) && (inG8dEvent.getSubcomponentId().length() > 0))
        {
            if (buff.length() > 0)
            {
                buff.append(DOT_STR);
            }
            buff.append(inG8dEvent.getSubcomponentId());
        }
        if (buff.length() > 0)
        {
            // inLoggerName must be non-null here. For example, "com.x.COMP.SUB" with IDs COMP and
            // SUB finds index 6 and returns "com.x".
            int indx = inLoggerName.indexOf(buff.toString());
            if (indx < 0)
            {
                // not found: just return passed-in logger name
                return inLoggerName;
            }
            else if (indx == 0)
            {
                // simple: equals component+subcomp
                if (inLoggerName.length() == buff.length())
                {
                    // A logger name of exactly "COMP.SUB" yields an empty base name.
                    return "";
                }
                // A name that starts with the IDs but runs longer yields just the IDs; for
                // example, "COMP.SUB.x" gives "COMP.SUB".
                return buff.toString();
            }
            else
            {
                // strip component and subcomp IDs along with the preceding dot
                return inLoggerName.substring(0,indx-1);
            }
        }
        return inLoggerName;
    }   

    /**
     * add exception & message class to log
     *
     * @param inBuff where to append new line(s)
     * @param inExcept actual Java Throwable object
     * @param inHdr common pre-message header
     * @param inPrefix string to prepend before exception class. It may be "wraps: " in the case
     * of wrapped exception, typically empty string.
     */
    private static void addExceptionClassAndMessage(StringBuilder inBuff, Throwable inExcept, String inHdr, String inPrefix)
    {
    	inBuff.append(inHdr);
        inBuff.append(inPrefix);
    	inBuff.append(inExcept.getClass().getName());
        inBuff.append(": ");
        // StringBuilder writes a null localized message as "null".
        inBuff.append(inExcept.getLocalizedMessage());
        inBuff.append(NL_STR);
    }

    /**
     * add first trace line to log
     *
     * @param inBuff where to append new line(s)
     * @param inExcept actual Java Throwable object
     * @param inHdr common pre-message header
     */
    private static void addFirstTraceLine(StringBuilder inBuff, Throwable inExcept, String inHdr)
    {
    	StackTraceElement[] trace = inExcept.getStackTrace();
    	// Only the top frame is written, and nothing is written for an empty trace.
    	if (trace != null && trace.length > 0)
    	{
    		inBuff.append(inHdr);
    		inBuff.append("  at ");
            inBuff.append(trace[0].toString());
            inBuff.append(NL_STR);
    	}
    }    

    /**
     * Add optional properties.
     *
     * @param inBuff append props string here 
     * @param inG8dEvent extract optional properties here
     */
    private static void addOptProps(StringBuilder inBuff, GlobalizedEvent inG8dEvent)
    {
        // The keys array sets the output order, and each value is looked up in the map, so the map
        // must be non-null when keys exist. For example, keys a and b give "  <a=1;b=2>".
        String[] optKeys = inG8dEvent.getOptionalPropertyKeys();
        Map<String, String> optProps = inG8dEvent.getOptionalProperties();
        if ((optKeys != null) && (optKeys.length > 0))
        {
            inBuff.append(BEGIN_OPT_PROPS);
            boolean notFirst = false;
            for (String nextKey : optKeys)
            {
                if (notFirst)
                {
                    inBuff.append(OPT_PROPS_DELIM);
                }
                notFirst = true;
                inBuff.append(nextKey);
                inBuff.append(OPT_PROPS_KEY_DELIM);
                inBuff.append(optProps.get(nextKey));
            }
            inBuff.append(END_OPT_PROPS);
        }
    }
}
