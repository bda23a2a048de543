package com.talrero.sc.logging.log4j;

import org.apache.log4j.or.ObjectRenderer;

/**
 * Provides a default rendering of a globalized log message.
 * TODO: add to properties to support both paths.
 */
public class DefaultG8dEventRenderer
        implements
            ObjectRenderer
{
    /**
     * String returned by {@code doRender} for a null object.
     */
    private static final String NULL_EVENT = "DefaultGlobalizedEventRenderer.doRender called with NULL event!!!";

    /**
     * Render the passed object.
     * <p>
     * Globalized events go through the globalized formatter, other objects use {@code toString()}.
     * </p>
     *
     * @param inObj The object to render.
     * @return The rendered string representation.
     */
    public String doRender(Object inObj)
    {
        String returnStr = null;
        if (inObj instanceof GlobalizedEvent)
        {
            // Only the event object is available here, so no Log4J event or locale is passed on.
            returnStr = DefaultG8dFormatter.format((GlobalizedEvent)inObj);
        }
        else
        {
            // A null object yields fixed text rather than a null result.
            returnStr = inObj == null ? NULL_EVENT : inObj.toString();
        }
        return returnStr;
    }
}
