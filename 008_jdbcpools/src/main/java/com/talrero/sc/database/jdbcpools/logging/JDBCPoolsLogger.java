package com.talrero.sc.database.jdbcpools.logging;

import com.talrero.sc.logging.log4j2.message.JournalLogMessageFactory;
import com.talrero.sc.logging.log4j2.message.MessageFactoryContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.Message;

/**
 * Logging class for JDBCPools logger
 *
 * @see Logger
 */
public class JDBCPoolsLogger
{

    //
    // --- Constants ---------------------------------------------------
    //

    /** OFF log level */
    public static final Level OFF = Level.OFF;
    /** ALL log level */
    public static final Level ALL = Level.ALL;
    /** TRACE log level */
    public static final Level TRACE = Level.TRACE;
    /** DEBUG log level */
    public static final Level DEBUG = Level.DEBUG;
    /** INFO log level */
    public static final Level INFO = Level.INFO;
    /** WARN log level */
    public static final Level WARN = Level.WARN;
    /** ERROR log level */
    public static final Level ERROR = Level.ERROR;
    /** FATAL log level */
    public static final Level FATAL = Level.FATAL;

    /** Default JDBCPools log component */
    protected static final String DEFAULT_LOG_COMPONENT = "JDBCPools";

    /** Log component system property */
    private static final String LOG_COMPONENT_PROP = "com.talrero.sc.database.jdbcpools.log.facility";

    //
    // --- Data Members --------------------------------------------------
    //

    /** The underlying logger for this component */
    protected Logger _logger;

    /** The locale-specific resource bundle name (I.e. com.acme.Messages_en_US) */
    protected String _bundleName;

    /** Logging component */
    protected String _component;

    /** Logging sub-component */
    private String _subComponent;

    /** Journal message factory */
    protected JournalLogMessageFactory _msgFact = null;

    //
    // --- Constructors ------------------------------------------------
    //

    /**
     * Create a log manager with the given sub-component.
     * @param  bundleName    The message bundle to resolve messages
     * @param  subComponent  The sub-component
     */
    protected JDBCPoolsLogger(String bundleName, String subComponent)
    {
        this._bundleName = bundleName;
        this._subComponent = subComponent;

        // The property is read once per instance, so setting it later does not rename loggers that
        // already exist.
        String tmp = System.getProperty(LOG_COMPONENT_PROP);
        this._component = (tmp != null) ? tmp : DEFAULT_LOG_COMPONENT;
    }

    //
    // --- Public Methods --------------------------------------------------
    //

    /**
     * Log message with given key at given level
     *
     * @param key    Key to message in bundle
     * @param lev    Level of logging
     */
    public void log( final String key, final Level lev )
    {
        // The message, and on first use the factory, is built before _logger.log checks the level,
        // so this cost is paid even when the level is disabled.
        Message msg = createLogMessage(key);
        this.log( msg, lev );
        return;    
    }

    /**
     * Log message with given key at given level
     *
     * @param key         Key to message in bundle
     * @param lev         Level of logging
     * @param param       Argument for the message
     */
    public void log( final String key, final Level lev, final String param )
    {
        Message msg = createLogMessage( key, param );
        this.log( msg, lev );
        return;
    }

    /**
     * Log message with given key at given level
     *
     * @param key         Key to message in bundle
     * @param lev         Level of logging
     * @param params      Arguments for the message
     */
    public void log( final String key, final Level lev, final Object[] params )
    {
        Message msg = createLogMessage( key, params);
        this.log( msg, lev );
        return;    
    }

    //
    // --- Private/Protected Methods ------------------------------------------------
    //

    // this is the main method for logging. access to this method
    // is via one of the log(aKey, lev), log(aKey, lev, arg1),
    // log( aKey, lev, args) but not with this method directly.
    protected void log( final Message msg, final Level lev )
    {
        // Level filtering is left entirely to the log4j logger; _logger must already be set by the
        // subclass.
        _logger.log( lev, msg );
        return;
    }

    protected Message createLogMessage( String msgKey )
    {
        this.initMessageFactory();
        return _msgFact.newMessage( msgKey );
    }

    protected Message createLogMessage( String msgKey, String param )
    {
        this.initMessageFactory();
        return _msgFact.newMessage( msgKey, param );
    }

    protected Message createLogMessage( String msgKey, Object[] params )
    {
        this.initMessageFactory();
        // The array goes through the three-argument form with null as the middle argument; a null
        // params array is passed on as is.
        return _msgFact.newMessage( msgKey, null, params );
    }

    // lazily creates the journal message factory on first use
    protected void initMessageFactory()
    {
        // The factory is built on first use rather than in the constructor because it needs
        // _logger.getName(), and subclasses assign _logger only after super() returns.
        if(_msgFact == null)
        {
            MessageFactoryContext mFactCtx = MessageFactoryContext.getInstance("localhost:port", null, _logger.getName());
            mFactCtx.setComponentId( _component );
            mFactCtx.setSubcomponentId( _subComponent );
            // this.getClass() passes the concrete subclass rather than JDBCPoolsLogger.
            mFactCtx.setResourceBundle(_bundleName, this.getClass() );

            _msgFact = new JournalLogMessageFactory( mFactCtx );
        }
        return;
    }
}
