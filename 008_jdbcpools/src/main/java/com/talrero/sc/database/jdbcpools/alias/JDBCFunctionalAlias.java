package com.talrero.sc.database.jdbcpools.alias;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.database.jdbcpools.PoolUserException;
import com.talrero.sc.database.jdbcpools.connection.IJDBCPooledConnection;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolAdmin;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolUser;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPool;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Implementation of the admin and user end of a functional alias.
 *
 */

public final class JDBCFunctionalAlias
   implements IJDBCFunctionalAliasAdmin,
              IJDBCFunctionalAliasUser {
   /**
    * Name of file and package of bundle.
    */
   private final String BUNDLE_NAME =
      ResourceHelper.getBundleName(this);

   /**
    * Classloader used for reading files.
    */
   private final ClassLoader CLASS_LOADER =
      ResourceHelper.getClassLoader();

   /**
    * Reference to pool bound to alias.
    */
   private JDBCConnectionPool _pool = null;

   /**
    * Reference to the configuration structure.
    */
   private JDBCFunctionalAliasConfig _config = null;

   /**
    * Create a functional alias that is not fully bound.
    */
   private JDBCFunctionalAlias() {
      // This leaves _pool and _config null. Every public method reads _config, so such an instance
      // cannot be used until _config is assigned.
      super();
   }

   /**
    * Create a functional alias from the specified file.
    *
    * @param xmlFile the XML configuration file.
    * @throws AliasConfigException if the configuration was invalid.
    */
   public JDBCFunctionalAlias(
      String xmlFile
   )
   throws AliasConfigException {
      super();

      _config = new JDBCFunctionalAliasConfig(xmlFile);
      // The configuration read from the file is validated before the alias is usable; an invalid
      // file makes construction fail.
      _config.validate();
   }

   /**
    * Create a functional alias based on the configuration provided and using
    * the pool provided.
    * @param config the alias configuration structure
    * @param pool   the pool to bind to the alias
    */
   public JDBCFunctionalAlias(
      JDBCFunctionalAliasConfig config,
      IJDBCConnectionPoolAdmin pool
   )
   throws AliasConfigException {
      super();

      if(config != null) {
         // _config must be set before setPool, because setPool writes the pool name into it.
         _config = new JDBCFunctionalAliasConfig(config);
         // With a null pool the alias stays unbound, and getConnection and releaseConnection fail
         // until setPool is called.
         if(pool != null) {
            this.setPool(pool);
         }
         // Validation runs after setPool, so the pool name it sees is that of the pool just bound.
         _config.validate();
      } else {
         // A null configuration is rejected here rather than left to fail later on a null _config.
         throw new AliasConfigException(BUNDLE_NAME,
                                        "0105",
                                        CLASS_LOADER);
      }
   }

      /*----------------------------------------------------------------------*/
      /*                         Admin Interface                              */
      /*----------------------------------------------------------------------*/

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
   @Override
   public void bindToJNDI(Context rootContext)
   throws AliasConfigException {
      // Checked before anything else, so a null context never reaches the lookups below.
      if(rootContext == null) {
         throw new AliasConfigException(BUNDLE_NAME,
                                        "0116",
                                        CLASS_LOADER);
      }

      String aliasName = _config.getName();
      JDBCPortableAlias pa = new JDBCPortableAlias(aliasName);
      // childContext always holds the deepest level of java:webmethods/jdbc found so far, and each
      // catch below creates the missing levels from it. For example, if java:webmethods exists but
      // jdbc does not, the lookup at the third step fails while childContext is java:webmethods,
      // so only jdbc is created before the bind.
      Context childContext = rootContext;
      try {
         // create whichever part of java:webmethods/jdbc is missing
         try {
            childContext = (Context) rootContext.lookup("java:");
         } catch(NameNotFoundException nnfe) {
            childContext.createSubcontext("java:")
                        .createSubcontext("webmethods")
                        .createSubcontext("jdbc")
                        .bind(aliasName,
                              pa);
            // The alias has been bound into freshly created subcontexts, so there is nothing
            // further to look up.
            return;
         }
         try {
            childContext = (Context) rootContext.lookup("java:webmethods");
         } catch(NameNotFoundException nnfe) {
            childContext.createSubcontext("webmethods")
                        .createSubcontext("jdbc")
                        .bind(aliasName,
                              pa);
            return;
         }
         try {
            childContext = (Context) rootContext.lookup("java:webmethods/jdbc");
         } catch(NameNotFoundException nnfe) {
            childContext.createSubcontext("jdbc")
                        .bind(aliasName,
                              pa);
            return;
         }
         try {
            // This lookup only decides between rebind and bind. Binding over an existing name
            // would fail, so an existing entry is replaced instead.
            rootContext.lookup("java:webmethods/jdbc/" + aliasName);
            // alias already bound: replace it
            childContext.rebind(aliasName,
                                pa);
         } catch(NameNotFoundException nnfe) {
            // alias not bound yet
            childContext.bind(aliasName,
                              pa);
         }
      } catch(NamingException ne) {
         // Any other naming failure, at any step, is reported as an alias error naming the alias.
         throw new AliasConfigException(BUNDLE_NAME,
                                        "0117",
                                        aliasName,
                                        CLASS_LOADER);
      }
   }

   /**
    * Unbind (unregister from the namespace) this functional alias from the
    * provided context.
    *
    * @param context the context from which to remove this functional alias
    * @throws AliasConfigException if the context is {@code null} or
    *                              if the functional alias could not be unbound
    */
   @Override
   public void unbind(
      Context context
   )
   throws AliasConfigException {
      // A null context is rejected with the same message as in bindToJNDI.
      if(context == null) {
         throw new AliasConfigException(BUNDLE_NAME,
                                        "0116",
                                        CLASS_LOADER);
      }

      String aliasName = _config.getName();
      try {
         // The full name is resolved relative to the given context. Only the alias entry is
         // removed; the java:webmethods/jdbc subcontexts remain.
         context.unbind("java:webmethods/jdbc/" + aliasName);
      } catch(NameNotFoundException nnfe) {
         // nothing needs to be done since it's not
         // found - it's already been unbound.
      } catch(NamingException ne) {
         throw new AliasConfigException(BUNDLE_NAME,
                                        "0118",
                                        aliasName,
                                        CLASS_LOADER);
      }
   }

   /**
    * Register the specified pool for use by this functional alias.
    * @param pool the connection pool.
    */
   @Override
   public void setPool(
      IJDBCConnectionPoolAdmin pool
   ) {
      // Any implementation other than JDBCConnectionPool fails this cast. A null pool clears both
      // the pool and the configured pool name.
      _pool = (JDBCConnectionPool) pool;

      if(_pool != null) {
         // This keeps the pool name in the configuration in step with _pool, so getPoolName and
         // the saved file report the bound pool.
         _config.setPoolName(_pool.getName());
      } else {
         _config.setPoolName(null);
      }
   }

   /**
    * Obtain the pool registered for use by this functional alias.
    *
    * @return the assigned pool or <code>null</code> if none was set.
    */
   @Override
   public IJDBCConnectionPoolAdmin getPool() {
      return _pool;
   }

   /**
    * Set the name of the alias.
    * @param aliasName the name of the alias.
    * @throws AliasConfigException if the name is invalid.
    */
   @Override
   public void setName(
      String aliasName
   )
   throws AliasConfigException {
      _config.setName(aliasName);
   }

   /**
    * Set the user-provided description for the alias.
    * @param desc user-provided description of the alias.
    */
   @Override
   public void setDescription(
      String desc
   ) {
      _config.setDescription(desc);
   }

   /**
    * Set the user-provided version designation for the alias.
    * @param ver user-provided version of this alias.
    */
   @Override
   public void setVersion(
      String ver
   ) {
      _config.setVersion(ver);
   }

   /**
    * Set the auto-commit flag for this alias.
    * @param ac new value for the "autocommit" flag
    */
   @Override
   public void setAutocommit(
      boolean ac
   ) {
      _config.setAutocommit(ac);
   }

   /**
    * Set the default transaction isolation level for this alias.
    * The value is checked against the driver's support when
    * {@link IJDBCFunctionalAliasUser#getConnection this alias
    * is used for a connection}.
    *
    * @param til new default transaction isolation level
    */
   @Override
   public void setTxnIsolationLevel(
      JDBCFunctionalAliasConfig.TxnIsolationLevel til
   ) {
      _config.setTxnIsolationLevel(til);
   }

   /**
    * Change the readonly status for the connections obtained through this
    * alias.
    * @param ro new readonly status
    */
   @Override
   public void setReadonly(
      boolean ro
   ) {
      _config.setReadonly(ro);
   }

   /**
    * Change the default catalog setting for connections obtained through
    * this alias.
    *
    * @param cat new default catalog
    */
   @Override
   public void setCatalog(
      String cat
   ) {
      _config.setCatalog(cat);
   }

   /**
    * Save the current functional alias configuration to the provided file.
    *
    * @param fileName the name of the file into which to save the
    *                 configuration information,
    * @throws AliasConfigException if the information could not be saved.
    */
   @Override
   public void saveConfigurationToFile(
      String fileName
   )
   throws AliasConfigException {
      _config.storeToXML(fileName);
   }

      /*----------------------------------------------------------------------*/
      /*                         User Interface                               */
      /*----------------------------------------------------------------------*/

   /**
    * Obtain the name of the alias.
    *
    * @return the name of the alias
    */
   @Override
   public String getName() {
      return _config.getName();
   }

   /**
    * Obtain the user-provided description for the alias.
    * @return user-provided description of the alias.
    */
   @Override
   public String getDescription() {
      return _config.getDescription();
   }

   /**
    * Obtain the version of this alias as provided by the user.
    * @return version of this alias as provided by the user.
    */
   @Override
   public String getVersion() {
      return _config.getVersion();
   }

   /**
    * Obtain the name of the pool bound to this alias.
    *
    * @return the name of the pool bound to this alias.
    */
   @Override
   public String getPoolName() {
      return _config.getPoolName();
   }

   /**
    * Obtain the auto-commit flag for this alias.
    * @return the value for the "autocommit" flag
    */
   @Override
   public boolean getAutocommit() {
      return _config.getAutocommit();
   }

   /**
    * Obtain the default transaction isolation level for this alias.
    * @return the configured transaction isolation level
    */
   @Override
   public JDBCFunctionalAliasConfig.TxnIsolationLevel getTxnIsolationLevel() {
      return _config.getTxnIsolationLevel();
   }

   /**
    * Obtain the readonly status for connections obtained through this alias.
    * @return {@code true} if connections must be read-only
    */
   @Override
   public boolean getReadonly() {
      return _config.getReadonly();
   }

   /**
    * Obtain the default catalog assigned to this alias.
    * @return the default catalog
    */
   @Override
   public String getCatalog() {
      return _config.getCatalog();
   }

   /**
    * Obtain the pool used by this alias.
    *
    * @return the pool used by this alias
    */
   @Override
   public IJDBCConnectionPoolUser getPoohl() {
      // This returns the same pool object as getPool, seen through its user interface.
      return _pool;
   }

   /**
    * Retrieve a pooled JDBC connection from this alias for use.
    * @param clientId string uniquely identifying the component that requested
    *                 the connection (used for debugging purposes).
    * @return the requested pooled connection object.
    * @throws AliasConfigException When it is impossible to gain access to
    *                              the connection for some reason.
    * @throws PoolUserException    When the pool-specific error occurs
    *
    * @see #releaseConnection(IJDBCPooledConnection)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException, boolean)
    */
   @Override
   public IJDBCPooledConnection getConnection(
      String clientId
   )
   throws AliasConfigException, PoolUserException {
      // A wait of 0 seconds is passed to the pool; what 0 means is decided by the pool.
      return getConnection(clientId, 0);
   }

   /**
    * Retrieve a pooled JDBC connection from this alias for use.
    * @param clientId string uniquely identifying the component that requested
    *                 the connection (used for debugging purposes).
    * @param waitForConnectionSec the number of seconds to wait for a
    *                             connection.
    * @return the requested pooled connection object.
    * @throws AliasConfigException When it is impossible to gain access to
    *                              the connection for some reason.
    * @throws PoolUserException    When the pool-specific error occurs
    *
    * @see #releaseConnection(IJDBCPooledConnection)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException, boolean)
    */
   @Override
   public IJDBCPooledConnection getConnection(
      String clientId,
      int waitForConnectionSec
   )
   throws AliasConfigException, PoolUserException {
      // Checked before asking the pool, so an alias without a pool fails with an error naming the
      // alias.
      if(_pool == null) {
         throw new AliasConfigException(BUNDLE_NAME,
                                        "0106",
                                        getName(),
                                        CLASS_LOADER);
      }
      // The alias name is passed along with clientId, so the pool can tell which alias requested
      // the connection.
      IJDBCPooledConnection conn =
         _pool.getConnection(getName(),
                             clientId,
                             waitForConnectionSec);
      // If configuring the connection fails, it is returned to the pool before the exception
      // propagates, so a failed checkout does not keep it out of the pool.
      try {
         this.configureConnection(conn);
         return conn;
      } catch(AliasConfigException ce) {
         _pool.releaseConnection(conn);
         throw ce;
      } catch(SQLException e) {
         // The SQLException is handed to the pool as badness, and is kept as the cause of the
         // alias error.
         _pool.releaseConnection(conn, e);
         throw new AliasConfigException(BUNDLE_NAME,
                                        "0108",
                                        new Object[]{e.getLocalizedMessage()},
                                        e,
                                        CLASS_LOADER);
      }
   }

   /**
    * Return the specified pooled connection to the pool for this alias
    * when the pooled connection is no longer needed.
    *
    * @param conn the connection to return to the pool.
    * @throws AliasConfigException when the configuration of the alias
    *                              is incorrect
    * @throws PoolUserException    when the pool realizes a problem
    *
    * @see #getConnection(String)
    * @see #getConnection(String,int)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException, boolean)
    */
   @Override
   public void releaseConnection(
      IJDBCPooledConnection conn
   )
   throws AliasConfigException, PoolUserException {
      // No error is reported to the pool.
      this.releaseConnection(conn, null);
   }

   /**
    * Return the specified pooled connection to the pool for this alias
    * when the pooled connection is no longer needed and an error occurred
    * while using it.
    *
    * @param conn    the connection to return to the pool.
    * @param badness optional exception that can be used to make an assesment
    *                of pool usage.
    * @throws AliasConfigException when the configuration of the alias
    *                              is incorrect
    * @throws PoolUserException    when the pool realizes a problem
    *
    * @see #getConnection(String)
    * @see #getConnection(String,int)
    * @see #releaseConnection(IJDBCPooledConnection)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException, boolean)
    */
   @Override
   public void releaseConnection(
      IJDBCPooledConnection conn,
      SQLException badness
   )
   throws AliasConfigException, PoolUserException {
      // The connection is not flushed.
      this.releaseConnection(conn, badness, false);
   }

   /**
    * Return the specified pooled connection to the pool for this alias
    * when the pooled connection is no longer needed and an error occurred
    * while using it.
    *
    * @param conn    the connection to return to the pool.
    * @param flush   request the flushing the connection content.
    * @param badness optional exception that can be used to make an assesment
    *                of pool usage.
    * @throws AliasConfigException when the configuration of the alias
    *                              is incorrect
    * @throws PoolUserException    when the pool realizes a problem
    *
    * @see #getConnection(String)
    * @see #getConnection(String,int)
    * @see #releaseConnection(IJDBCPooledConnection)
    * @see #releaseConnection(IJDBCPooledConnection, SQLException)
    */
   @Override
   public void releaseConnection(
      IJDBCPooledConnection conn,
      SQLException          badness,
      boolean               flush
   )
   throws AliasConfigException, PoolUserException {
      // Same check as in getConnection; releasing through an alias with no pool fails.
      if(_pool == null) {
         throw new AliasConfigException(BUNDLE_NAME,
                                        "0106",
                                        this.getName(),
                                        CLASS_LOADER);
      }
      _pool.releaseConnection(conn, badness, flush);
   }

   /*----------------------------------------------------------------------*/
   /*                        Private Methods                               */
   /*----------------------------------------------------------------------*/

   /**
    * Configure the provided connection as needed by this alias.
    *
    * @param conn the pooled connection
    * @throws AliasConfigException if the alias cannot be configured properly
    *                              on the provided connection.
    * @throws SQLException         if logical problems occur
    */
   private void configureConnection(
      IJDBCPooledConnection conn
   )
   throws AliasConfigException, SQLException {
      // A null connection is left unconfigured and is returned to the caller as is.
      if(conn != null) {
         // Auto-commit and read-only are applied on every checkout, so the alias settings replace
         // whatever the connection carried.
         conn.setAutoCommit(_config.getAutocommit());
         conn.setReadOnly(_config.getReadonly());

         DatabaseMetaData dbmd = conn.getMetaData();
         JDBCFunctionalAliasConfig.TxnIsolationLevel til = _config.getTxnIsolationLevel();
         // UNDEFINED leaves the connection's isolation level as the driver set it.
         if(til != JDBCFunctionalAliasConfig.TxnIsolationLevel.UNDEFINED) {
            // Support is checked first, so an unsupported level fails with an alias error naming
            // the level and the driver.
            if(!(dbmd.supportsTransactionIsolationLevel(til.getLevel()))) {
               // the driver does not support the configured isolation level
               throw new AliasConfigException(BUNDLE_NAME,
                                              "0109",
                                              new Object[]{til, dbmd.getDriverName()},
                                              CLASS_LOADER);
            }
            conn.setTransactionIsolation(til.getLevel());
         }

         String cat = _config.getCatalog();
         // _config.getCatalog must not return null here. An empty catalog keeps the connection's
         // own catalog.
         if(cat.length() > 0) {
            // A catalog is refused on Oracle connections. Auto-commit, read-only and isolation
            // have already been applied by this point; getConnection releases the connection when
            // this exception is thrown.
            if(conn.dbIsOracle()) {
               throw new AliasConfigException(BUNDLE_NAME,
                                              "0110",
                                              dbmd.getDriverName(),
                                              CLASS_LOADER);
            }
            conn.setCatalog(cat);
         }
      }
   }
}
