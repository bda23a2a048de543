package com.talrero.sc.logging.log4j;

/**
 *
 * Formats logger names to a fixed length: shorter names are padded with blanks,
 * overly-long names are shortened by keeping leading package nodes that fit,
 * an ellipsis and the last node, or a possibly-truncated last node if that alone
 * is too long.
 */
public class AlignedLoggerNameFormatter implements LoggerNameFormatCallback
{
    /**
     * Context-specific default maximum logger-name length.
     */
    static final int DEFAULT_MAX_LEN = 50;

    /**
     * Lowest maximum logger-name length.
     */
    static final int LEAST_MAX_NAME_LEN = 20;

    /**
     * Context-specific default setting for shrinking class name to fit.
     */
    static final boolean DEFAULT_ALLOW_TRUNCATE = true;

    /**
     * Allow class names to be truncated to fit within the maximum count.
     */
    private static final boolean ALLOW_TRUNCATE_CLASSNAME = true;

    /**
     * {@link #formatLoggerName(String)} result string delimiter between package elements.
     */
    private static final String OUT_DELIM = ".";

    /**
     * {@link #formatLoggerName(String)} incoming parameter splitting regular expression.
     */
    private static final String IN_DELIM = "\\.";

    /**
     * Ellipses string placed before the last node when leading package elements are dropped.
     */
    private static final String ELLIPSES_MIDDLE = " ... ";

    /**
     * {@link #formatLoggerName(String)} result string trailing class ellipses.
     */
    private static final String ELLIPSES_END = "...";

    /**
     * Length of {@link #ELLIPSES_END} string.
     */
    private static final int ELLIPSES_END_LEN = ELLIPSES_END.length();

    /**
     * Maximum logger name length; shorter names are padded to it.
     */
    private int maxLoggerNameLength;

    /**
     * Maximum allowable length of last logger name node: {@link #ELLIPSES_END} (if truncated) take up 3 characters, so total is {@code maxLen - 3}.
     */
    private int maxLastNodeLength;

    /**
     * Control shrinking the class name to fit if longer than the maximum name length.
     */
    private boolean allowClassNameTruncation;

    /**
     * Create default instance with default limits.
     */
    AlignedLoggerNameFormatter()
    {
        // The defaults are a 50-character width with class-name truncation on.
        this(DEFAULT_MAX_LEN,DEFAULT_ALLOW_TRUNCATE);
    }

    /**
     * Create configured instance.
     * @param inMaxLen maximum logger name length - note we handle a non-positive value as a limit of {@code DEFAULT_MAX_LEN}.
     * @param inTruncateFlag control shrinking class name to fit if exceeds the max length.
     */
    AlignedLoggerNameFormatter(int inMaxLen, boolean inTruncateFlag)
    {
        // A non-positive length falls back to 50; positive values below LEAST_MAX_NAME_LEN are not
        // raised here.
        maxLoggerNameLength = inMaxLen <= 0 ? DEFAULT_MAX_LEN : inMaxLen;
        // For example, a 50-character limit leaves 47 for the last node.
        maxLastNodeLength = maxLoggerNameLength - ELLIPSES_END_LEN;
        allowClassNameTruncation = inTruncateFlag;
    }

    /**
     * Format {@code loggerName} parameter to create a uniform length.<br>
     * The algorithm is therefore:
     * <ol>
     *   <li>If name is shorter than fixed width pad to length;</li>
     *   <li>If length is longer than fixed width:
     *   <ol>
     *   <li>build element list;</li>
     *   <li>if last element is too long:
     *       <ol>
     *         <li>if truncation allowed, return truncated last element;</li>
     *         <li>else return full last element;</li>
     *       </ol>
     *   </li>
     *   <li>else include leading elements that fit, then ellipsis and last element</li>
     *  </ol></li>
     *  </ol> 
     *
     * @param loggerName input name in literal dotted format.
     * @return uniform length potentially abbreviated name.
     */
    @Override
    public String formatLoggerName(String loggerName)
    {
        String returnName = loggerName;
        if (loggerName != null)
        {
            // A name exactly at the limit is returned unchanged, and null is returned as null.
            if (loggerName.length() < maxLoggerNameLength)
            {
                returnName = padToLen(loggerName);
            }
            else if (loggerName.length() > maxLoggerNameLength)
            {
                returnName = abbreviateName(loggerName,maxLoggerNameLength);
            }
        }
        return returnName;
    }

