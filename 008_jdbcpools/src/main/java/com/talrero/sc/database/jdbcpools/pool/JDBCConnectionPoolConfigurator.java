/*
 * Translates between JDBC connection pool configuration files and transfer beans, and publishes
 * the offered driver classes with a sample connect URL for each. Creating, loading and listing go
 * through JDBCConnectionPoolConfig and then config2Bean, while saving, validating and testing go
 * the other way through bean2Config. Deletion is refused while any functional alias names the
 * pool, or while an in-memory pool of that name is not stopped. The driver table is a static map
 * filled once at class load, so its contents and order are fixed for the life of the class.
 */
package com.talrero.sc.database.jdbcpools.pool;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.database.jdbcpools.JDBCPools;
import com.talrero.sc.database.jdbcpools.JDBCPoolsAdmin;
import com.talrero.sc.database.jdbcpools.JDBCPoolsException;
import com.talrero.sc.database.jdbcpools.PoolNotInitializedException;
import com.talrero.sc.database.jdbcpools.alias.JDBCFunctionalAliasConfig;
import com.talrero.sc.database.jdbcpools.ws.IJDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.ws.JDBCConnectionPoolConfigBean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class JDBCConnectionPoolConfigurator implements
		IJDBCConnectionPoolConfigurator, Serializable {

	public static final long serialVersionUID = 1234L;
	/**
	 * BUNDLE_NAME and CLASS_LOADER are handed to each PoolConfigException thrown here so its
	 * message key can be resolved.
	 */
	private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
	private static final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader();

	/**
	 * The property is read only once, in the static block, so setting it after the class has
	 * loaded does not add the Sybase entry.
	 */
	public static final String ENABLE_SYBASE_PROP = "SCG_JDBC_SYBASE_SUPPORT";
	/**
	 * Maps driver class name to sample URL text; LinkedHashMap keeps insertion order, so
	 * getSupportedDrivers lists drivers in the order they are put below, with Sybase last when
	 * enabled.
	 */
	public static final Map<String, String> vendorInfo = new LinkedHashMap<String, String>();
	static {
		vendorInfo
				.put("com.wm.dd.jdbc.oracle.OracleDriver",
						"SAMPLE FORMAT: jdbc:wm:oracle://<server-name-or-IP-address>:<port>; ServiceName=<oracle-service-name> [;connectOption=value...]");
		vendorInfo
				.put("com.wm.dd.jdbc.db2.DB2Driver",
						"SAMPLE FORMAT: jdbc:wm:db2://<server-name-or-IP-address>:<port>; (DatabaseName=<database-name>|LocationName=<location-name>) [;connectOption=value...]");
		vendorInfo
				.put("com.wm.dd.jdbc.sqlserver.SQLServerDriver",
						"SAMPLE FORMAT: jdbc:wm:sqlserver://<server-name-or-IP-address>:<port>;DatabaseName=<database-name>[;connectOption=value...]");
		vendorInfo
				.put("com.wm.dd.jdbc.mysql.MySQLDriver",
						"SAMPLE FORMAT: jdbc:wm:mysql://<server-name-or-IP-address>:<port>;DatabaseName=<database-name>[;connectOption=value...]");
		vendorInfo
				.put("com.wm.dd.jdbc.postgresql.PostgreSQLDriver",
						"SAMPLE FORMAT: jdbc:wm:postgresql://<server-name-or-IP-address>:<port>;DatabaseName=<database-name>[;connectOption=value...]");
		vendorInfo
				.put("com.mysql.jdbc.Driver",
						"SAMPLE FORMAT: jdbc:mysql://<server-name-or-IP-address>:<port>/<database-name> [?connectOption=value...]");

		// The comparison ignores case, so "TRUE" or "True" enables Sybase; any other value, or an
		// absent property defaulting to "false", leaves six drivers.
		String sybaseSupport = System
				.getProperty(ENABLE_SYBASE_PROP, "false");
		if (sybaseSupport.equalsIgnoreCase("true")) {
			vendorInfo
					.put("com.wm.dd.jdbc.sybase.SybaseDriver",
							"SAMPLE FORMAT: jdbc:wm:sybase://<server-name-or-IP-address>:<port>; DatabaseName=<database-name> [;connectOption=value...]");
		}
	}

	public String[] getSupportedDrivers() {
		// Returns a new array of the map keys; with the property unset it has six entries.
		return (vendorInfo.keySet().toArray(new String[0]));
	}

	/**
	 * A null driver also misses in the LinkedHashMap lookup, so callers get the empty string,
	 * never null.
	 */
	public String getConnectUrlFormat(String driver) {
		String url = vendorInfo.get(driver);
		return (url != null ? url : ""); // else ignore unsupported driver
	}

	public JDBCConnectionPoolConfigBean createPoolConfig()
			throws PoolConfigException {
		// A default config with a null file name, so the bean carries no file until one is set;
		// savePoolConfig later writes to whatever fileName the bean holds.
		JDBCConnectionPoolConfig cfg = new JDBCConnectionPoolConfig();
		return config2Bean(cfg, null);
	}

	public JDBCConnectionPoolConfigBean loadPoolConfig(String fileName)
			throws PoolConfigException {
		JDBCConnectionPoolConfig cfg = new JDBCConnectionPoolConfig(fileName);
		return config2Bean(cfg, fileName);
	}

	public void savePoolConfig(JDBCConnectionPoolConfigBean cfgBean)
			throws PoolConfigException {
		JDBCConnectionPoolConfig cfg = bean2Config(cfgBean);
		// The target file comes from the bean, not from the pool name.
		cfg.storeToXML(cfgBean.fileName);
	}

	public void deletePoolConfig(String fileName) throws PoolConfigException {
		// The file is loaded first so its pool name is known for the alias and running-state
		// checks.
		JDBCConnectionPoolConfig cfg = new JDBCConnectionPoolConfig(fileName);
		if (cfg != null) {
			deletePoolConfig(cfg, fileName);
		}
	}

	public void deletePoolConfig(JDBCConnectionPoolConfigBean cfgBean)
			throws PoolConfigException {
		// A null bean is ignored without error.
		if (cfgBean != null) {
			JDBCConnectionPoolConfig cfg = new JDBCConnectionPoolConfig(cfgBean.fileName);
			deletePoolConfig(cfg, cfgBean.fileName);
		}
	}

	public JDBCConnectionPoolConfigBean[] getPoolConfigs()
			throws PoolConfigException {
		// A default config is used only to list files; each file is then reloaded through
		// loadPoolConfig so each bean keeps its own file name.
		JDBCConnectionPoolConfig cfg = new JDBCConnectionPoolConfig();
		String[] beanFiles = cfg.listConfigFiles();
		JDBCConnectionPoolConfigBean beans[] = new JDBCConnectionPoolConfigBean[beanFiles.length];

		for (int i = 0; i < beans.length; i++)
			beans[i] = loadPoolConfig(beanFiles[i]);
		return (beans);
	}

	/**
	 * Lookup a named pool configuration
	 * @param poolName The name of the pool
	 * @return The configuration for the pool. Null if pool not found.
	 * @throws PoolConfigException
	 */
	public JDBCConnectionPoolConfigBean getPoolConfig(String poolName)
			throws PoolConfigException {
		JDBCConnectionPoolConfigBean bean = null;

		// A null name returns null without reading any file; otherwise every configuration file is
		// reread on each call and the first bean whose name matches wins.
		if (poolName != null) {
			JDBCConnectionPoolConfigBean pools[] = getPoolConfigs();

			for (JDBCConnectionPoolConfigBean pool : pools) {
				if (poolName.equals(pool.getName())) {
					bean = pool;
					break;
				}
			}
		}
		return bean;
	}

	public void validate(JDBCConnectionPoolConfigBean cfgBean)
			throws PoolConfigException {
		// Going through bean2Config means the URL is stripped of control whitespace and empty
		// credentials are left unset before the checks run.
		JDBCConnectionPoolConfig cfg = bean2Config(cfgBean);
		cfg.validate();
	}

	/**
	 * Check to see if the specified pool has an associated JDBC functional
	 * alias.
	 * 
	 * @param poolName
	 *            The name of the pool to check
	 * @return True if there is an associated alias.
	 * @throws JDBCPoolsException
	 * 
	 */
	public boolean hasAssociatedAlias(String poolName) throws JDBCPoolsException {
		// The default alias config only lists the files; each listed file is then loaded and its
		// pool name compared case-sensitively, returning on the first match and false when the
		// listing is null or empty.
		JDBCFunctionalAliasConfig aCfg = new JDBCFunctionalAliasConfig();
		String[] aFiles = aCfg.listConfigFiles();

		if (aFiles != null) {
			// sequentially search, load and compare to see if the pool is referenced
			for (String af : aFiles) {
				aCfg = new JDBCFunctionalAliasConfig(af);
				if (aCfg.getPoolName().equals(poolName)) {
					return (true);
				}
			}
		}
		return false;
	}

	public boolean testConnection(JDBCConnectionPoolConfigBean cfgBean)
			throws PoolConfigException {
		JDBCConnectionPoolConfig cfg = bean2Config(cfgBean);
		// A fresh pool is built from the bean, so the test does not touch a pool already
		// registered under that name.
		JDBCConnectionPool pool = new JDBCConnectionPool(cfg);
		return (pool.test());
	}

	// ------------------ Private methods ------------------------

	private void deletePoolConfig(JDBCConnectionPoolConfig cfg, String fileName)
			throws PoolConfigException {
		// The alias check runs first, so key 2133 is reported even when the pool is also still
		// running.
		if (hasAssociatedAlias(cfg.getName())) {
			throw new PoolConfigException(BUNDLE_NAME, "2133", fileName,
					CLASS_LOADER);
		}

		// If the pools subsystem is not initialized, PoolNotInitializedException is swallowed and
		// deletion proceeds on the alias check alone.
		try {
			// check the in memory pool
			JDBCPoolsAdmin poolAdmin = JDBCPools.getPoolsAdmin();
			IJDBCConnectionPoolAdmin pool = poolAdmin.lookupPool(cfg.getName());

			if (pool != null) {
				int state = pool.getState();

				// only a closed pool (state 0) may be deleted
				if (state != IJDBCConnectionPoolAdmin.POOL_STATE_STOPPED) {
					throw new PoolConfigException(BUNDLE_NAME, "2132",
							fileName, CLASS_LOADER);
				}
			}
		} catch (PoolNotInitializedException e) {
			/* ignore exception here */
		}

		// ok good to delete
		if (!cfg.deleteConfig(fileName)) {
			// A false return from deleteConfig becomes key 2137, with the file name as its
			// parameter.
			throw new PoolConfigException(BUNDLE_NAME, "2137", fileName,
					CLASS_LOADER);
		}
	}

	/**
	 * Starts from a default config; user ID and password are copied only when non-empty, so null
	 * or "" leaves the default config's values in place.
	 */
	private JDBCConnectionPoolConfig bean2Config(
			JDBCConnectionPoolConfigBean bean) {
		JDBCConnectionPoolConfig cfg = new JDBCConnectionPoolConfig();

		cfg.setName(bean.name);
		cfg.setDescription(bean.description);
		cfg.setUrl(sanitizeUrl(bean.url));
		if (bean.userId != null && bean.userId.length() > 0) {
			cfg.setUserId(bean.userId);
		}
		if (bean.password != null && bean.password.length() > 0) {
			cfg.setPassword(bean.password);
		}
		cfg.setDriverClass(bean.driverClass);
		cfg.setMinConnections(bean.minConnections);
		cfg.setMaxConnections(bean.maxConnections);
		cfg.setIdleSeconds(bean.idleSeconds);
		cfg.setCreateAttempts(bean.createAttempts);
		cfg.setMaxCachedStatements(bean.maxCachedStatements);
		cfg.setRampUpMilliseconds(bean.rampUpMilliseconds);
		cfg.setBackOffMilliseconds(bean.backOffMilliseconds);

		return (cfg);
	}

	/**
	 * Copies every setting, the password included; the file name comes from the argument because
	 * the config object does not supply it here.
	 */
	private JDBCConnectionPoolConfigBean config2Bean(
			JDBCConnectionPoolConfig cfg, String fileName) {
		JDBCConnectionPoolConfigBean bean = new JDBCConnectionPoolConfigBean();

		bean.name = cfg.getName();
		bean.fileName = fileName;
		bean.description = cfg.getDescription();
		bean.url = cfg.getUrl();
		bean.userId = cfg.getUserId();
		bean.password = cfg.getPassword();
		bean.driverClass = cfg.getDriverClass();
		bean.minConnections = cfg.getMinConnections();
		bean.maxConnections = cfg.getMaxConnections();
		bean.idleSeconds = cfg.getIdleSeconds();
		bean.createAttempts = cfg.getCreateAttempts();
		bean.maxCachedStatements = cfg.getMaxCachedStatements();
		bean.rampUpMilliseconds = cfg.getRampUpMilliseconds();
		bean.backOffMilliseconds = cfg.getBackOffMilliseconds();

		return (bean);
	}

	private String sanitizeUrl(String url) {
		System.err.println("...Sanitizing " + url);
		return (url != null ? url.replaceAll("[\t\n\r\f]", "") : "");
	}
}
