package com.talrero.sc.logging.log4j;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Evaluates whether a logged event should be filtered out before invoking any appender.
 * Uses a Perl5-like pattern String.  The default constructor accepts <b>all</b>
 * events.  A pattern must match the event logger name or the event is not logged.
 * 
 * <p>To reverse the effect, set {@link #setAcceptMatch(boolean) setAcceptMatch(false)}
 * before {@link #activateOptions() activating}.
 *
 */
public class WmLoggerFilter extends Filter {
	/**
	 * "." matches any single character, and decide() uses find(). The default therefore matches
	 * any logger with a non-empty name.
	 */
	private static final String DEFAULT_PATTERN = ".";
	
  private String				targetString;
  private boolean				acceptMatch;
  private Pattern				targetPattern;
  
  public WmLoggerFilter() {
  	this(null, true);
  }
  
  public WmLoggerFilter(String inPattern) {
  	this(inPattern, true);
  }
  
  public WmLoggerFilter(String inString, boolean inMatchFlag) {
  	setAcceptMatch(inMatchFlag);
  	setTargetString(inString);
  }

  /* (non-Javadoc)
   * @see org.apache.log4j.spi.OptionHandler#activateOptions()
   */
  @Override
  public void activateOptions() {
    super.activateOptions();
  }
  
  /**
   * If the string representing the logger name contains a match for this filter's pattern, 
   * the event will <b>not</b> be filtered out from the receiving appender.
   * 
   * @param inEvent Event to be evaluated
   * @see org.apache.log4j.spi.Filter#decide(org.apache.log4j.spi.LoggingEvent)
   */
  public int decide(LoggingEvent inEvent) {
  	boolean				retCode = false;
  	
  	if (inEvent != null) {
  		// find() looks for the pattern anywhere in the name, not the whole name. "comm" matches
  		// "foo.bar.comm.http"; anchor with ^ and $ for an exact match.
  		Matcher matcher = targetPattern.matcher(inEvent.getLoggerName());
  		
  		// If match, and accepting a match, or no match and not accepting match,
  		// then return NEUTRAL, else return DENY
  		retCode = (matcher.find() == acceptMatch);
  	}
  	
    // NEUTRAL rather than ACCEPT lets later filters in the chain still decide. A null event is
    // always denied.
    return (retCode ? Filter.NEUTRAL : Filter.DENY);
  }

  public final boolean isAcceptMatch() {
		return acceptMatch;
	}

	public final void setAcceptMatch(boolean inMatchFlag) {
		this.acceptMatch = inMatchFlag;
	}
	
	public final String getTargetString() {
		return targetString;
	}

	public final void setTargetString(String inString) {
		if (inString == null) inString = DEFAULT_PATTERN;
		this.targetString = inString;
		// Compiled eagerly, so an invalid expression throws PatternSyntaxException when it is set,
		// at configuration time, not when an event is logged.
		targetPattern = Pattern.compile(inString);
	}

}
