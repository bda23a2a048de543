/*
 * Declares the configuration operations for JDBC connection pools, each pool carried as a
 * JDBCConnectionPoolConfigBean: create, load, save, delete, list, look up, validate and test
 * connectivity. It also offers the driver class names it supports and a URL format for a given
 * driver. Every operation declares a checked exception, PoolConfigException or JDBCPoolsException.
 */
package com.talrero.sc.database.jdbcpools.ws;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;
import com.talrero.sc.database.jdbcpools.pool.PoolConfigException;

public interface IJDBCConnectionPoolConfigurator {

	public String[] getSupportedDrivers();

	public String getConnectUrlFormat(String driverClassName);

	public JDBCConnectionPoolConfigBean createPoolConfig() throws PoolConfigException;

	/**
	 * loadPoolConfig and deletePoolConfig(String) take a file name, whereas getPoolConfig and
	 * hasAssociatedAlias take a pool name.
	 */
	public JDBCConnectionPoolConfigBean loadPoolConfig(String poolFileName) throws PoolConfigException;

	public void savePoolConfig(JDBCConnectionPoolConfigBean configBean) throws PoolConfigException;

	public void deletePoolConfig(String poolFileName) throws PoolConfigException;

	public void deletePoolConfig(JDBCConnectionPoolConfigBean configBean) throws PoolConfigException;

	public JDBCConnectionPoolConfigBean[] getPoolConfigs() throws PoolConfigException;

	public JDBCConnectionPoolConfigBean getPoolConfig(String poolName) throws PoolConfigException;

	public void validate(JDBCConnectionPoolConfigBean configBean) throws PoolConfigException;

	public boolean hasAssociatedAlias(String poolName) throws JDBCPoolsException;

	public boolean testConnection(JDBCConnectionPoolConfigBean configBean) throws PoolConfigException;

}
