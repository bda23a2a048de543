/*
 * Holds a snapshot of one pool's runtime state as a Serializable JavaBean for the monitor
 * interface. It pairs the configured limits with current connection counts and running counters,
 * each kept as a public field with a plain getter and setter. Values are only copied in and out;
 * nothing here computes or updates them.
 */
package com.talrero.sc.database.jdbcpools.ws;

import java.io.Serializable;

/**
 * JavaBean with JDBC Connection Pool runtime status for Web Services interface.
 *
 */
public class JDBCConnectionPoolMonitorBean implements Serializable {

    public static final long serialVersionUID = 1234L;

    public JDBCConnectionPoolMonitorBean(){
    }

    public String poolName;
	public String getPoolName() {
		return poolName;
	}
	public void setPoolName(String val) {
		this.poolName = val;
	}

    /**
     * Status is a free-form String; this class defines no fixed set of values for it.
     */
    public String status;
	public String getStatus() {
		return status;
	}
	public void setStatus(String val) {
		this.status = val;
	}

    public int minConnections;
	public int getMinConnections() {
		return minConnections;
	}
	public void setMinConnections(int val) {
		this.minConnections = val;
	}

    public int maxConnections;
	public int getMaxConnections() {
		return maxConnections;
	}
	public void setMaxConnections(int val) {
		this.maxConnections = val;
	}

    /**
     * The available, active and idle counts are set independently, and this class keeps no
     * relation among them or against maxConnections, so a reader should not assume they add up.
     */
    public int availableConnections;
	public int getAvailableConnections() {
		return availableConnections;
	}
	public void setAvailableConnections(int val) {
		this.availableConnections = val;
	}

    public int activeConnections;
	public int getActiveConnections() {
		return activeConnections;
	}
	public void setActiveConnections(int val) {
		this.activeConnections = val;
	}

    public int idleConnections;
	public int getIdleConnections() {
		return idleConnections;
	}
	public void setIdleConnections(int val) {
		this.idleConnections = val;
	}

    public int blockedRequestors;
	public int getBlockedRequestors() {
		return blockedRequestors;
	}
	public void setBlockedRequestors(int val) {
		this.blockedRequestors = val;
	}

    /**
     * These counters are plain int values stored as given, with no increment or reset logic in
     * this class.
     */
    public int connectionsServed;
	public int getConnectionsServed() {
		return connectionsServed;
	}
	public void setConnectionsServed(int val) {
		this.connectionsServed = val;
	}

    public int requestTimeouts;
	public int getRequestTimeouts() {
		return requestTimeouts;
	}
	public void setRequestTimeouts(int val) {
		this.requestTimeouts = val;
	}

    public int connectionCreateErrors;
	public int getConnectionCreateErrors() {
		return connectionCreateErrors;
	}
	public void setConnectionCreateErrors(int val) {
		this.connectionCreateErrors = val;
	}

    public int connectionUsageErrors;
	public int getConnectionUsageErrors() {
		return connectionUsageErrors;
	}
	public void setConnectionUsageErrors(int val) {
		this.connectionUsageErrors = val;
	}

}
