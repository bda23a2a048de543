package com.talrero.sc.directory;

/**
 * Indicates how directory calls to portal server are delivered.
 */
public enum Transport {
    /**
     * Direct calls to portal method
     */
    INPROC,

    /**
     * Directory calls are delivered over UM
     */
    UM,

    /**
     * Directory calls are delivered over REST
     * Alternative for UM transport
     */
    REST
}
