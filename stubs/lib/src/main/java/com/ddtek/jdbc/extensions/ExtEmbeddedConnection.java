// Stand-in for the commercial DataDirect (ddtek) JDBC driver's embedded-connection extension,
// named by 008's JDBCPooledConnection and loaded by 014's MWSLibrary. Interface only: nothing
// implements it (licence check stays).
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection {
    boolean unlock(String oemId) throws SQLException;
}
