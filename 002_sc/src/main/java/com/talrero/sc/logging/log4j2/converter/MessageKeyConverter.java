package com.talrero.sc.logging.log4j2.converter;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.message.Message;

/**
 * Converter used to log the message key from a Journal log. Usage:
 * 
 * <pre>
 *   %scgMsgKey  -OR-
 *   %softwareagScgMsgKey
 * </pre>
 */
@Plugin(name="MessageKeyConverter", category="Converter")
@ConverterKeys({"softwareagScgMsgKey", "scgMsgKey"})
public class MessageKeyConverter extends LogEventPatternConverter {

  protected MessageKeyConverter(final String[] inArgs) {
    // This is the name given to the base converter. The constructor arguments are not used.
    super("scgMsgKey", null);
  }

  /**
   * creates a message key converter from the given arguments
   * @param inArgs
   * @return A published MessageKeyConverter
   */
  public static MessageKeyConverter newInstance(final String[] inArgs) {
    // Log4j finds this static factory through @ConverterKeys. Pattern options are ignored.
    return new MessageKeyConverter(inArgs);
  }

  /**
   * Formats the message key in a JournalLogMessage. This class checks to see if the message being logged is a 
   * JournalLogMessage. If it is, the message key in the message is retrieved and logged. If it isn't we just log 'none'.
   *  @param inEvent
   *  @param inBuff
   */
  @Override
  public void format(final LogEvent inEvent, final StringBuilder inBuff) {
    final Message msg = inEvent.getMessage();
    if ( msg instanceof JournalLogMessage ) {
      final JournalLogMessage jlMsg = (JournalLogMessage)msg;
      final String key = jlMsg.getMessageKey();
      // Null keys and one-character keys write nothing, not 'none'. Only keys of two or more
      // characters appear.
      if ( key != null && key.length() > 1) {
        inBuff.append(key);
      }
    }else{
      // Only events that are not journal messages get 'none'.
      inBuff.append("none");
    }
  }

}
