package com.talrero.sc.logging.log4j2.converter;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.message.Message;

/**
 * Formats the sub component of a JournalLogMessage. This class checks to see if the message being logged is a JournalLogMessage.
 * If it is, the sub component in the message is retrieved and logged. If it isn't we just log 'none'.
 * Usage: 
 * <pre>
 * &lt;Property name="LogSubComponent" value="softwareagScgSubComp"&gt;&lt;/Property&gt;
 * </pre>
 */
@Plugin(name="JournalLogSubComponentConverter", category="Converter")
@ConverterKeys({"softwareagScgSubComp", "scgSubComp"})
public class JournalLogSubComponentConverter extends LogEventPatternConverter {

  protected JournalLogSubComponentConverter(final String[] inArgs) {
    // This is the name given to the base converter. The constructor arguments are not used.
    super("loggerSubComponent", null);
  }

  /**
   * Gets an instance of JournalLogSubComponentConverter
   * @param inArgs
   * @return A published JournalLogSubComponentConverter
   */
  public static JournalLogSubComponentConverter newInstance(final String[] inArgs) {
    // Log4j finds this static factory through @ConverterKeys. Any options given in the pattern are
    // passed in but ignored.
    return new JournalLogSubComponentConverter(inArgs);
  }

  /**
   * Formats the sub component in a JournalLogMessage. This class checks to see if the message being logged is a 
   * JournalLogMessage. If it is, the sub component of the message is retrieved and logged. If it isn't we just log 'none'.
   * @param inEvent
   * @param inBuff
   */
  @Override
  public void format(final LogEvent inEvent, final StringBuilder inBuff) {
    final Message msg = inEvent.getMessage();
    if ( msg instanceof JournalLogMessage ) {
      final JournalLogMessage jlMsg = (JournalLogMessage)msg;
      // StringBuilder writes a null sub component as the text "null".
      inBuff.append(jlMsg.getLoggerSubComponent());
    }else{
      // Other events write the literal 'none', so the sub component column is never empty.
      inBuff.append("none");
    }
  }
}
