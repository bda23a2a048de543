/*
 * Declares the configuration operations for functional aliases, each carried as a
 * JDBCFunctionalAliasConfigBean: create, load and delete by file name, save, delete by bean, list
 * all or a filtered subset, and validate. Every operation declares AliasConfigException.
 */
package com.talrero.sc.database.jdbcpools.ws;

import com.talrero.sc.database.jdbcpools.alias.AliasConfigException;

public interface IJDBCFunctionalAliasConfigurator {

	public JDBCFunctionalAliasConfigBean createAliasConfig() throws AliasConfigException;

	public JDBCFunctionalAliasConfigBean loadAliasConfig(String aliasFileName) throws AliasConfigException;

	public void saveAliasConfig(JDBCFunctionalAliasConfigBean configBean) throws AliasConfigException;

	public void deleteAliasConfig(String aliasFileName) throws AliasConfigException;

	public void deleteAliasConfig(JDBCFunctionalAliasConfigBean configBean) throws AliasConfigException;

	public JDBCFunctionalAliasConfigBean[] getAliasConfigs() throws AliasConfigException;

	/**
	 * The filter argument is typed Object, so this declaration fixes no type for what callers
	 * pass.
	 */
	public JDBCFunctionalAliasConfigBean[] getFilteredAliasConfigs(Object configurator) throws AliasConfigException;

	public void validate(JDBCFunctionalAliasConfigBean configBean) throws AliasConfigException;

}
