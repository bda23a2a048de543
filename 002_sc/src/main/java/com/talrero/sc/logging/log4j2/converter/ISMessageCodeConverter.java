package com.talrero.sc.logging.log4j2.converter;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Formats the message code in a JournalLogMessage. This class checks to see if the message being logged is a JournalLogMessage.
 * If it is, the message key in the message is retrieved, anything up to and including the first '.' is dropped, and the
 * rest is left padded with zeros to the precision given to the converter. If it isn't, 'none' is logged.
 * Usage:
 * <pre>
 *   %scgMsgCode{7}  -OR-
 *   %softwareagScgMsgCode{7}
 * </pre>
 */
@Plugin(name="ISMessageCodeConverter", category="Converter")
@ConverterKeys({"softwareagScgMsgCode", "scgMsgCode"})
public class ISMessageCodeConverter extends LogEventPatternConverter {
  // Padding width taken from the first pattern option. It is -1 when the option is missing or not
  // a number; no code is shorter than that, so nothing gets padded.
  int targetCodeLen;

  protected ISMessageCodeConverter(final String[] inArgs) {
    super("messageCode", null);
    
    this.targetCodeLen = extractTargetCodeLen(inArgs); 
  }

  /**
   * Gets an instance of {@link ISMessageCodeConverter}
   * @param inArgs
   * @return A published instance of {@link ISMessageCodeConverter}
   */
  public static ISMessageCodeConverter newInstance(final String[] inArgs) {
    // Log4j calls this static factory with the options written in braces after the pattern key.
    // Only the first option is read.
    return new ISMessageCodeConverter(inArgs);
  }

  /**
   * Formats the message key in a JournalLogMessage. This class checks to see if the message being logged is a 
   * JournalLogMessage. If it is, the message code in the message key is retrieved, padded and logged. If it isn't we just log 'none'.
   *  @param inEvent
   *  @param inBuff
   */
  @Override
  public void format(final LogEvent inEvent, final StringBuilder inBuff) {
    final Message msg = inEvent.getMessage();
    if ( msg instanceof JournalLogMessage ) {
      final JournalLogMessage jlMsg = (JournalLogMessage)msg;
      final String rawKey = jlMsg.getMessageKey();
      
      // if there's anything before the '.', remove it. We just want the message code part.
      final int dotNdx = rawKey.indexOf('.');
      // Only the first '.' counts, so "A.B.0123" gives "B.0123". A key with no dot is used whole.
      final String realKey = (dotNdx < 0 ?  rawKey : rawKey.substring(dotNdx+1));

      // The code is trimmed before padding. With precision 7, "XYZ.123" becomes "0000123", and a
      // code of 7 or more characters is left as is.
      final String paddedKey = padZeros( realKey.trim(), this.targetCodeLen);
      inBuff.append(paddedKey);
    }else{
      // Non-journal events still write 'none', so the column is never empty.
      inBuff.append("none");
    }
  }

  /**
   * Pad with leading zeros to meet the specified precision
   * @param inOrig Orig String to pad with zeros
   * @param inTargetLen Total length of the final string
   * @return The padded string
   */
  private static String padZeros(final String inOrig, final int inTargetLen) {
    String returnStr = inOrig;
    
    if ( inOrig.length() < inTargetLen) {
      // Right-justifies the code to the width with spaces, then turns every space into '0'.
      final String formatStr = "%" + inTargetLen + "s";
      returnStr = String.format(formatStr, inOrig).replace(' ', '0');
    }
    
    return returnStr;
  }

  /**
   * Gets the msgKey precision if the converter had precision associated with it.
   * @param inArgs The args holding the precision
   * @return -1 or the message key length
   */
  private int extractTargetCodeLen(final String[] inArgs) {
    int rc = -1;
    
    if ( inArgs.length > 0 ) {
      final String lenStr = inArgs[0];
      try {
        rc = Integer.parseInt(lenStr);
      } catch (NumberFormatException nfe) {
        // The width stays -1, so the converter keeps working but does not pad.
        StatusLogger.getLogger().error("ISMessageCodeConverter found an invalid precision value, expected a number > 0, found: {}; caught: {}", lenStr, nfe);
      }
    }

    return rc;
  }

}
