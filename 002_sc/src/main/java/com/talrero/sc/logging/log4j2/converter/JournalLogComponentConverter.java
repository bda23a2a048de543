package com.talrero.sc.logging.log4j2.converter;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.message.Message;

/**
 * Formats the component logged in the JournalLogMessage, if this is such a message.
 * Usage: 
 * <pre>
 * &lt;Property name="LogComponent" value="softwareagScgComp"&gt;&lt;/Property&gt;
 * </pre>
 */
@Plugin(name="JournalLogComponentConverter", category="Converter")
@ConverterKeys({"softwareagScgComp","scgComp"})
public class JournalLogComponentConverter extends LogEventPatternConverter {

  protected JournalLogComponentConverter(final String[] inArgs) {
    // This is the name given to the base converter. The constructor arguments are not used.
    super("loggerComponent", null);
  }

  /**
   * returns an instance of JournalLogComponentConverter
   * @param inArgs String[]
   * @return A published JournalLogComponentConverter
   */
  public static JournalLogComponentConverter newInstance(final String[] inArgs) {
    // Log4j looks up this static factory for the keys in @ConverterKeys. Any pattern options are
    // accepted and ignored.
    return new JournalLogComponentConverter(inArgs);
  }

  /**
   * Formats the component in a JournalLogMessage. This class checks to see if the message being logged is a 
   * JournalLogMessage. If it is, the component in the message is retrieved and logged. If it isn't we just log 'none'.
   *  @param inEvent LogEvent
   *  @param inBuff StringBuilder
   */
  @Override
  public void format(final LogEvent inEvent, final StringBuilder inBuff) {
    final Message msg = inEvent.getMessage();
    if ( msg instanceof JournalLogMessage ) {
      final JournalLogMessage jlMsg = (JournalLogMessage)msg;
      // StringBuilder writes a null component as the text "null".
      inBuff.append(jlMsg.getLoggerComponent());
    }else{
      // Non-journal events write the literal 'none', so the field is always present.
      inBuff.append("none");
    }
  }

}