    /**
     * Pad input string to maximum length.
     * 
     * @param inName value to pad.
     * @return right-padded blank string.
     */
    private String padToLen(String inName)
    {
        StringBuilder buff = new StringBuilder();
        int charsToAdd = maxLoggerNameLength - inName.length();
        // When charsToAdd is zero or negative, nothing is appended.
        while (charsToAdd-- > 0)
        {
            buff.append(" ");
        }
        return inName + buff.toString();
    }

    /**
     * Abbreviate the parameter:
     * <ul>
     *   <li>If the middle ellipses, a period and the last node do not fit, return just the
     *       (possibly truncated) last node;</li>
     *   <li>else return leading packages that fit, middle ellipses and the last node.</li>
     * </ul>
     *
     * @param inName literal logger name in Java package-separated notation.
     * @param inLen constraining length.
     * @return abbreviated name.
     */
    private String abbreviateName(String inName, int inLen)
    {
        // String.split drops trailing empty strings, so "a.b." splits into [a, b].
        String[] parts = inName.split(IN_DELIM);
        String returnName = inName;
        String lastNode = parts[parts.length-1];
        // With the default width, a last node of 45 or more characters is shown on its own.
        if (lastNode.length() + ELLIPSES_MIDDLE.length() + OUT_DELIM.length() > maxLoggerNameLength)
        {
            returnName = justLastNode(parts,lastNode);
        }
        else
        {
            returnName = eviscerate(parts,lastNode);
        }
        return returnName;
    }

    /**
     * Format logger name when the last node is almost as long (or longer than) the allowed length.
     * Therefore, truncate the class name if truncation enabled, else return it all.
     *
     * @param inParts delimited logger name disassembled.
     * @param inLastNode last element in the logger name.
     */
    private String justLastNode(String[] inParts, String inLastNode)
    {
        StringBuilder buff = new StringBuilder();
        // we get here if name exceeds the max length so either we truncate the last class name or just return it
        int charsLeft = maxLastNodeLength;
        // For example, with width 50 and several parts, " ... ." takes 6 characters, leaving 41 of
        // the class name; adding "..." gives 50 in total.
        if (inParts.length > 1)
        {
            buff.append(ELLIPSES_MIDDLE).append(OUT_DELIM);
            charsLeft -= buff.length();
        }
        // The last node here is longer than charsLeft, so cutting it at charsLeft always
        // stays within the string.
        if (allowClassNameTruncation)
        {
            // keep as much of the class name as fits before the trailing ellipsis
            buff.append(inLastNode.substring(0,charsLeft)).append(ELLIPSES_END);
        }
        else
        {
            // Without truncation the result can exceed the maximum width and is not padded.
            buff.append(inLastNode);
        }
        return buff.toString();
    }

    /**
     * Format logger name parameter when the last node fits: add leading packages while they fit,
     * then the middle ellipses and the last node, padded to the maximum length.
     *
     * @param inParts delimited logger name disassembled.
     * @param inLastNode last element in the logger name.
     */
    private String eviscerate(String[] inParts, String inLastNode)
    {
        StringBuilder buff = new StringBuilder();
        // start by allocating space for surrounding ellipses and a single period
        String tail = ELLIPSES_MIDDLE + OUT_DELIM + inLastNode;
        // For example, with width 50 and last node "MyClass", the tail " ... .MyClass" takes 13
        // characters, leaving 37 for leading nodes.
        int charsLeft = maxLoggerNameLength - tail.length();
        for (int ndx = 0;ndx < inParts.length-1;ndx++)
        {
            String nextNode = inParts[ndx];
            // A node needs its length plus one for the dot, hence >=. The loop stops at the first
            // node that does not fit, so the kept prefix is always contiguous.
            if (nextNode.length() >= charsLeft)
            {
                break;
            }
            buff.append(nextNode).append(OUT_DELIM);
            charsLeft -= nextNode.length() + 1;
        }
        buff.append(tail);
        // The result is padded to the full width so later columns line up.
        return padToLen(buff.toString());
    }
}
