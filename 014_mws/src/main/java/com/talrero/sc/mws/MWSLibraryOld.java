/*
 * Boots and stops an embedded portal system in library mode, configured entirely through JVM
 * system properties. init runs a fixed sequence: it registers a fallback global provider, writes
 * the library and phase-provider properties, registers a config locator or a default datasource,
 * sets the node name and registers a locator, then starts the portal and sets up the guest user.
 * The datasource path builds a ConnectionInfo either from individual database properties or from a
 * named JDBC pool alias, and picks the database type by substring. Both init and shutdown are
 * synchronized on the class and use portal state 3 to skip repeated calls.
 */
package com.talrero.sc.mws;

import com.talrero.caf.common.StringTools;
import com.talrero.portal.service.global.IGlobalProvider;
import com.talrero.portal.service.global.impl.GlobalProvider;
import com.talrero.portal.service.meta2.MetaException;
import com.talrero.portal.service.sql.core.ConnectionInfo;
import com.talrero.portal.service.sql.core.ConnectionManager;
import com.talrero.portal.service.sql.core.provider.pool.SharedJDBCPoolConnectionProvider;
import com.talrero.portal.system.PortalSystem;
import com.talrero.portal.system.impl.SimpleComponentData;
import com.talrero.rtl.io.StringOutputStream;
import com.talrero.rtl.locator.impl.ClassLocator;
import com.talrero.rtl.locator.impl.FileLocator;
import com.talrero.rtl.util.FileUtil;
import com.talrero.sc.StringUtils;
import com.talrero.sc.database.jdbcpools.JDBCPools;
import com.talrero.sc.database.jdbcpools.alias.IJDBCFunctionalAliasUser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MWSLibraryOld implements LibraryConstants {

    private static Logger logger = LoggerFactory.getLogger(MWSLibraryOld.class);

    /**
     * Created at most once per successful load and reused by later init calls; reset to null when
     * loading fails, so the next call tries again.
     */
    private static IGlobalProvider fallbackGlobalProvider;

    private static final int MAX_WAIT_MINUTES = 10;

    /**
     * Initializes the portal system.
     */
    public static synchronized void init() throws Exception {
        // ignore multiple init calls
        if (PortalSystem.getState() == 3) {
            return;
        }

        // Every configuration step here runs before PortalSystem.main, so the provider, system
        // properties, datasource and node name are already in place when the portal starts.
        loadFallbackGlobalProvider();
        setFlags();

        initDbConnection();

        configureClusterServerName();

        // start portal system
        PortalSystem.main(null);
        // remember guest with full guest permission
        PortalSystem.initGuestUser();

    }

    /**
     * Builds a GlobalProvider from the class-path global.xml only once, then registers it under
     * the name "global" only when no IGlobalProvider is registered yet, so a provider registered
     * elsewhere takes precedence.
     */
    private static void loadFallbackGlobalProvider() {
        if (fallbackGlobalProvider == null) {

            try {
                fallbackGlobalProvider = new GlobalProvider();
                Map<String, Object> data = new HashMap<String, Object>();

                data.put("name", "global");
                data.put("configFile", "class:/mws-config/global.xml");

                fallbackGlobalProvider.init(new SimpleComponentData(data, fallbackGlobalProvider), null);
            } catch (Throwable e) {
                logger.warn("Unable to load fallback IGlobalProvider", e);
                fallbackGlobalProvider = null;
            }
        }
        if (PortalSystem.getComponentProvider(IGlobalProvider.class) == null && fallbackGlobalProvider != null) {
            PortalSystem.addComponentProvider("global", fallbackGlobalProvider);
        }

    }

    public static synchronized void shutdown() {
        // ignore multiple shutdown calls
        if (PortalSystem.getState() != 3) {
            return;
        }

        // The current context class loader is saved first and restored in the finally block, so it
        // is put back even when the portal shutdown throws.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            // in library mode, shut down with the library's class loader
            if (StringTools.notEmpty(System.getProperty("com.talrero.library.mode"))) {
                Thread.currentThread().setContextClassLoader(MWSLibrary.class.getClassLoader());
            }
            PortalSystem.getPortalSystem().shutdown();
        }
        finally {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
    }

    /**
     * init calls this before PortalSystem.main, so these values are already set when the portal
     * reads its configuration.
     */
    private static void setFlags() {

        // always indicate that the library is activated
        System.setProperty("com.talrero.library.mode", "true");
        maybeSetTELibraryMode();

        System.setProperty("portal.phaseProvider.class",
                "com.talrero.portal.system.init.impl.ClusterPhaseProviderIS");
        System.setProperty("portal.phaseProvider.config", "class:/mws-config/phaseProvider.xml");

        System.setProperty("portal.properties", "class:/mws-config/portal.properties");

    }


    /**
     * Enables task library mode only when watt.server.port is set and the deploy task class can be
     * loaded. An explicit task.library.mode.enable of "false" in any case keeps it off. Any other
     * value, or none, is overwritten with "true".
     */
    private static boolean maybeSetTELibraryMode() {
        if (System.getProperty("watt.server.port") != null) {
            try {
                Class.forName("com.talrero.portal.bizPolicy.biz.install.impl.DeployTaskComponentsWithDependenciesIS");
                String override = System.getProperty("task.library.mode.enable", "true");
                if ("false".equalsIgnoreCase(override)) {
                    System.out.println("Task Engine turned off by override");
                    return false;
                } else {
                    System.out.println("CDS and TaskEngine initialization");
                    System.setProperty("task.library.mode.enable", "true");
                    return true;
                }
            } catch (ClassNotFoundException cnfe) {
                System.out.println("Plain CDS initialization in IS");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The node name is host-specific in task engine library mode. For example, canonical host
     * hostA with watt.server.port 5555 gives hostA-node5555. Otherwise it is the fixed name $cds.
     */
    private static void configureClusterServerName() throws UnknownHostException, IOException {
        if (PortalSystem.isTELibrary()) {
            System.setProperty("portal.node.name",
                    InetAddress.getLocalHost().getCanonicalHostName() + "-node" + System.getProperty("watt.server.port"));
        } else {
            System.setProperty("portal.node.name", "$cds");
        }

        // register the "deploytemp" locator
        FileUtil.getStreamLocatorFactory().registerLocator(new ClassLocator(
                "deploytemp", "deploytemp:/"));
        return;
    }

    /**
     * Picks one source by precedence: an install directory wins over a database URL, which wins
     * over a pool alias. If none of the three properties is set, nothing is registered here.
     */
    private static void initDbConnection() throws IOException, MetaException, ClassNotFoundException {

        if (System.getProperty("com.talrero.sc.mws.install.dir") != null) {
            String mwsInstallDir = System.getProperty("com.talrero.sc.mws.install.dir");
            // Backslashes are converted first so the directory can be joined with the
            // MWS/server/default/config subpath and normalized, which removes . and .. segments.
            mwsInstallDir = mwsInstallDir.replace('\\', '/');
            mwsInstallDir = Paths.get(mwsInstallDir, "MWS/server/default/config").normalize().toString();
            FileUtil.getStreamLocatorFactory().registerLocator(new FileLocator(mwsInstallDir,
                    "mwsconfig:/"));
        } else if (System.getProperty("com.talrero.sc.mws.db.url") != null) {
            initDefaultDatasource();
        } else if (System.getProperty("com.talrero.sc.mws.jdbc.pool.alias") != null) {
            // This is a variation of the previous (use a configured JDBC pool)
            initDefaultDatasourceAlias();
        }
    }

    /**
     * Opens one connection through the alias only to read the database product name, which decides
     * the database type. The connection is closed by try-with-resources, and the registered
     * datasource then refers to the pool through the ALIASNAME parameter.
     */
    private static void initDefaultDatasourceAlias()
            throws ClassNotFoundException, IOException, MetaException {
        String aliasName = System.getProperty("com.talrero.sc.mws.jdbc.pool.alias");
        IJDBCFunctionalAliasUser alias = JDBCPools.getPoolsUser().lookupAlias(aliasName);

        if(alias == null) {
            // Thrown before the try block, so it reaches the caller unwrapped, unlike failures
            // during the connection step.
            throw new MWServerException(Messages.AliasNotFound, new Object[] {aliasName});
        }
        try {
            try (Connection conn = alias.getConnection(aliasName)) {
                DatabaseMetaData metaData = conn.getMetaData();
                ConnectionInfo connInfo = new ConnectionInfo("default", "default", true, getDbTypeFromDriver(metaData
                        .getDatabaseProductName().toLowerCase()), null,
                        SharedJDBCPoolConnectionProvider.class.getName(),
                        "ALIASNAME=" + aliasName);
                ConnectionManager.registerNewDatasource(connInfo, false);
            }
        } catch (Exception e) {
            // Any failure, including an unsupported product name, is rewrapped;
            // MWServerException(Throwable) reports the innermost cause.
            throw new MWServerException(e);
        }
    }

    /**
     * Serializes the pool parameters as properties text and uses it as the ConnectionInfo
     * parameter string. The connection is tested before registration, so a bad URL or bad
     * credentials make init throw instead of registering the datasource.
     */
    private static void initDefaultDatasource() throws MetaException {
        Properties params = new Properties();
        String driver = System.getProperty("com.talrero.sc.mws.db.driver");
        params.put("CACHESTATEMENT", Boolean.toString(true));
        // Timeouts are in seconds and capped at MAX_WAIT_MINUTES, that is 600 seconds; the
        // connection counts below have no cap.
        params.put("CLEANUPPERIOD", retrieveSystemProperty("com.talrero.sc.mws.db.cleanup.period", 10, MAX_WAIT_MINUTES));
        params.put("USER", System.getProperty("com.talrero.sc.mws.db.user"));
        params.put("IDLETIMEOUT", retrieveSystemProperty("com.talrero.sc.mws.db.idle.timeout", 60, MAX_WAIT_MINUTES));
        params.put("MAXWAITTIME", retrieveSystemProperty("com.talrero.sc.mws.db.max.waittime", 90, MAX_WAIT_MINUTES));
        params.put("MINCONNECTIONS", retrieveSystemProperty("com.talrero.sc.mws.db.connections.min", 1));
        params.put("DRIVER", driver);
        params.put("URL", System.getProperty("com.talrero.sc.mws.db.url"));
        params.put("PASSWORD", System.getProperty("com.talrero.sc.mws.db.password"));
        params.put("MAXCONNECTIONS", retrieveSystemProperty("com.talrero.sc.mws.db.connections.max", 100));
        try (StringOutputStream strParams = new StringOutputStream()) {
            params.store(strParams, "");
            ConnectionInfo connInfo = new ConnectionInfo("default", "default", true, getDbTypeFromDriver(driver),
                    null, null, strParams.toString());
            ConnectionManager.testConnection(connInfo);
            ConnectionManager.registerNewDatasource(connInfo, false);
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }

    /**
     * Checks are ordered and the first match wins. Matching is case-sensitive: the alias path
     * passes a lower-cased product name, while the driver path passes the driver property as
     * given. Text matching none of the names throws MWServerException.
     */
    private static String getDbTypeFromDriver(String text) {
        if (text.indexOf("oracle") >= 0) {
            return "oracle";
        } else if (text.indexOf("sqlserver") >= 0 || text.indexOf("sql server") >= 0 || text.indexOf("azure") >= 0) {
            return "ms";
        } else if (text.indexOf("db2") >= 0) {
            return "db2";
        } else if (text.indexOf("sybase") >= 0) {
            return "sybase";
        } else if (text.indexOf("mysql") >= 0) {
            return "mysql";
        } else if (text.indexOf("postgresql") >= 0) {
            return "postgresql";
        } else {
            throw new MWServerException(Messages.UnsupportedDriver, new Object[] {text});
        }
    }

    private static String retrieveSystemProperty(String systemPropertyName, int defaultValue) {

        // -1 means that numeric value of property can be any positive integer
        return retrieveSystemProperty(systemPropertyName, defaultValue, -1);
    }

    /**
     * The result is always a decimal string. Example with default 90 and a limit of 10 minutes:
     * "90000" is above 1000, so it becomes 90 seconds and is kept; "700000" becomes 700, which
     * exceeds 600, so 90 is returned; "abc" falls back to 90 before the checks run. The
     * millisecond rule also applies to uncapped counts, so 5000 becomes 5.
     */
    private static String retrieveSystemProperty(String systemPropertyName, int defaultValue,
                                                 @SuppressWarnings("SameParameterValue") int maxAcceptableInMinutes) {
        int intValue = defaultValue;
        String strValue = System.getProperty(systemPropertyName);

        // A missing or empty value returns the default directly, skipping the millisecond and
        // limit checks.
        if (StringUtils.isEmpty(strValue)) {
            logger.info("No value provided for [" + systemPropertyName + "]. Default value [" +
                    intValue + "] is used.");
            return String.valueOf(intValue);
        }

        //try to convert string value into int or fall back to default
        try {
            intValue = Integer.parseInt(strValue);
        } catch (NumberFormatException nfe) {
            logger.info(
                    "[" + strValue + "] is not a positive integer for [" + systemPropertyName + "]. The default value [" +
                            intValue + "] is used.");
        }

        // Guess that if value is greater than 1000 seconds, then it's been
        // passed in as milliseconds and convert to seconds.
        if (intValue > 1000) {
            logger.info("[" + systemPropertyName + "] appears to be passed in milliseconds (" +
                         intValue + "), degrading to seconds - " + intValue / 1000);
            intValue = intValue / 1000;
        }

        // check for unacceptable too big values - if > threshold then use default value instead
        if (maxAcceptableInMinutes != -1 && intValue > maxAcceptableInMinutes * 60) {
            intValue = defaultValue;
            logger.warn(
                    "[" + systemPropertyName + "] exceeds tolerance level of " + maxAcceptableInMinutes +
                            " minutes, falling back to default " + defaultValue + " seconds ");
        }

        return String.valueOf(intValue);
    }

}
