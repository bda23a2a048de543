package com.talrero.sc.mws;

/**
 * This interface holds constants for the MWS library.
 */
public interface LibraryConstants {

    /**
     * MWS installation directory system property.
     */
    static final String SYSTEM_PROP_MWS_INSTALL_DIR = "com.talrero.sc.mws.install.dir";

    /**
     * Name of the JDBC pool alias used to obtain the connection details of the MWS database.
     */
    static final String SYSTEM_PROP_JDBC_POOL_ALIAS = "com.talrero.sc.mws.jdbc.pool.alias";

    /**
     * Connection string of the MWS database
     */
    static final String SYSTEM_PROP_DB_URL                = "com.talrero.sc.mws.db.url";

    /**
     * The name of the JDBCDriver class that will be used to access the database
     */
    static final String SYSTEM_PROP_DB_DRIVER             = "com.talrero.sc.mws.db.driver";

    /**
     * The username needed to connect to the MWS database
     */
    static final String SYSTEM_PROP_DB_USER               = "com.talrero.sc.mws.db.user";

    /**
     * The password needed to connect to the MWS database
     */
    static final String SYSTEM_PROP_DB_PASSWORD           = "com.talrero.sc.mws.db.password";

    /**
     * The minimum number of connections that the pool should have ready for use at any given time.
     */
    static final String SYSTEM_PROP_MIN_CONNECTIONS       = "com.talrero.sc.mws.db.connections.min";

    /**
     * The default minimum number of connections that the pool should have ready for use at any given time.
     */
    static final int    SYSTEM_PROP_MIN_CONNECTIONS_DEFAULT = 1;

    /**
     * The maximum number of connections the connection pool is permitted to have available at any given time.
     */
    static final String SYSTEM_PROP_MAX_CONNECTIONS       = "com.talrero.sc.mws.db.connections.max";

    /**
     * The default maximum number of connections the connection pool is permitted to have available at any given time.
     */
    static final int    SYSTEM_PROP_MAX_CONNECTIONS_DEFAULT = 100;

    /**
     * The number of seconds of idle time permitted before an idle connection in the pool is considered for removal.
     */
    static final String SYSTEM_PROP_IDLE_TIMEOUT          = "com.talrero.sc.mws.db.idle.timeout";

    /**
     * The default number of seconds of idle time permitted before an idle connection in the pool is considered for
     * removal.
     */
    static final int    SYSTEM_PROP_IDLE_TIMEOUT_DEFAULT   = 60;

    /**
     * The number of seconds between connection pool cleanups.
     */
    static final String SYSTEM_PROP_CLEANUP_PERIOD        = "com.talrero.sc.mws.db.cleanup.period";

    /**
     * The default number of seconds between connection pool cleanups.
     */
    static final int    SYSTEM_PROP_CLEANUP_PERIOD_DEFAULT = 10;

    /**
     * The number of seconds to wait for a connection to be available before timing out.
     */
    static final String SYSTEM_PROP_MAX_WAITTIME          = "com.talrero.sc.mws.db.max.waittime";

    /**
     * The default number of seconds to wait for a connection to be available before timing out.
     */
    static final int    SYSTEM_PROP_MAX_WAITTIME_DEFAULT   = 90;

    /**
     * The base to use for URLs referencing MWS library stored resources.
     */
    static final String MWSCONFIG_PROTOCOL = "mwsconfig:/";
}
