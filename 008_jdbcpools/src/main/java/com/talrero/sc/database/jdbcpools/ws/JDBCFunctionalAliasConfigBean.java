/*
 * Carries one functional alias definition as a Serializable JavaBean for the alias configurator
 * interface. An alias names a pool through poolName and adds catalog, version and per-connection
 * settings on top of it. Every property is a public field with a plain getter and setter.
 */
package com.talrero.sc.database.jdbcpools.ws;

import java.io.Serializable;

/**
 * JavaBean with JDBC Functional Alias information for Web Services interface.
 *
 */
public class JDBCFunctionalAliasConfigBean implements Serializable {

    public static final long serialVersionUID = 1234L;

    public JDBCFunctionalAliasConfigBean(){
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

    /**
     * Holds the pool's name as text, not a reference to a pool bean, so a renamed or deleted pool
     * leaves this value unchanged.
     */
    public String poolName;
	public String getPoolName() {
		return poolName;
	}
	public void setPoolName(String val) {
		this.poolName = val;
	}

	public String catalogName;
	public String getCatalogName() {
		return catalogName;
	}
	public void setCatalogName(String val) {
		this.catalogName = val;
	}

    public String version;
	public String getVersion() {
		return version;
	}
	public void setVersion(String val) {
		this.version = val;
	}

    public String description;
	public String getDescription() {
		return description;
	}
	public void setDescription(String val) {
		this.description = val;
	}

	/**
	 * Kept as a String rather than an int isolation constant, and this class does no conversion.
	 */
	public String txnIsolationLevel;
	public String getTxnIsolationLevel() {
		return txnIsolationLevel;
	}
	public void setTxnIsolationLevel(String val) {
		this.txnIsolationLevel = val;
	}

    /**
     * With the getter named getIsAutoCommit, bean introspection sees a property called
     * isAutoCommit rather than autoCommit; the same holds for isReadOnly.
     */
    public boolean isAutoCommit;
	public boolean getIsAutoCommit() {
		return isAutoCommit;
	}
	public void setIsAutoCommit(boolean val) {
		this.isAutoCommit = val;
	}

    public boolean isReadOnly;
	public boolean getIsReadOnly() {
		return isReadOnly;
	}
	public void setIsReadOnly(boolean val) {
		this.isReadOnly = val;
	}

}
