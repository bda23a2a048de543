package com.talrero.sc.distributedlocking;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This interface is used as an optional lock manager parameter in cases which
 * access a database through the JDBC connection supplied via the lock manager
 * configuration information. In such cases there is a need for these entities
 * to be notified of any SQLExceptions thrown through the underlying connection.
 */

public interface DatabaseConnectionListener {
    /**
     * Receives the connection through which the SQLException was thrown, together with that
     * exception.
     */
    void notifySQLError(Connection conn, SQLException sqlException);
}
