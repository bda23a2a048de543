/*
 * Turns a GlobalizedEvent into one text record and parses such a record's header back into a
 * LoggedRecord; the logger name and level come from an optional Log4j LoggingEvent. The public
 * format overloads all lead to the four-argument format, which picks fallback names and calls fmt.
 * fmt asks buildMessageHeader for the "(logger) [comp.sub.key] time LEVEL: " header, then appends
 * the message, the optional properties and any exception chain. The writer and parseMessage share
 * the delimiter constants set in the static block, so the output format and the parser must change
 * together. The shared date formatters are cloned before each use.
 */
package com.talrero.sc.logging.log4j;

import com.talrero.sc.logging.log4j.viewer.LogParser;
import com.talrero.sc.logging.log4j.viewer.LoggedException;
import com.talrero.sc.logging.log4j.viewer.LoggedRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This class contains the default formatting of
 * {@link GlobalizedEvent GlobalizedEvent's}, optionally together with
 * the logger name and level of a
 * {@link LoggingEvent Log4j LoggingEvent}.
 * The message header is in a particular format so that
 * {@link #parseMessage(String)} can parse the header back into its fields.
 * The format is as follows:
 * {@literal
 *   (LoggerName) [COMPONENTID.SUBCOMPONENTID.MESSAGEKEY] TIMESTAMP LOGLEVEL: MESSAGE
 * }
 * When message parts are missing, they will be empty.  Empty
 * entities will simply be separated by the standard delimeters.
 * Optional properties follow the message, an exception is written
 * after the message line together with the stack of the innermost cause.
 */
public class DefaultG8dFormatter implements LogParser {

  /**
   * Written in place of the whole record when fmt receives a null event; no header or line
   * separator follows it.
   */
  private static final String NULL_EVENT_STR
    = "globalized event formatter found a NULL input event!";
  /**
   * Fallback header values that format uses when no Log4j event is given.
   */
  private static final String NULL_LOGGER_STR = "UnknownLogger";
  private static final String NULL_LEVEL_STR = "UnknownLevel";

  /**
   * Each END_ constant closes one header field, and its _LEN partner is how far parseMessage steps
   * past that delimiter after finding it.
   */
  private static final String NL_STR;
  private static final String END_SRC_ID;
  private static final int END_SRC_ID_LEN;
  private static final String END_LOGGER_NAME;
  private static final int END_LOGGER_NAME_LEN;
  private static final String END_COMP_ID;
  private static final int END_COMP_ID_LEN;
  private static final String END_SUBCOMP_ID;
  private static final int END_SUBCOMP_ID_LEN;
  private static final String END_MSG_KEY;
  private static final int END_MSG_KEY_LEN;
  private static final String END_TIME;
  private static final int END_TIME_LEN;
  private static final String END_LEVEL;
  private static final int END_LEVEL_LEN;

  /**
   * Optional properties are written as "  <k1=v1;k2=v2>" right after the message text, on the same
   * line.
   */
  private static final String BEGIN_OPT_PROPS;
  private static final String OPT_PROPS_KEY_DELIM;
  private static final String OPT_PROPS_DELIM;
  private static final String END_OPT_PROPS;

  private static final String DOT_STR;

  /**
   * Not final because the static block may replace an unusable configured pattern with the
   * default. FMT_STRING_LEN also sets where parseMessage starts looking for the space after the
   * timestamp.
   */
  private static String FMT_STRING;
  private static int FMT_STRING_LEN;
  /**
   * Shared instances that callers clone before formatting or parsing, since a SimpleDateFormat
   * holds mutable state and is not thread-safe.
   */
  private static SimpleDateFormat ORIGINAL_FMT;
  private static SimpleDateFormat PADDED_FMT;

  static {
    NL_STR = System.getProperty("line.separator");
    END_SRC_ID = "(";
    END_SRC_ID_LEN = END_SRC_ID.length();
    END_LOGGER_NAME = ") [";
    END_LOGGER_NAME_LEN = END_LOGGER_NAME.length();
    END_COMP_ID = '.' + "";
    END_COMP_ID_LEN = END_COMP_ID.length();
    END_SUBCOMP_ID = '.' + "";
    END_SUBCOMP_ID_LEN = END_SUBCOMP_ID.length();
    END_MSG_KEY = "] ";
    END_MSG_KEY_LEN = END_MSG_KEY.length();
    END_TIME = " ";
    END_TIME_LEN = END_TIME.length();
    END_LEVEL = ": ";
    END_LEVEL_LEN = END_LEVEL.length();

    BEGIN_OPT_PROPS = "  <";
    OPT_PROPS_KEY_DELIM = "=";
    OPT_PROPS_DELIM = ";";
    END_OPT_PROPS = ">";

    DOT_STR = ".";

    // The configured pattern is tried first. If taking its length or building a formatter throws,
    // as a null or invalid pattern does, the error goes to LogLog and the default pattern is used
    // instead.
    FMT_STRING = LoggerFactoryContext.getGlobalInstance().getTimestampFormat();
    try {
      FMT_STRING_LEN = FMT_STRING.length();
      ORIGINAL_FMT = new SimpleDateFormat(FMT_STRING);
    } catch (Exception e) {
      LogLog.error(e.getLocalizedMessage());
      FMT_STRING = "yyyy-MM-dd HH:mm:ss.S zzz";
      FMT_STRING_LEN = FMT_STRING.length();
      ORIGINAL_FMT = new SimpleDateFormat(FMT_STRING);
    }
    // Only the default pattern gets a padded variant: SSS prints milliseconds as three digits, so
    // 5 ms appears as 005 rather than 5. For any other pattern a padding request gets the
    // configured pattern unchanged.
    if (FMT_STRING.equals("yyyy-MM-dd HH:mm:ss.S zzz")) {
      PADDED_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz");
    } else {
      PADDED_FMT = new SimpleDateFormat(FMT_STRING);
    }
  }

  /**
   * Uses the fallback logger and level names and the shared unpadded formatter.
   */
  public static String format(GlobalizedEvent inG8dEvent) {
    return format(inG8dEvent, null, null);
  }

  public static String format(GlobalizedEvent inG8dEvent, Locale inLocale) {
    return format(inG8dEvent, null, inLocale);
  }

  public static String format(GlobalizedEvent inG8dEvent,
                              LoggingEvent inLog4jEvent)
  {
    return format(inG8dEvent, inLog4jEvent, null);
  }

  public static String format(GlobalizedEvent inG8dEvent,
                              LoggingEvent inLog4jEvent,
                              Locale inLocale)
  {
    return format(inG8dEvent, inLog4jEvent, inLocale, false);
  }

  /**
   * Package-private entry and the only way to ask for padded milliseconds, since the public
   * overloads pass false. A null Log4j event leaves UnknownLogger and UnknownLevel in the header.
   */
  static String format(GlobalizedEvent inG8dEvent,
                       LoggingEvent inLog4jEvent,
                       Locale inLocale,
                       boolean inPaddingMs)
  {
    String loggerName = NULL_LOGGER_STR;
    String levelStr = NULL_LEVEL_STR;

    if (inLog4jEvent != null) {
      loggerName = inLog4jEvent.getLoggerName();
      levelStr = inLog4jEvent.getLevel().toString();
    }

    return fmt(inG8dEvent, loggerName, levelStr, inLocale, inPaddingMs);
  }

  /**
   * Walks the header from left to right. Each delimiter is searched from the end of the previous
   * field, a field is set only when its delimiter is found, and everything after the level's ": "
   * becomes the trimmed message. A null input gives a LoggedRecord with no fields set.
   */
  @Override
  public LoggedRecord parseMessage(String inMsg) {
    // As LogParser says: a line without the "(logger) [" header, such as a stack trace line, is
    // not a record.
    if ((inMsg != null) && (!inMsg.startsWith(END_SRC_ID) || (inMsg.indexOf(END_LOGGER_NAME) < 0))) {
      return null;
    }
    LoggedRecord returnRec = new LoggedRecord();

    if (inMsg != null) {
      int startNdx = END_SRC_ID_LEN;
      int endNdx = inMsg.indexOf(END_LOGGER_NAME, startNdx);
      if (endNdx >= 0) {
        returnRec.setLoggerName(inMsg.substring(startNdx, endNdx));
        startNdx = endNdx + END_LOGGER_NAME_LEN;
      }
      // The component and subcomponent ids both end at a dot, so the component field ends at the
      // first dot after "[" and the subcomponent at the next one.
      endNdx = inMsg.indexOf(END_COMP_ID, startNdx);
      if (endNdx >= 0) {
        returnRec.setComponentId(inMsg.substring(startNdx, endNdx));
        startNdx = endNdx + END_COMP_ID_LEN;
      }
      endNdx = inMsg.indexOf(END_SUBCOMP_ID, startNdx);
      if (endNdx >= 0) {
        returnRec.setSubcomponentId(inMsg.substring(startNdx, endNdx));
        startNdx = endNdx + END_SUBCOMP_ID_LEN;
      }
      endNdx = inMsg.indexOf(END_MSG_KEY, startNdx);
      if (endNdx >= 0) {
        returnRec.setMessageKey(inMsg.substring(startNdx, endNdx));
        startNdx = endNdx + END_MSG_KEY_LEN;
      }
      // The search starts FMT_STRING_LEN characters into the timestamp so that the spaces inside
      // it are skipped. With the 25-character default pattern, the spaces before the hour and
      // before the zone lie within that span, so the first space found is the one that precedes
      // the level.
      endNdx = inMsg.indexOf(END_TIME, startNdx + FMT_STRING_LEN);
      if (endNdx >= 0) {
        String timeStr = inMsg.substring(startNdx, endNdx);
        // If the timestamp text does not parse, the record keeps the current time and a note goes
        // to standard error, so one bad line does not stop parsing.
        long timeMillis = System.currentTimeMillis();
        try {
          Date logDate = ((SimpleDateFormat) ORIGINAL_FMT.clone()).parse(timeStr);
          timeMillis = logDate.getTime();
        } catch (ParseException pe) {
          System.err.println("unable to parse: " + timeStr);
        }
        returnRec.setTime(timeMillis);
        startNdx = endNdx + END_TIME_LEN;
      }
      endNdx = inMsg.indexOf(END_LEVEL, startNdx);
      if (endNdx >= 0) {
        returnRec.setLogLevel(inMsg.substring(startNdx, endNdx));
        startNdx = endNdx + END_LEVEL_LEN;
      }
      // One trailing character is dropped when the line ends with the separator, and trim then
      // removes any whitespace left at either end.
      endNdx = inMsg.length();
      if (inMsg.endsWith(NL_STR)) {
        endNdx--;
      }
      returnRec.setMessage(inMsg.substring(startNdx, endNdx).trim());
    }
    return returnRec;
  }

  @Override
  public LoggedException parseException(String[] inMsgs) {
    LoggedException returnExcept = new LoggedException();

    return returnExcept;
  }

  /**
   * Builds the full record: the header, message and optional properties on one line, then, if
   * there is an exception, a header-prefixed line for each throwable in the cause chain, followed
   * by the stack of the innermost cause. For A caused by B the lines are: hdr A: msg, hdr at A's
   * top frame, hdr wraps: B: msg, then each of B's frames indented by as many spaces as the header
   * is wide.
   */
  private static String fmt(GlobalizedEvent inG8dEvent,
                            String inLoggerName,
                            String inLevelStr,
                            Locale inLocale,
                            boolean inPaddingMs)
  {
    StringBuilder buff = new StringBuilder();

    if (inG8dEvent == null) {
      buff.append(NULL_EVENT_STR);
    } else {
      // The header string is kept so that every exception line can repeat it.
      String msgHdr = buildMessageHeader(buff, inG8dEvent, inLoggerName, inLevelStr, inLocale, inPaddingMs);
      buff.append(msgHdr);
      buff.append(inG8dEvent.getMessage(inLocale));
      DefaultG8dFormatter.addOptProps(buff, inG8dEvent);
      buff.append(NL_STR);

      Throwable ex = inG8dEvent.getException();
      Throwable traceException = ex;
      if (ex != null) {
        String prefix = "";
        addExceptionClassAndMessage(buff, ex, msgHdr, prefix);
        // Before each wrapped cause, only the top frame of the exception that wraps it is written.
        // When the loop ends, traceException is the innermost cause, and only its stack is printed
        // in full.
        Throwable wrapped = ex.getCause();
        while (wrapped != null) {
          addFirstTraceLine(buff, traceException, msgHdr);
          prefix = "wraps: ";
          addExceptionClassAndMessage(buff, wrapped, msgHdr, prefix);
          traceException = wrapped;
          wrapped = wrapped.getCause();
        }
        // print the full stack of the innermost exception, indented past the header
        StringBuilder padderStr = new StringBuilder();
        // The padding is as wide as the header, so the stack lines line up under the message text.
        for (int i = 0; i < msgHdr.length(); ++i) {
          padderStr.append(' ');
        }
        StackTraceElement[] trace = traceException.getStackTrace();
        for (StackTraceElement nextEl : trace) {
          buff.append(padderStr);
          buff.append("  at ");
          buff.append(nextEl.toString());
          buff.append(NL_STR);
        }
      }
    }
    return buff.toString();
  }

  /**
   * Assembles the header in the order parseMessage reads it. getBaseLoggerName shortens the logger
   * name and getViewableKey shortens the key, so parsing returns these shortened forms rather than
   * the raw values.
   */
  private static String buildMessageHeader(StringBuilder inBuff,
                                           GlobalizedEvent inG8dEvent,
                                           String inLoggerName,
                                           String inLevelStr,
                                           Locale inLocale,
                                           boolean inPaddingMs)
  {
    SimpleDateFormat fmt = getDateFormat(inLocale, inPaddingMs);
    StringBuilder buff = new StringBuilder();
    String subCompID = inG8dEvent.getSubcomponentId();
    String viewableMsgKey = getViewableKey(subCompID, inG8dEvent.getMessageKey());

    buff.append(END_SRC_ID); // "("
    String loggerName = getBaseLoggerName(inG8dEvent, inLoggerName);
    buff.append(loggerName);
    buff.append(END_LOGGER_NAME); // ") ["
    buff.append(inG8dEvent.getComponentId());
    buff.append(DOT_STR);
    buff.append(subCompID);
    buff.append(DOT_STR);
    buff.append(viewableMsgKey);
    buff.append(END_MSG_KEY);
    buff.append(fmt.format(inG8dEvent.getCreateTime()));
    buff.append(END_TIME);
    buff.append(inLevelStr);
    buff.append(END_LEVEL);
    return buff.toString();
  }

  /**
   * With a locale, a new formatter is built from the configured pattern on every call and padding
   * is ignored. Without a locale, a copy of one of the shared formatters is returned.
   */
  private static SimpleDateFormat getDateFormat(Locale inLocale, boolean inPaddingMs) {
    SimpleDateFormat returnFormat = null;

    if (inLocale == null) {
      returnFormat = (SimpleDateFormat) (inPaddingMs ? PADDED_FMT : ORIGINAL_FMT).clone();
    } else {
        returnFormat = new SimpleDateFormat(FMT_STRING, inLocale);
    }
    return returnFormat;
  }

  /**
   * Drops a message key's prefix when it repeats the subcomponent id, allowing for missing leading
   * zeros. For subcomponent 007 and key 7.ERR_X, the split gives 7 and ERR_X; the loop pads 7 with
   * two zeros to 007, which matches, so ERR_X is shown. Only the segment after the first dot is
   * kept, so 007.A.B becomes A, and a prefix that does not match leaves the key whole.
   */
  private static String getViewableKey(String subCompID, String msgKey) {
    String viewableKey = msgKey;
    String[] keySplit = msgKey.split("\\x2e");
    if (keySplit.length > 1) {
      //The message key itself contains a dot; drop its prefix when it repeats the subcomponent id
      if (keySplit[0].equals(subCompID)) {
        viewableKey = keySplit[1];
      } else if (subCompID != null) {
        //The prefix may lack the leading 0's of the subcomponent id
        StringBuffer keybuff = new StringBuffer();
        for (int i=keySplit[0].length(); i < subCompID.length(); i++) {
          keybuff.append("0");
        }
        keybuff.append(keySplit[0]);
        if (keybuff.toString().equals(subCompID)) {
          viewableKey = keySplit[1];
        }
      }
    }
    return viewableKey;
  }

  /**
   * Shortens the logger name using the dotted form of the component and subcomponent ids, each
   * included only when non-empty. With ids AB and 01, logger x.y.AB.01 gives x.y, the text before
   * the dot that precedes the match. AB.01 on its own gives an empty name and AB.01.z gives AB.01.
   * A name that does not contain AB.01 comes back unchanged, as does any name when both ids are
   * empty.
   */
  private static String getBaseLoggerName(GlobalizedEvent inG8dEvent, String inLoggerName) {
    String componentId = inG8dEvent.getComponentId();
    StringBuilder buff = new StringBuilder();

    if (componentId != null && (componentId.length() > 0)) {
      if (buff.length() > 0) {
        buff.append(DOT_STR);
      }
      buff.append(componentId);
    }
    if (inG8dEvent.getSubcomponentId() != null && inG8dEvent.getSubcomponentId().length() > 0) {
      if (buff.length() > 0) {
        buff.append(DOT_STR);
      }
      buff.append(inG8dEvent.getSubcomponentId());
    }
    if (buff.length() > 0) {
      int indx = inLoggerName.indexOf(buff.toString());
      if (indx >= 0) {
        if (indx == 0) {
          if (inLoggerName.length() == buff.length()) {
            return "";
          } else {
            return buff.toString();
          }
        } else {
          return inLoggerName.substring(0, indx - 1);
        }
      } else {
        return inLoggerName;
      }
    }
    return inLoggerName;
  }

  /**
   * Writes one line: the header, the prefix (empty for the outermost exception, "wraps: " for
   * causes), then the class name and localized message.
   */
  private static void addExceptionClassAndMessage(StringBuilder inBuff,
                                                  Throwable inExcept,
                                                  String inHdr,
                                                  String inPrefix)
  {
    inBuff.append(inHdr);
    inBuff.append(inPrefix);
    inBuff.append(inExcept.getClass().getName());
    inBuff.append(": ");
    inBuff.append(inExcept.getLocalizedMessage());
    inBuff.append(NL_STR);
  }

  //Ensures that we don't repeat the wrapped exception's top-stack
  private static void addFirstTraceLine(StringBuilder inBuff,
                                        Throwable inExcept,
                                        String inHdr)
  {
    // An exception with no recorded frames adds no line here.
    StackTraceElement[] trace = inExcept.getStackTrace();
    if (trace != null && trace.length > 0) {
      inBuff.append(inHdr);
      inBuff.append("  at ");
      inBuff.append(trace[0].toString());
      inBuff.append(NL_STR);
    }
  }

  /**
   * The keys come from the event's HashMap, so their order in the output is not defined, and a key
   * mapped to null prints as key=null. An empty map writes nothing, not even the angle brackets.
   */
  private static void addOptProps(StringBuilder inBuff, GlobalizedEvent inG8dEvent) {
    String[] optKeys = inG8dEvent.getOptionalPropertyKeys();
    Map<String,String> optProps = inG8dEvent.getOptionalProperties();

    if ((optKeys != null) && (optKeys.length > 0)) {
      inBuff.append(BEGIN_OPT_PROPS);
      boolean notFirst = false;
      for (String nextKey : optKeys) {
        if (notFirst) {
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
