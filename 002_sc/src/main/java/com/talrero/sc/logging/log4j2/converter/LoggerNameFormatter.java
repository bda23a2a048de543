package com.talrero.sc.logging.log4j2.converter;

/**
 * For formatting logger names. Logger names are typically class names which are expected to contain dots in them.
 * The default logger name format lets the users decide the max length and if the class names are permitted to be 
 * truncated if the last node, presumably the class name itself, is too long to fit in the max logger name length.
 * <p>Logger names are expected to follow the usual Java package naming convention
 * <br><br>
 * <code>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;tld&gt;.&lt;domain name&gt;.&lt;sub-domains&gt;.&lt;product-name&gt;.&lt;module-name (optional)&gt;.&lt;class-name&gt;.&lt;inner-class-name (optional)&gt;
 * </code>
 * <br><br>
 * The logger name formatting options are
 * <ul>
 *  <li>Max length to format the name into. Default is {@value #DEFAULT_MAX_LEN}.</li>
 *  <li>Is class name truncation allowed. Default is {@value #DEFAULT_ALLOW_TRUNCATE}.</li>
 * </ul>
 */
public class LoggerNameFormatter {
  /** Default max length of formatted logger name results. */
  final static int DEFAULT_MAX_LEN = 50;
  final static int LEAST_MAX_NAME_LEN = 20;
  final static boolean DEFAULT_ALLOW_TRUNCATE = true;
  
  private static final String OUT_DELIM = ".";
  private static final String IN_DELIM = "\\.";
  private static final String ELLIPSES_MIDDLE = " ... ";
  private static final String ELLIPSES_END = "...";
  /**
   * Room kept for the trailing "..." when a last node is cut.
   */
  private static final int ELLIPSES_END_LEN = ELLIPSES_END.length();
  private int maxLoggerNameLength;
  private int maxLastNodeLength; 
  private boolean allowClassNameTruncation;
  
  /**
   * By default the max log name length is {@value #DEFAULT_MAX_LEN} and truncation of the trailing node
   * (presumably the class name) is allowed.
   */
  public LoggerNameFormatter() {
    this(DEFAULT_MAX_LEN, DEFAULT_ALLOW_TRUNCATE);
  }
  
  /**
   * 
   * @param inMaxLen the max length of the formatted name
   * @param inTruncateFlag if class names may be truncated
   */
  public LoggerNameFormatter(final int inMaxLen, final boolean inTruncateFlag) {
    // A length of zero or less falls back to the default of 50. The last node may then use 3 fewer
    // characters, 47 by default.
    this.maxLoggerNameLength = inMaxLen <= 0 ? DEFAULT_MAX_LEN : inMaxLen;
    this.maxLastNodeLength = this.maxLoggerNameLength - ELLIPSES_END_LEN;
    this.allowClassNameTruncation = inTruncateFlag;
  }
  
  /**
   * Formats a logger name per rules set in this class, including padding the logger name if the name is below the max length
   * @param loggerName The raw logger name
   * @return The formatted logger name
   */
  public String formatLoggerName(final String loggerName) {
    String returnName = loggerName;
    
    // A null name is returned as null, and a name exactly at the max length is returned unchanged.
    // Shorter names are padded with spaces and longer ones are abbreviated.
    if ( loggerName != null ) {
      if ( loggerName.length() < this.maxLoggerNameLength ) {
        returnName = padToLen(loggerName);
      }else if ( loggerName.length() > this.maxLoggerNameLength ) {
        returnName = abbreviateName(loggerName, this.maxLoggerNameLength);
      }
    }

    return returnName;
  }

  /**
   * Pads a given string to the max length by adding extra spaces at the end as needed
   * @param inName The published name to pad
   * @return The supplied name padded to the correct length
   */
  private String padToLen(final String inName) {
    StringBuilder buff = new StringBuilder();
    
    int charsToAdd = this.maxLoggerNameLength - inName.length();
    // Adds nothing when the name is already at or over the max length.
    while ( charsToAdd-- > 0 ) {
      buff.append(" ");
    }
    
    return inName + buff.toString();
  }

