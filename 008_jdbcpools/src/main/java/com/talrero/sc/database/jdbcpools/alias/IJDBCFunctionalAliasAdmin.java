package com.talrero.sc.database.jdbcpools.alias;

import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolAdmin;

import javax.naming.Context;

/**
 * Functional alias management API. Handles creation, configuration, and removal
 * of registered functional aliases.
 *
 */

public interface IJDBCFunctionalAliasAdmin  {
   /**
    * Register the specified pool for use by this functional alias.
    * @param pool the connection pool.
    */
   void setPool(IJDBCConnectionPoolAdmin pool);

   /**
    * Obtain the pool registered for use by this functional alias.
    *
    * @return the assigned pool or <code>null</code> if none was set.
    */
   IJDBCConnectionPoolAdmin getPool();

   /**
    * Set the name of the alias.
    * @param name the name of the alias.
    */
   void setName(
      String name);

   /**
    * Obtain the name of the alias.
    * @return the name of the alias
    */
   String getName();

   /**
    * Set the user-provided description for the alias.
    * @param desc user-provided description of the alias.
    */
   void setDescription(String desc);

   /**
    * Obtain the user-provided description for the alias.
    * @return user-provided description of the alias.
    */
   String getDescription();

   /**
    * Set the user-provided version designation for the alias.
    * @param ver user-provided version of this alias.
    */
   void setVersion(String ver);

   /**
    * Obtain the user-provided version designation for the alias.
    * @return user-provided version of this alias.
    */
   String getVersion();

   /**
    * Obtain the auto-commit flag for this alias.
    * @return the value for the "autocommit" flag
    */
   boolean getAutocommit();

   /**
    * Set the auto-commit flag for this alias.
    * @param ac new value for the "autocommit" flag
    */
   void setAutocommit(boolean ac);

   /**
    * Obtain the current default transaction isolation level for this alias.
    * @return the current default transaction isolation level
    */
   JDBCFunctionalAliasConfig.TxnIsolationLevel getTxnIsolationLevel();

   /**
    * Set the default transaction isolation level for this alias.
    * The value is checked against the driver's support when
    * {@link IJDBCFunctionalAliasUser#getConnection this alias
    * is used for a connection}.
    *
    * @param til new default transaction isolation level
    */
   void setTxnIsolationLevel(JDBCFunctionalAliasConfig.TxnIsolationLevel til);

   /**
    * Obtain the readonly setting for connections obtained through this alias.
    * @return {@code true} if connections must be readonly
    */
   boolean getReadonly();

   /**
    * Change the readonly status for the connections obtained through this
    * alias.
    * @param ro new readonly status
    */
   void setReadonly(boolean ro);

   /**
    * Obtain the default catalog setting.
    * @return the currently-configured default catalog
    */
   String getCatalog();

   /**
    * Change the default catalog setting for connections obtained through
    * this alias.
    *
    * @param cat new default catalog
    */
   void setCatalog(String cat);

   /**
    * Save the current functional alias configuration to the provided file.
    *
    * @param fileName the name of the file into which to save the
    *                 configuration information,
    * @throws AliasConfigException if the information could not be saved.
    */
   void saveConfigurationToFile(
      String fileName)
   throws AliasConfigException;

   /**
    * Bind this functional alias to the provided JNDI context under
    * {@code java:webmethods/jdbc}.
    * The name under which the functional alias gets registered is the name
    * given to it during its configuration.
    *
    * @param rootContext the context in which the alias will be registered
    * @throws AliasConfigException if the binding operation could not be
    *         properly completed, or if the context is null.
    */
   void bindToJNDI(Context rootContext);

   /**
    * Unbind (unregister from the namespace) this functional alias from the
    * provided context.
    *
    * @param context the context from which to remove this functional alias
    * @throws AliasConfigException if the context is <code>null</code> or
    *                              if the functional alias could not be unbound
    */
   void unbind(Context context);
}
