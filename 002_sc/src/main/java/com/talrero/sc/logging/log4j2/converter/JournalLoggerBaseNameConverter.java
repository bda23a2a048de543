package com.talrero.sc.logging.log4j2.converter;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.message.Message;

/**
 * Formats the Logger Name for a JournalLogMessage. This class checks to see if the message being logged is a JournalLogMessage.
 * If it is, the Logger name is retrieved and logged. If it isn't the LogEvent's logger name is logged.
 * Usage: 
 * <pre>
 * &lt;Property name="LogBaseLoggerName" value="softwareagScgBaseLoggerName"&gt;&lt;/Property&gt;
 * </pre>
 */
@Plugin(name="JournalLoggerBaseNameConverter", category="Converter")
@ConverterKeys({"softwareagScgBaseLoggerName", "scgBaseLogger"})
public class JournalLoggerBaseNameConverter extends LogEventPatternConverter {

  protected JournalLoggerBaseNameConverter(final String[] inArgs) {
    // JournalLoggerNameConverter uses the same name, "jlLoggerName". The constructor arguments are
    // not used.
    super("jlLoggerName", null);
  }

  /**
   * Gets an instance of JournalLoggerBaseNameConverter
   * @param inArgs
   * @return A published JournalLoggerBaseNameConverter
   */
  public static JournalLoggerBaseNameConverter newInstance(final String[] inArgs) {
    // Log4j finds this static factory through @ConverterKeys. Pattern options are passed in but
    // ignored.
    return new JournalLoggerBaseNameConverter(inArgs);
  }

  /**
   * Formats the Logger Name in a JournalLogMessage. This class checks to see if the message being logged is a 
   * JournalLogMessage. If it is, the Logger Name in the message is retrieved and logged. If it isn't we log the
   * LogEvent's logger name.
   * @param inEvent
   * @param inBuff
   */
  @Override
  public void format(final LogEvent inEvent, final StringBuilder inBuff) {
    final Message msg = inEvent.getMessage();
    if ( msg instanceof JournalLogMessage ) {
      final JournalLogMessage jlMsg = (JournalLogMessage)msg;
      // This uses the message's own base name, not the event's logger name.
      inBuff.append(jlMsg.getLoggerBaseName());
    }else{
      // Other events fall back to the event's logger name instead of 'none'.
      inBuff.append(inEvent.getLoggerName());
    }
  }
}
