package com.talrero.sc.logging.log4j2.converter;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.message.Message;

/**
 * Formats the optional properties in a JournalLogMessage. This class checks to see if the message being logged is a JournalLogMessage.
 * If it is, the optional properties in the message are retrieved and logged.
 * Usage: 
 * <pre>
 * &lt;Property name="OptProps" value="softwareagScgOptProps"&gt;&lt;/Property&gt;
 * </pre>
 */
@Plugin(name="JournalLogOptionalPropsConverter", category="Converter")
@ConverterKeys({"softwareagScgOptProps", "scgOptProps"})
public class JournalLogOptionalPropsConverter extends LogEventPatternConverter {
	
	// Together these delimiters produce "<k1=v1;k2=v2>". StringBuilder writes a null key or value
	// as "null".
	private static final String BEGIN_OPT_PROPS = "<";
	private static final String OPT_PROPS_KEY_DELIM = "=";
	private static final String OPT_PROPS_DELIM = ";";
  private static final String END_OPT_PROPS = ">";

  protected JournalLogOptionalPropsConverter(final String[] inArgs) {
    super("loggerOptProps", null);
  }

  /**
   * Gets an instance of JournalLogOptionalPropsConverter
   * @param inArgs String[]
   * @return A published JournalLogOptionalPropsConverter
   */
  public static JournalLogOptionalPropsConverter newInstance(final String[] inArgs) {
    return new JournalLogOptionalPropsConverter(inArgs);
  }

  /**
   * formats the message event.
   * Formats the optional properties in a JournalLogMessage. This class checks to see if the message being logged is a 
   * JournalLogMessage. If it is, the optional properties from the JournalLogMessage are retrieved and logged. If it is 
   * a standard log message, 'none' is logged.
   * @param inEvent The event to be formatted
   * @param inBuff The buffer containing the log message
   */
  @Override
  public void format(final LogEvent inEvent, final StringBuilder inBuff) {
    final Message msg = inEvent.getMessage();
    if ( msg instanceof JournalLogMessage ) {
      final JournalLogMessage jlMsg = (JournalLogMessage)msg;
      final Map<String, String> props = jlMsg.getOptionalProperties();
      // A journal message with no optional properties writes nothing at all, unlike the 'none'
      // written for other messages.
      inBuff.append(extractOptProps(props));
    }else{
      inBuff.append("none");
    }
  }

  /**
   * Gets the optional properties into a properly formatted String
   * @param inProps optional properties
   * @return A String representing the properties
   */
  private String extractOptProps(final Map<String, String> inProps) {
    final StringBuilder buff = new StringBuilder();
  	
  	// A null or empty map gives an empty string, without the angle brackets.
  	if ( inProps != null && inProps.size() > 0 ) {
  		buff.append( BEGIN_OPT_PROPS );
      boolean first = true;
  		// Entries come out in the map's own iteration order.
  		for ( Map.Entry<String, String> nextEntry : inProps.entrySet()) {
        // The delimiter goes before every entry except the first, so there is never a trailing
        // ';'.
        if ( first ) {
          first = false;
        }else{
          buff.append( OPT_PROPS_DELIM );
        }
  			buff.append(nextEntry.getKey());
        buff.append(OPT_PROPS_KEY_DELIM);
  			buff.append(nextEntry.getValue());
  		}
  		buff.append( END_OPT_PROPS );
  	}
  	return buff.toString();
  }

}
