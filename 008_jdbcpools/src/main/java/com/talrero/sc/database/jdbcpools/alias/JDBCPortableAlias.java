/*
 * A serializable DataSource that holds only an alias name and a timeout and resolves the alias
 * through JDBCPools on each getConnection call. Each connection is requested with a fixed client
 * identifier and the current login timeout. Of the other DataSource methods, only the login
 * timeout pair has any effect.
 */
package com.talrero.sc.database.jdbcpools.alias;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.database.jdbcpools.JDBCPools;
import com.talrero.sc.database.jdbcpools.JDBCPoolsUser;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class JDBCPortableAlias implements DataSource, Serializable
{
    private static final String BUNDLE_NAME = ResourceHelper.getBundleName(JDBCPortableAlias.class);
    private static final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader();
    private static final long serialVersionUID = 1492L;

    //
    // Client identifier passed when requesting a connection from the alias.
    //
    private static final String JNDI_CLIENT = "JNDI Client";

    private String _aliasName;
    private int _timeout = 0;

    @SuppressWarnings("unused")
    private JDBCPortableAlias() {}

    /**
     * Package-private, so instances are created from within this package; a null or empty name is
     * rejected.
     */
    JDBCPortableAlias(String aliasName) throws AliasConfigException
    {
        if( aliasName == null || aliasName.length() < 1 ) {
            throw new AliasConfigException(BUNDLE_NAME,"0119",CLASS_LOADER);
        }
        _aliasName = aliasName;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        JDBCPoolsUser user = JDBCPools.getPoolsUser();
        // The alias is looked up on every call rather than cached, so only the name needs to be
        // serialized.
        IJDBCFunctionalAliasUser alias = user.lookupAlias(_aliasName);
        if( alias == null ) {
            throw new SQLException("Failed to lookup alias " + _aliasName);
        }
        // The login timeout is passed straight through as the wait argument; with the default of
        // 0, the value is passed as 0.
        Connection conn = alias.getConnection(JNDI_CLIENT,_timeout);
        if( conn == null ) {
            throw new SQLException("Connection unavailable");
        }
        return conn;
    }

    @Override
    public void setLoginTimeout(int secs)
    {
        _timeout = secs;
    }

    @Override
    public int getLoginTimeout()
    {
        return _timeout;
    }

    @Override
    public Connection getConnection(String user, String pw)
    {
        // Credentials come from the alias configuration, so per-call user and password are not
        // supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public PrintWriter getLogWriter()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLogWriter(PrintWriter pw)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
    	return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return null;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
