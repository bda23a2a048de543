package com.talrero.sc.logging.log4j2.converter;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Formats the Logger Name for a JournalLogMessage. This class checks to see if the message being logged is a JournalLogMessage.
 * If it is, the LogEvent's logger name is formatted to the given precision and logged. If it isn't the LogEvent's logger name is logged.
 * Usage: 
 * <pre>
 * &lt;Property name="LogBaseLoggerName" value="softwareagScgLoggerName&#123;50&#125;"&gt;&lt;/Property&gt;
 * </pre>
 */
@Plugin(name="JournalLoggerNameConverter", category="Converter")
@ConverterKeys({"softwareagScgLoggerName", "scgLogger"})
public class JournalLoggerNameConverter extends LogEventPatternConverter {
  // Target width for the logger name, taken from the first pattern option. It is -1 when the
  // option is missing or not a number.
  int maxNameLen;

  protected JournalLoggerNameConverter(final String[] inArgs) {
    super("jlLoggerName", null);
    
    this.maxNameLen = extractMaxNameLen(inArgs);
  }

  /**
   * created this logger name converter with the given arguments
   * @param inArgs
   * @return A published JournalLoggerNameConverter
   */
  public static JournalLoggerNameConverter newInstance(final String[] inArgs) {
    // Log4j calls this static factory with the options in braces after the key. Only the first one
    // is used.
    return new JournalLoggerNameConverter(inArgs);
  }

  /**
   * Formats the Logger Name of a JournalLogMessage. This class checks to see if the message being logged is a 
   * JournalLogMessage. If it is, the LogEvent's logger name is formatted to the precision, if one was given, and logged.
   * If it isn't we log the LogEvent's logger name as is.
   * @param inEvent The event to be formatted
   * @param inBuff The destination buffer
   */
  @Override
  public void format(final LogEvent inEvent, final StringBuilder inBuff) {
    final Message msg = inEvent.getMessage();
    if ( msg instanceof JournalLogMessage ) {
      if ( this.maxNameLen > 0 ) {
        // A new formatter is built for each event. Cutting the last node is always allowed here,
        // so long class names are shortened to fit.
        final LoggerNameFormatter fmtr = new LoggerNameFormatter(this.maxNameLen, true);
        inBuff.append( fmtr.formatLoggerName( inEvent.getLoggerName() ) );
      }else{
        // A zero, negative or missing precision writes the name unchanged.
        inBuff.append(inEvent.getLoggerName());
      }
    }else{
      // Only journal messages get a fixed-width name. Other events keep the raw logger name.
      inBuff.append(inEvent.getLoggerName());
    }
  }

  /**
   * Gets the precision appended while defining the converter in the properties file
   * @param inArgs The string serializing the precision length
   * @return The precision value, -1 if can't be parsed
   */
  private int extractMaxNameLen(final String[] inArgs) {
    int rc = -1;
    
    if ( inArgs.length > 0 ) {
      final String lenStr = inArgs[0];
      try {
        rc = Integer.parseInt(lenStr);
      } catch (NumberFormatException nfe) {
        // The width stays -1, so names are written unformatted.
        StatusLogger.getLogger().error( "JournalLoggerNameConverter found an invalid precision value, expected a number > 0, found: {}; caught: {}", lenStr, nfe);
      }
    }

    return rc;
  }

}
