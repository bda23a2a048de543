package com.talrero.sc.logging.log4j2.converter;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.message.Message;

/**
 * Formats the source ID in a JournalLogMessage. This class checks to see if the message being logged is a JournalLogMessage.
 * If it is, the source ID in the message is retrieved and logged.
 * Usage: 
 * <pre>
 * &lt;Property name="SourceID" value="softwareagScgSrcId"&gt;&lt;/Property&gt;
 * </pre>
 */
@Plugin(name="JournalLogSourceIdConverter", category="Converter")
@ConverterKeys({"softwareagScgSrcId", "scgSrcId"})
public class JournalLogSourceIdConverter extends LogEventPatternConverter {

  protected JournalLogSourceIdConverter(final String[] inArgs) {
    // This is the name given to the base converter. The constructor arguments are not used.
    super("loggerSourceId", null);
  }

  /**
   * Gets an instance of JournalLogSourceIdConverter
   * @param inArgs
   * @return A published JournalLogSourceIdConverter
   */
  public static JournalLogSourceIdConverter newInstance(final String[] inArgs) {
    // Log4j finds this static factory through @ConverterKeys. Pattern options are passed in but
    // ignored.
    return new JournalLogSourceIdConverter(inArgs);
  }

  /**
   * Formats the source ID in a JournalLogMessage. This class checks to see if the message being logged is a 
   * JournalLogMessage. If it is, the source ID in the message is retrieved and logged. If it isn't we just log 'none'.
   * @param inEvent
   * @param inBuff
   */
  @Override
  public void format(final LogEvent inEvent, final StringBuilder inBuff) {
    final Message msg = inEvent.getMessage();
    if ( msg instanceof JournalLogMessage ) {
      final JournalLogMessage jlMsg = (JournalLogMessage)msg;
      // StringBuilder writes a null source ID as the text "null".
      inBuff.append(jlMsg.getEventSourceId());
    }else{
      // Other events write the literal 'none', so every line keeps the same fields.
      inBuff.append("none");
    }
  }

}
