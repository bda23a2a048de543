package com.talrero.sc.logging.log4j;

import com.softwareag.g11n.util.iContext;

import java.util.Locale;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Renders a globalized event layout.
 *<p>
 * Globalized events are formatted with the configured target locale;
 * other events are formatted with a default pattern layout.
 *</p>
 */
public class DefaultG8dEventLayout extends Layout
{
	/**
	 * String returned by {@code format} for an event with a null message.
	 */
    private static final String NULL_EVENT = "DefaultGlobalizedEventLayout.format called with NULL event!!!";

	/**
	 * Pattern used for non-globalized events.
	 */
    private static final String DEFAULT_LAYOUT = "[%c] %d{ISO8601} %-5p: %m%n";

	/**
	 * Target locale used in formatting, null for the default.
	 */
    protected Locale locale;

	/**
	 * Padding flag for the milliseconds value passed on to the formatter.
	 */
    protected boolean paddingMillis;
    
	/**
	 * Default constructor with default-locale.
	 */
    public DefaultG8dEventLayout()
    {
        // A null locale is passed through to the formatter as is.
        this(null);
    }

    /**
     * Initialize the layout object with a target locale.
     * @param inLocale target locale, null for the default.
     */
    public DefaultG8dEventLayout(Locale inLocale)
    {
        setLocale(inLocale);
    }

    /**
     * @return string-form of the current {@link #locale}.
     */
    public final String getLocale()
    {
        return locale == null ? null : locale.toString();
    }

    /**
     * Set the locale to use in formatting. 
     * @param inLocale desired template locale, null for the default.
     */
    public final void setLocale(Locale inLocale)
    {
        locale = inLocale;
    }

    /**
     * Set the locale by running the parameter through a locale context object.
     * @param inLocale desired template locale where NULL means use our default locale.
     */
    public void setLocale(String inLocale)
    {
        // A null string keeps the locale null; any other value is converted through iContext.
        Locale targetLocale = inLocale == null ? null : new iContext(inLocale).getJavaLocale(true);
        setLocale(targetLocale);
    }

    /**
     * @return the padding-zeros state flag for the milliseconds value.
     */
	public final boolean isPaddingMillis()
	{
		return paddingMillis;
	}

	/**
	 * Set the new state of this flag.
	 * @param inFlagString new state of this flag expressed as the string for either {@code true} or {@code false}.
	 */
	public void setPaddingMillis(String inFlagString)
	{
		// Boolean.parseBoolean gives true only for "true" in any case; null or any other text
		// gives false.
		setPaddingMillis(Boolean.parseBoolean(inFlagString));
   }

	/**
	 * Set the new state of this flag.
	 * @param inFlag new state of this flag.
	 */
	public void setPaddingMillis(boolean inFlag)
	{
		paddingMillis = inFlag;
	}

	/**
     * Render the event to a String.
     *
     * @param inEvent The event to render.
     * @return The event rendered as a String.
     */
    public String format(LoggingEvent inEvent)
    {
        String returnStr = null;
        Object msgObj = inEvent.getMessage();
        if (msgObj instanceof GlobalizedEvent)
        {
            // The layout's locale and padding flag are passed on to the formatter with every
            // globalized event.
            returnStr = DefaultG8dFormatter.format((GlobalizedEvent)msgObj,inEvent,locale,this.paddingMillis);
        }
        else
        {
            // An event with a null message yields fixed text rather than the default pattern.
            returnStr = msgObj == null ? NULL_EVENT : defaultFormat(inEvent);
        }
        return returnStr;
    }

    /**
     * Format the event using the default (non-globalized) format string.
     * We just get a PatternLayout instance and delegate the formatting to that target.
     * 
     * @param inEvent the event to render.
     * @return default-formatted event as a String.
     */
    public String defaultFormat(LoggingEvent inEvent)
    {
        // A new PatternLayout is built on every call to this method.
        return new PatternLayout(DEFAULT_LAYOUT).format(inEvent);
    }

    /**
     * Always returns true: the layout does not render throwables itself.
     * 
     * @return {@code true}
     */
    @Override
    public boolean ignoresThrowable()
    {
        // Appenders that honour this flag write the event's throwable themselves after the
        // formatted text.
        return true;
    }

    /**
     * Nothing to activate.
     */
    public void activateOptions()
    {
    }
}
