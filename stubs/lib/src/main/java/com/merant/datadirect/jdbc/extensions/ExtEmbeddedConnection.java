// Stand-in for the commercial DataDirect (Merant) JDBC driver's embedded-connection extension,
// named by 008's JDBCPooledConnection. Interface only: nothing implements it (licence check stays).
package com.merant.datadirect.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection {
    boolean unlock(String oemId) throws SQLException;
}
