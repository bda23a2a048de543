package com.talrero.sc.logging.log4j2.converter;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.message.Message;

/**
 * Formats the source type in a JournalLogMessage. This class checks to see if the message being logged is a JournalLogMessage.
 * If it is, the source type in the message is retrieved and logged. 
 * Usage: 
 * <pre>
 * &lt;Property name="SourceType" value="softwareagScgSrcType"&gt;&lt;/Property&gt;
 * </pre>
 */
@Plugin(name="JournalLogSourceTypeConverter", category="Converter")
@ConverterKeys({"softwareagScgSrcType", "scgSrcType"})
public class JournalLogSourceTypeConverter extends LogEventPatternConverter {

  protected JournalLogSourceTypeConverter(final String[] inArgs) {
    // This is the name given to the base converter. The constructor arguments are not used.
    super("loggerSourceType", null);
  }

  /**
   * Gets an instance of JournalLogSourceTypeConverter
   * @param inArgs
   * @return A published JournalLogSourceTypeConverter
   */
  public static JournalLogSourceTypeConverter newInstance(final String[] inArgs) {
    // Log4j finds this static factory through @ConverterKeys. Pattern options are passed in but
    // ignored.
    return new JournalLogSourceTypeConverter(inArgs);
  }

  /**
   * Formats the source Type in a JournalLogMessage. This class checks to see if the message being logged is a 
   * JournalLogMessage. If it is, the source Type in the message is retrieved and logged. If it isn't we just log 'none'.
   * @param inEvent
   * @param inBuff
   */
  @Override
  public void format(final LogEvent inEvent, final StringBuilder inBuff) {
    final Message msg = inEvent.getMessage();
    if ( msg instanceof JournalLogMessage ) {
      final JournalLogMessage jlMsg = (JournalLogMessage)msg;
      // StringBuilder writes a null source type as the text "null".
      inBuff.append(jlMsg.getEventSourceType());
    }else{
      // Other events write the literal 'none', so every line keeps the same fields.
      inBuff.append("none");
    }
  }

}
