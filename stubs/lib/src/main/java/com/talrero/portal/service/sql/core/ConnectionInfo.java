// Stand-in for the portal server's data-source description
// (com.talrero.portal.service.sql.core.ConnectionInfo): the portal host can't be had here. The
// parameter text is properties text (DRIVER, URL, USER, PASSWORD, ...).
package com.talrero.portal.service.sql.core;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class ConnectionInfo {
    final String name;
    final String displayName;
    final boolean isDefault;
    final String dbType;
    final String jndiName;
    final String providerClass;
    final Properties params = new Properties();

    public ConnectionInfo(String name, String displayName, boolean isDefault, String dbType, String jndiName,
            String providerClass, String params) {
        this.name = name;
        this.displayName = displayName;
        this.isDefault = isDefault;
        this.dbType = dbType;
        this.jndiName = jndiName;
        this.providerClass = providerClass;
        try {
            this.params.load(new StringReader(params == null ? "" : params));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getName() {
        return name;
    }

    public String getDbType() {
        return dbType;
    }

    public String getProviderClass() {
        return providerClass;
    }

    public String getParameter(String key) {
        return params.getProperty(key);
    }
}
