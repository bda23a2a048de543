/*
 * Log4j2 filter plugin that decides events passed to filter(LogEvent) by whether the logger name
 * fully matches a regular expression. The factory method fills in defaults for missing
 * configuration attributes, and the constructor compiles the pattern through setTargetString.
 * Calling filter(LogEvent) then returns the configured onMatch or onMismatch result.
 */
package com.talrero.sc.logging.log4j2.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Node;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Filters log events by matching the logger name against a regular expression.
 */
@Plugin(name = "WmLoggerFilter", category = Node.CATEGORY, elementType = Filter.ELEMENT_TYPE)
public class WmLoggerFilter extends AbstractFilter
{

    /** Default pattern, matching every logger name */
    private static final String DEFAULT_PATTERN = ".*";

    // Member variables
    private String targetString;
    /**
     * Compiled form of targetString; setTargetString updates both together.
     */
    private Pattern targetPattern;

    public WmLoggerFilter(final String inPattern, final Result inOnMatch, final Result inOnMismatch)
    {
        super(inOnMatch, inOnMismatch);
        this.setTargetString(inPattern);
    }

    public Result filter(final LogEvent inEvent)
    {
        // A null event yields NEUTRAL, leaving the decision to other filters.
        Result result = Result.NEUTRAL;

        if (inEvent != null)
        {
            Matcher matcher = this.targetPattern.matcher(inEvent.getLoggerName());
            // matches() needs the whole name to match, so "com\\.foo" rejects "com.foo.Bar" while
            // "com\\.foo.*" accepts it.
            result = matcher.matches() ? this.getOnMatch() : this.getOnMismatch();
        }

        return result;
    }


    //**************************************************
    // Utility methods
    //**************************************************

    public final String getTargetString()
    {
        return this.targetString;
    }

    final void setTargetString(final String inString)
    {
        this.targetString = (inString == null) ? DEFAULT_PATTERN : inString;
        // An invalid expression makes Pattern.compile throw PatternSyntaxException, so
        // construction fails.
        this.targetPattern = Pattern.compile(this.targetString);
    }

    @PluginFactory
    public static WmLoggerFilter createFilter(@PluginAttribute("pattern") final String inPattern,
        @PluginAttribute("onMatch") final Result inMatchResult,
        @PluginAttribute("onMismatch") final Result inMismatchResult)
    {
        final String actualPattern = (inPattern == null) ? DEFAULT_PATTERN : inPattern;
        final Result onMatch = (inMatchResult == null) ? Result.NEUTRAL : inMatchResult;
        // With only a pattern configured, non-matching loggers are denied and matching ones stay
        // NEUTRAL.
        final Result onMismatch = (inMismatchResult == null) ? Result.DENY : inMismatchResult;

        return new WmLoggerFilter(actualPattern, onMatch, onMismatch);
    }
}
