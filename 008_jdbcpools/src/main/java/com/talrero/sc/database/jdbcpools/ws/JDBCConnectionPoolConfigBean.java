/*
 * Carries one connection pool's settings between the configurator interface and its callers as a
 * Serializable JavaBean. Every property is a public field paired with a plain getter and setter,
 * so it can be read or written either way, with no checking or conversion. Numeric fields start at
 * 0 and strings at null until set.
 */
package com.talrero.sc.database.jdbcpools.ws;

import java.io.Serializable;

/**
 * JavaBean with JDBC Connection Pool information for Web Services interface.
 *
 */
public class JDBCConnectionPoolConfigBean implements Serializable {

    /**
     * Java serialization compares this value when reading a stream; the other two beans hold the
     * same value, but each class is checked on its own.
     */
    public static final long serialVersionUID = 1234L;

    /**
     * The public no-argument constructor lets bean-based tooling create an empty instance and then
     * fill it through the setters.
     */
    public JDBCConnectionPoolConfigBean(){
    }

    public String name;
    public String getName() {
		return name;
	}
	public void setName(String val) {
		this.name = val;
	}

    public String fileName;
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String val) {
		this.fileName = val;
	}

    public String description;
	public String getDescription() {
		return description;
	}
	public void setDescription(String val) {
		this.description = val;
	}

    public String url;
	public String getUrl() {
		return url;
	}
	public void setUrl(String val) {
		this.url = val;
	}

	public String userId;
	public String getUserId() {
		return userId;
	}
	public void setUserId(String val) {
		this.userId = val;
	}

	public String password;
	public String getPassword() {
		return password;
	}
	public void setPassword(String val) {
		this.password = val;
	}

	public String passwordHandle;
	public String getPasswordHandle() {
		return passwordHandle;
	}
	public void setPasswordHandle(String val) {
		this.passwordHandle = val;
	}

	public String passmanId;
	public String getPassmanId() {
		return passmanId;
	}
	public void setPassmanId(String val) {
		this.passmanId = val;
	}

	public String driverClass;
	public String getDriverClass() {
		return driverClass;
	}
	public void setDriverClass(String val) {
		this.driverClass = val;
	}

	/**
	 * Nothing here rejects negative values or checks minConnections against maxConnections; for
	 * example, min 10 and max 5 are stored as given.
	 */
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

	public int idleSeconds;
	public int getIdleSeconds() {
		return idleSeconds;
	}
	public void setIdleSeconds(int val) {
		this.idleSeconds = val;
	}

	public int createAttempts;
	public int getCreateAttempts() {
		return createAttempts;
	}
	public void setCreateAttempts(int val) {
		this.createAttempts = val;
	}

	public int maxCachedStatements;
	public int getMaxCachedStatements() {
		return maxCachedStatements;
	}
	public void setMaxCachedStatements(int val) {
		this.maxCachedStatements = val;
	}

	/**
	 * These two fields are long and hold milliseconds, while idleSeconds is an int holding
	 * seconds, so a caller converting between them must scale by 1000.
	 */
	public long rampUpMilliseconds;
	public long getRampUpMilliseconds() {
		return rampUpMilliseconds;
	}
	public void setRampUpMilliseconds(long val) {
		this.rampUpMilliseconds = val;
	}

	public long backOffMilliseconds;
	public long getBackOffMilliseconds() {
		return backOffMilliseconds;
	}
	public void setBackOffMilliseconds(long val) {
		this.backOffMilliseconds = val;
	}

}
