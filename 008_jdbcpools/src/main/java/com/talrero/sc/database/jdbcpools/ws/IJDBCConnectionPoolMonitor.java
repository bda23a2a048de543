/*
 * Reports pool runtime status as JDBCConnectionPoolMonitorBean, for all pools or one named pool.
 */
package com.talrero.sc.database.jdbcpools.ws;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;

public interface IJDBCConnectionPoolMonitor {

	public JDBCConnectionPoolMonitorBean[] getAllPoolsStatus() throws JDBCPoolsException;

	public JDBCConnectionPoolMonitorBean getPoolStatus(String poolName) throws JDBCPoolsException;

}
