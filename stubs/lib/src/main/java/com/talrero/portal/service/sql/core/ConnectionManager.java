// Stand-in for the portal server's data-source registry
// (com.talrero.portal.service.sql.core.ConnectionManager): the portal host can't be had here.
// testConnection opens and closes a JDBC connection from the description's DRIVER, URL, USER and
// PASSWORD; registerNewDatasource keeps the description by name.
package com.talrero.portal.service.sql.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManager {
    private static final Map<String, ConnectionInfo> DATASOURCES = new ConcurrentHashMap<>();

    public static void testConnection(ConnectionInfo info) throws SQLException, ClassNotFoundException {
        String driver = info.getParameter("DRIVER");
        if (driver != null && !driver.isEmpty()) {
            Class.forName(driver);
        }
        try (Connection c = DriverManager.getConnection(info.getParameter("URL"), info.getParameter("USER"),
                info.getParameter("PASSWORD"))) {
            if (!c.isValid(10)) {
                throw new SQLException("Connection to " + info.getParameter("URL") + " is not valid");
            }
        }
    }

    /** Registers the data source; an existing one of that name stays unless replace is true. */
    public static void registerNewDatasource(ConnectionInfo info, boolean replace) {
        if (replace) {
            DATASOURCES.put(info.getName(), info);
        } else {
            DATASOURCES.putIfAbsent(info.getName(), info);
        }
    }

    public static ConnectionInfo getDatasource(String name) {
        return DATASOURCES.get(name);
    }
}
