// Stand-in for the commercial DataDirect (Merant) JDBC driver's OEM extension interface, named by
// 008's JDBCPooledConnection. Interface only: no driver here implements it, so the pooled
// connection's licence check stays in force (open drivers pass only if on its own list).
package com.merant;

import java.sql.SQLException;

public interface SlExtensionInterface {
    void setOemId(String oemId) throws SQLException;
}
