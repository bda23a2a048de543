package com.talrero.sc.logging.log4j2.logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a message context for a log message. Use a single <code>LogMessageContext</code> object
 * to provide optional, context-sensitive information that should be appended to all messages until the context is
 * updated.
 */
public class LogMessageContext
{

    //**************************************************
    // Public Constants
    //**************************************************

    /** Key for optional property identifying the user ID associated with the message */
    public static final String USER_ID_PROP_KEY = "webm.logger.user.id";

    /** Key for optional property identifying the session ID associated with the message */
    public static final String SESSION_ID_PROP_KEY = "webm.logger.session.id";

    /** Key for optional property identifying the request ID associated with the message */
    public static final String REQUEST_ID_PROP_KEY = "webm.logger.request.id";


    //**************************************************
    // Member variables
    //**************************************************

    // Message-specific information
    /** Any optional properties that should appear with the message */
    private Map<String, String> optionalProps = new HashMap<String, String>();


    //**************************************************
    // Construction
    //**************************************************

    /**
     * Create a generic message context for a log message.
     */
    private LogMessageContext()
    {
        // Nothing to do (allow factory getInstance() method only)
    }

    /**
     * Returns a log message context for a log message.
     *
     * @return A default instance of a LogMessageContext.
     */
    public static final LogMessageContext getInstance()
    {
        // Each call returns a new, empty context; nothing is shared between callers.
        return new LogMessageContext();
    }


    //**************************************************
    // Utility methods
    //**************************************************

    /**
     * Returns the user ID associated with a log message.
     */
    public final String getUserId()
    {
        return this.optionalProps.get(USER_ID_PROP_KEY);
    }


    /**
     * Set the user ID associated with the log message.
     *
     * @param inId New user ID associated with the log message.
     */
    public final void setUserId(final String inId)
    {
        // The user ID lives in the same map as the other optional properties. setOptionalProperty
        // with USER_ID_PROP_KEY overwrites it too.
        this.setOptionalProperty(USER_ID_PROP_KEY, inId);
    }


    /**
     * Returns the session ID associated with the log message.
     */
    public final String getSessionId()
    {
        return this.optionalProps.get(SESSION_ID_PROP_KEY);
    }


    /**
     * Set the session ID associated with the log message.
     *
     * @param inId New session ID associated with the log message.
     */
    public final void setSessionId(final String inId)
    {
        this.setOptionalProperty(SESSION_ID_PROP_KEY, inId);
    }


    /**
     * Returns the request ID associated with the log message.
     */
    public final String getRequestId()
    {
        return this.optionalProps.get(REQUEST_ID_PROP_KEY);
    }


    /**
     * Set the request ID associated with the log message.
     *
     * @param inId New request ID associated with the log message.
     */
    public final void setRequestId(final String inId)
    {
        this.setOptionalProperty(REQUEST_ID_PROP_KEY, inId);
    }


    /**
     * Returns the value of the requested optional property.
     *
     * @param inKey Key representing optional property.
     */
    public final String getOptionalProperty(final String inKey)
    {
        return this.optionalProps.get(inKey);
    }


    /**
     * Returns a list of valid optional properties.
     */
    public final String[] getOptionalPropertyKeys()
    {
        // The order follows HashMap iteration and is unspecified. An empty context yields a
        // zero-length array.
        return this.optionalProps.keySet().toArray(new String[this.optionalProps.size()]);
    }


    /**
     * Returns a map of all optional properties.
     *
     * @return All valid optional properties.
     */
    public final Map<String, String> getOptionalProperties()
    {
        // This is the live map, not a copy. Changes made through it alter this context, and later
        // setter calls show up in it.
        return this.optionalProps;
    }


    /**
     * Sets (or removes, if the value is null) the value of an optional property.
     *
     * @param inKey New key representing optional property.
     */
    public final void setOptionalProperty(final String inKey, final String inValue)
    {
        // A null value removes the key, so getters return null both for properties never set and
        // for cleared ones. This method never stores a null value.
        if (inValue == null)
        {
            if (this.optionalProps.containsKey(inKey))
            {
                this.optionalProps.remove(inKey);
            }
        }
        else
        {
            // The map has no locking, so one context shared across threads needs outside
            // synchronization.
            this.optionalProps.put(inKey, inValue);
        }
    }

}