  /**
   * Truncates long logger names.
   * Abbreviation rules:
   * <ul>
   *  <li>Go left to right keeping package nodes as long as there is room to add them and allow for the last node.</li>
   *  <li>Append " ... ." to show the name has been eviscerated.</li>
   *  <li>Append the last node; the node itself if it is shorter than the max last node length.
   *  <li>If the last node is longer than the max last node length, right truncate it.</li>
   *  <li>set truncate flag to true causes the last node to be right truncated per rule above.</li>
   * </ul>
   * @param inName The original, full length name
   * @param inLen The max length to truncate the name into
   * @return The original logger name if it is below the length; if it is larger it is 1) eviscerated by trimming package nodes
   *  until it is of the correct length; 2) the last node if it does not fit by itself into the available space may be right end trimmed
   */
  private String abbreviateName(final String inName, final int inLen) {
    // The dot is regex-escaped because split takes a regular expression, where a bare "." matches
    // any character. A name with no dot gives one part.
    final String[] parts = inName.split(IN_DELIM);
    String returnName = null;
    
    final String lastNode = parts[parts.length-1];
    // A last node that does not fit with the " ... ." prefix within the max length leaves no room for
    // package nodes, so only the last node is kept.
    if ( lastNode.length() + ELLIPSES_MIDDLE.length() + OUT_DELIM.length() > this.maxLoggerNameLength ) {
      returnName = justLastNode(parts, lastNode);
    }else{
      //slash out as many nodes as will fit
      returnName = eviscerate(parts, lastNode);
    }
    
    return returnName;
  }

  /**
   * Shortens the length of the last node when the last node is so long that there is no room to print any other nodes
   * @param inParts The node breakdown of the name
   * @param inLastNode The class name
   * @return The right truncated last node
   */
  private String justLastNode(final String[] inParts, final String inLastNode) {
    StringBuilder buff = new StringBuilder();
    // With max 50 and a 60-character last node in a dotted name, " ... ." takes 6. That leaves 41
    // characters plus "...", for 50 in total. With no dots the prefix is skipped and 47 characters
    // are kept.
    int charsLeft = this.maxLastNodeLength;
    
    // see if ellipses begin needed
    if ( inParts.length > 1 ) {
      buff.append(ELLIPSES_MIDDLE).append(OUT_DELIM);
      charsLeft -= buff.length();
    }
    
    if ( this.allowClassNameTruncation ) {
      buff.append(inLastNode.substring(0, charsLeft)).append(ELLIPSES_END);
    }else{
      // Without truncation the whole last node is written, so the result can be longer than the
      // max length.
      buff.append(inLastNode);
    }
    
    return buff.toString();
  }

  /**
   * Cut out as many entries as needed to get the last node on the line 
   * @param inParts The array of package and class nodes
   * @param inLastNode The value of the last node (last element of <code>inParts</code>)
   * @return The eviscerated name padded to the max length
   */
  private String eviscerate(final String[] inParts, final String inLastNode) {
    StringBuilder buff = new StringBuilder();
    
    final String tail = ELLIPSES_MIDDLE + OUT_DELIM + inLastNode;
    // Example with max 30 and "com.example.app.service.OrderHandler" (36 characters): the tail "
    // ... .OrderHandler" is 18, leaving 12. "com." and "example." fit but "app" does not, giving
    // "com.example. ... .OrderHandler", exactly 30.
    int charsLeft = this.maxLoggerNameLength - tail.length();
    
    for (int ndx=0; ndx < inParts.length-1; ndx++) {
      final String nextNode = inParts[ndx];
      // Strict less-than leaves room for the dot after the node. The loop stops at the first node
      // that does not fit, even when a later, shorter node would.
      if ( nextNode.length() < charsLeft ) {
        buff.append(nextNode).append(OUT_DELIM);
        charsLeft -= nextNode.length()+1; // +1 for delim
      }else{
        break;
      }
    }
    // The tail is always added. Because the name is longer than the max, at least one package node
    // is always dropped.
    buff.append(tail);
    
    return padToLen(buff.toString());
  }
}
