/*
 * Starts and stops the MWS library and, on first start, loads cluster settings from the MWS
 * database into system properties. init() first delegates to MWSLibraryOld and records the outcome
 * in LibraryServerStatus. Unless a config directory property is set, it then takes database
 * connection details from an install directory's mws.db.xml, direct system properties, or a JDBC
 * pool alias, in that order of precedence. It opens a JDBC connection, reads the base64-encoded
 * cluster.xml and systemProperties.properties rows from MWS_CONFIG, and copies selected values
 * into system properties through the SAX handlers below. The static isInitialized flag, changed by
 * init() and shutdown() under the class lock, stops setup from running twice.
 */
package com.talrero.sc.mws;

import com.talrero.caf.common.CipherUtil;
import com.talrero.portal.system.PortalSystem;
import com.talrero.rtl.encode.Base64;
import com.talrero.rtl.util.runtime.RuntimeUtil;
import com.talrero.sc.database.jdbcpools.JDBCPools;
import com.talrero.sc.database.jdbcpools.alias.IJDBCFunctionalAliasAdmin;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolAdmin;
import com.talrero.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Entry points for initializing and shutting down the MWS library.
 */
public class MWSLibrary {

    /**
     * Set only at the end of a completed init() and cleared by shutdown(); both run under the
     * class lock, but isInitialized() reads it without locking.
     */
    private static boolean isInitialized = false;
    /**
     * Created lazily on the first init() and kept across shutdown(), so a later init() reuses the
     * same logger; it stays null if init() was never called.
     */
    private static WmJournalLogger journalLogger = null;

    public static final String SYSTEM_PROP_MWS_INSTALL_DIR = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_MWS_INSTALL_DIR;

    public static final String SYSTEM_PROP_JDBC_POOL_ALIAS = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_JDBC_POOL_ALIAS;

    public static final String SYSTEM_PROP_DB_URL = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_DB_URL;

    public static final String SYSTEM_PROP_DB_DRIVER = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_DB_DRIVER;

    public static final String SYSTEM_PROP_DB_USER = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_DB_USER;

    public static final String SYSTEM_PROP_DB_PASSWORD = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_DB_PASSWORD;
    
    private static final String SYSTEM_PROPERTY_LIBRARY_MODE = "com.talrero.library.mode";
    
    /**
     * Marker that starts each FILE_CONTENT value read from MWS_CONFIG; its length, 8, is what gets
     * stripped before base64 decoding.
     */
    private static final String BASE64_PREFIX = "{base64}";
    
    private static final String UTF_8 = "UTF-8";

    @Deprecated
    public static final String SYSTEM_PROP_MIN_CONNECTIONS = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_MIN_CONNECTIONS;

    @Deprecated
    public static final int SYSTEM_PROP_MIN_CONNECTIONS_DEFAULT = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_MIN_CONNECTIONS_DEFAULT;

    @Deprecated
    public static final String SYSTEM_PROP_MAX_CONNECTIONS = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_MAX_CONNECTIONS;

    @Deprecated
    public static final int SYSTEM_PROP_MAX_CONNECTIONS_DEFAULT = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_MAX_CONNECTIONS_DEFAULT;

    @Deprecated
    public static final String SYSTEM_PROP_IDLE_TIMEOUT = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_IDLE_TIMEOUT;

    @Deprecated
    public static final int SYSTEM_PROP_IDLE_TIMEOUT_DEFAULT = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_IDLE_TIMEOUT_DEFAULT;

    @Deprecated
    public static final String SYSTEM_PROP_CLEANUP_PERIOD = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_CLEANUP_PERIOD;

    @Deprecated
    public static final int SYSTEM_PROP_CLEANUP_PERIOD_DEFAULT = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_CLEANUP_PERIOD_DEFAULT;

    @Deprecated
    public static final String SYSTEM_PROP_MAX_WAITTIME = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_MAX_WAITTIME;

    @Deprecated
    public static final int SYSTEM_PROP_MAX_WAITTIME_DEFAULT = com.talrero.sc.mws.LibraryConstants.SYSTEM_PROP_MAX_WAITTIME_DEFAULT;

    @Deprecated
    public static final String SYSTEM_PROP_CDS_JOURNAL_LOGGER = "com.talrero.cds.journallogger";

    @Deprecated
    public static final String SYSTEM_PROP_CDS_LOG_PROPERTIES_FILE = "com.talrero.cds.log4j.propertyfile";
    
    /**
     * Initialization handler for the MWS library. This method is synchronized, and if called when the library has
     * already been set up, it will return immediately. If a user needs to re-initialize the library, they should call
     * {@link MWSLibrary#shutdown()} prior to subsequent calls to {@link MWSLibrary#init()}.
     * 
     * If the system property <b>'com.softwareag.mws.configDir'</b> is set, the MWS database configuration is not
     * read.
     * 
     * @throws Exception
     *             if the library could not be started or the MWS database configuration could not be read
     */
    public static synchronized void init() throws Exception {
        // A call after a successful init() does nothing; after a failed call the flag is still
        // false, so the next call runs the whole sequence again.
        if (isInitialized == true) {
            return;
        }

        if (journalLogger == null) {
            LoggerFactoryContext ctx = LoggerFactoryContext.getGlobalInstance();
            WmLoggerFactory fact = WmLoggerFactory.getInstance(ctx);
            journalLogger = fact.create("com.talrero.sc.mws.MWSLibraryResources", MWSLibrary.class.getClassLoader(),
                    "CommonLib", "MWS");
        }

        // The older implementation is started first; any Throwable from it marks the status
        // FAILED, is recorded in the startup list, logged and rethrown, so the database steps
        // below are never reached.
        try {
            LibraryServerStatus.setLibraryStatus(LibraryServerStatus.LibraryStatus.STARTING);
            MWSLibraryOld.init();
            // When this property is present at all, whatever its value, the older library is
            // restarted once right after its first start.
            if (System.getProperty("com.talrero.library.mode.upgarde") != null) {
                MWSLibraryOld.shutdown();
                MWSLibraryOld.init();
            }
            LibraryServerStatus.setLibraryStatus(LibraryServerStatus.LibraryStatus.RUNNING);
        } catch (Throwable e) {
            LibraryServerStatus.setLibraryStatus(LibraryServerStatus.LibraryStatus.FAILED);
            LibraryServerStatus.addStartupException(e);
            journalLogger.error("001", e.getMessage(), e);
            throw e;
        }

        String propertyName = "com.softwareag.mws.configDir";
        // With this property set, only the final password blanking and the flag update run; no
        // database connection is made.
        if (System.getProperty(propertyName) != null) {
            journalLogger.debug("008");
        } else {
            journalLogger.debug("009");
            journalLogger.info("010");
            // Set before any connection details are resolved, so it stays set even if a later step
            // throws.
            System.setProperty(SYSTEM_PROPERTY_LIBRARY_MODE, "true");
            String dbConnectionUrl = null;
            String dbDriver = null;
            String dbUser = null;
            String dbPassword = null;
            // One non-namespace-aware parser is shared by the mws.db.xml and cluster.xml parses
            // below, which run one after another.
            SAXParser saxParser = createSAXParser(false);

            // Check if we have been given the install directory. If we have, use it to find the path the MWS DB
            // properties
            // file to read DB connection details. Otherwise, check if the DB connection details are already in system
            // properties. If not, throw.

            if (System.getProperty(SYSTEM_PROP_MWS_INSTALL_DIR) != null) {
                journalLogger.info("011");
                String mwsInstallDir = System.getProperty(SYSTEM_PROP_MWS_INSTALL_DIR);
                // Backslashes become forward slashes so a Windows-style value still joins
                // correctly; for example /opt/inst becomes /opt/inst/MWS/server/default/config
                // after normalize on a Unix-like system.
                mwsInstallDir = mwsInstallDir.replace('\\', '/');
                mwsInstallDir = Paths.get(mwsInstallDir, "MWS/server/default/config").normalize().toString();
                //load the database properties from the install directory
                try (InputStream inStream = new FileInputStream(new File(mwsInstallDir, "mws.db.xml"))) {
                    // A missing file or malformed XML throws out of init() here; elements absent
                    // from the file leave the matching value null.
                    DbXmlHandler handler = new DbXmlHandler();
                    saxParser.parse(inStream, handler);
                    dbConnectionUrl = handler.getDbConnectionUrl();
                    dbDriver = handler.getDbDriver();
                    dbUser = handler.getDbUser();
                    dbPassword = handler.getDbPassword();
                }
            } else if (System.getProperty(SYSTEM_PROP_DB_URL) != null) {
                // Used only when no install directory is given; user, driver and password may each
                // be null if their properties are unset.
                journalLogger.info("012");
                dbConnectionUrl = System.getProperty(SYSTEM_PROP_DB_URL);
                dbDriver = System.getProperty(SYSTEM_PROP_DB_DRIVER);
                dbUser = System.getProperty(SYSTEM_PROP_DB_USER);
                dbPassword = System.getProperty(SYSTEM_PROP_DB_PASSWORD);
            } else if (System.getProperty(SYSTEM_PROP_JDBC_POOL_ALIAS) != null) {
                journalLogger.info("013");
                String aliasName = System.getProperty(SYSTEM_PROP_JDBC_POOL_ALIAS);
                IJDBCFunctionalAliasAdmin alias = JDBCPools.getPoolsAdmin()
                        .lookupAlias(aliasName);
                // An unknown alias name fails with MWServerException carrying the name, before
                // getPool() is reached.
                if (alias == null) {
                    throw new MWServerException("007", new Object[] { aliasName }); //$NON-NLS-1$
                }
                IJDBCConnectionPoolAdmin pool = alias.getPool();
                dbConnectionUrl = pool.getUrl();
                dbDriver = pool.getDriverClass();
                dbUser = pool.getUserId();
                dbPassword = pool.getPassword();
            } else {
                // None of the three sources is configured, so there is no way to reach the
                // database.
                throw new IllegalArgumentException();
            }

            // The password from every source goes through CipherUtil.decrypt before it is used to
            // connect.
            dbPassword = CipherUtil.decrypt(dbPassword);

            // Only URL, driver and user are logged; the password is left out.
            if (journalLogger.isDebugEnabled()) {
                journalLogger.debug("014", new Object[] { "dbConnectionUrl", dbConnectionUrl });
                journalLogger.debug("014", new Object[] { "dbDriver", dbDriver });
                journalLogger.debug("014", new Object[] { "dbUser", dbUser });
            }

            // The connection is closed when this block ends; a failure to open it propagates out
            // of init() and leaves the library uninitialized.
            try (Connection connection = DriverManager.getConnection(dbConnectionUrl, dbUser, dbPassword)) {
                // Unlock the connection if it comes from the embedded DataDirect driver
                Class<?> embeddedConnectionClass = Class.forName("com.ddtek.jdbc.extensions.ExtEmbeddedConnection");
                // Only connections of the embedded driver's extension type are unlocked through
                // reflection; other connections are used as returned.
                if (embeddedConnectionClass.isAssignableFrom(connection.getClass())) {
                    Method unlockMethod = embeddedConnectionClass.getMethod("unlock", String.class);
                    unlockMethod.invoke(connection, "webMethods");
                }

                // Any error while reading or parsing cluster.xml is logged and swallowed, so
                // init() still completes and the cluster properties keep whatever values they had.
                try (Statement statement = connection.createStatement()){
                    try(ResultSet result = statement.executeQuery("SELECT FILE_CONTENT FROM MWS_CONFIG "
                            + "WHERE FILE_PATH = 'cluster.xml'")) {

                        // Only the first matching row is read; if there is none, error 015 is
                        // logged and no cluster properties are set from the database.
                        if (result.next()) {
                            //bytes are in a webMethods-DB specific format:
                            // {base64}<base64 encoded bytes>
                            String fileContent = result.getString("FILE_CONTENT");
                            // Drops the first 8 characters, the length of {base64}; for
                            // {base64}QUJD the decoded bytes are those of ABC.
                            String base64EncodedValue = fileContent.substring(BASE64_PREFIX.length());
                            byte[] clusterXmlFileContent = Base64.decode(base64EncodedValue.getBytes(UTF_8));
                            try(InputStream inputStream = new ByteArrayInputStream(clusterXmlFileContent)) {
                                ClusterXmlHandler handler = new ClusterXmlHandler();
                                // The handler writes directly into system properties, so there is
                                // no result to collect here.
                                saxParser.parse(inputStream, handler);
                            }
                        } else {
                            journalLogger.error("015");
                        }
                    }
                } catch (Throwable e) {
                    journalLogger.error("001", e.getMessage(), e);
                }

                // Logged after the cluster.xml step, so these show the final values whether they
                // came from the database or were set beforehand.
                if (journalLogger.isInfoEnabled()) {
                    journalLogger.info("016", new Object[] { "com.talrero.sc.mws.clusterId",
                            System.getProperty("com.talrero.sc.mws.clusterId") });
                    journalLogger.info("016", new Object[] { "com.talrero.sc.mws.jndiProviderUrl",
                            System.getProperty("com.talrero.sc.mws.jndiProviderUrl") });
                    journalLogger.info("016", new Object[] { "com.talrero.sc.mws.frontEndUrl",
                            System.getProperty("com.talrero.sc.mws.frontEndUrl") });
                }
                String clientPasswordProperty = "com.talrero.sc.mws.clientPassword";
                //The client password is only taken from systemProperties.properties when it isn't already set
                if (System.getProperty(clientPasswordProperty) == null) {
                    // Same pattern as cluster.xml: errors are logged and swallowed, and a missing
                    // row logs error 018 instead of failing init().
                    try (Statement statement = connection.createStatement()) {
                        try (ResultSet result = statement.executeQuery("SELECT FILE_CONTENT FROM MWS_CONFIG "
                                + "WHERE FILE_PATH = 'systemProperties.properties'")) {
                            if (result.next()) {
                                String fileContent = result.getString("FILE_CONTENT");
                                String base64EncodedValue = fileContent.substring(BASE64_PREFIX.length());
                                byte [] systemPropertiesFileContent = Base64.decode(base64EncodedValue.getBytes(UTF_8));
                                try (InputStream inputStream = new ByteArrayInputStream(systemPropertiesFileContent)) {
                                    Properties props = new Properties();
                                    props.load(inputStream);
                                    // Only WEBM_CLUSTERUSER is taken from the loaded properties; a
                                    // missing or empty value leaves the client password unset.
                                    String property = props.getProperty("WEBM_CLUSTERUSER");
                                    if (property != null && !property.isEmpty()) {
                                        System.setProperty(clientPasswordProperty, property);
                                    }
                                }
                            } else {
                                journalLogger.error("018");
                            }
                        }
                    } catch (Throwable e) {
                        journalLogger.error("001", e.getMessage(), e);
                    }
                }
            }
        }

        // Reached on every successful path, including the config-directory one, so the password
        // property is emptied after any completed init() even if it was never used.
        System.setProperty(SYSTEM_PROP_DB_PASSWORD, "");

        // Set last, so an exception anywhere above leaves the flag false.
        isInitialized = true;
    }

    /**
     * Shutdown handler for the MWS library. This method is synchronized.
     */
    public static synchronized void shutdown() {
        // The logger is null if init() was never called, so shutdown() before init() skips logging
        // but still stops the older library.
        if (journalLogger != null){
            journalLogger.info("017");
        }
        MWSLibraryOld.shutdown();
        // The status in LibraryServerStatus is not changed here; only the local flag is cleared.
        isInitialized = false;
    }

    /**
     * Returns true if the MWS library has been initialized.
     *
     * @return The isInitialized state of the MWS library
     */
    public static boolean isInitialized() {
       // Returns true from any of three sources: the flag set by init(), an OSGi runtime, or the
       // portal system reporting state 3, so it can be true even when init() never ran.
       if (isInitialized) {
           return true;
       } else if (RuntimeUtil.isInOsgiRuntime()){
            //Inside an OSGi runtime the library is always treated as initialized.
            return true;
       } else if (PortalSystem.getState() == 3){
            return true;
       } else {
           return false;
       }
    }

    /**
     * This class is not instantiable
     */
    private MWSLibrary() {
    }

    /**
     * Builds a non-validating SAX parser with external DTD loading and external general and
     * parameter entities turned off. The thread context class loader is switched to the factory's
     * own loader while the parser is created, so classes the parser loads resolve against the
     * factory, and the previous loader is restored in finally.
     */
    protected static SAXParser createSAXParser(boolean namespaceAware)
            throws ParserConfigurationException, SAXException {
        ClassLoader savedClassloader = null;
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(namespaceAware);
            savedClassloader = Thread.currentThread().getContextClassLoader();
            ClassLoader newClassloader = parserFactory.getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(newClassloader);
            parserFactory.setValidating(false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return parserFactory.newSAXParser();
        } finally {
            if (savedClassloader != null) {
                Thread.currentThread().setContextClassLoader(savedClassloader);
            }
        }
    }

    /**
     * SAX2 DefaultHandler2 subclass for reading cluster.xml.
     */
    public static class ClusterXmlHandler extends DefaultHandler2 {
        protected static final String CLUSTER_TAG = "Cluster";
        
        /**
         * Reacts only to Cluster elements, matched by qualified name since the parser is not
         * namespace aware; every other element is ignored.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String propertyName;
            if (CLUSTER_TAG.equals(qName)) {
                //Each cluster attribute is copied to its system property unless that property is already set
                propertyName = "com.talrero.sc.mws.clusterId";
                // Each of the three attributes is copied only when its property is not yet set and
                // the attribute is present and non-empty, so values set beforehand, such as on the
                // command line, win over cluster.xml.
                if (System.getProperty(propertyName) == null) {
                    String value = attributes.getValue("clusterId");
                    if (value != null && !value.isEmpty()) {
                        System.setProperty(propertyName, value);
                    }
                }
                propertyName = "com.talrero.sc.mws.jndiProviderUrl";
                if (System.getProperty(propertyName) == null) {
                    String value = attributes.getValue("jndiProviderUrl");
                    if (value != null && !value.isEmpty()) {
                        System.setProperty(propertyName, value);
                    }
                }
                propertyName = "com.talrero.sc.mws.frontEndUrl";
                if (System.getProperty(propertyName) == null) {
                    String value = attributes.getValue("frontEndUrl");
                    if (value != null && !value.isEmpty()) {
                        System.setProperty(propertyName, value);
                    }
                }
            }
        }

    }

    /**
     * Collects the trimmed text of DRIVER, URL, USER and PASSWORD elements from mws.db.xml; each
     * getter returns null if its element did not appear.
     */
    public static class DbXmlHandler extends DefaultHandler2 {
        protected static final String DRIVER = "DRIVER";
        protected static final String URL = "URL";
        protected static final String USER = "USER";
        protected static final String PASSWORD = "PASSWORD";

        /**
         * Non-null only between the start and end of one of the four elements, so text outside
         * them is ignored.
         */
        private StringBuilder textBuffer = null;
        private String dbDriver;
        private String dbConnectionUrl;
        private String dbUser;
        private String dbPassword;

        public String getDbPassword() {
            return dbPassword;
        }

        public String getDbUser() {
            return dbUser;
        }

        public String getDbDriver() {
            return dbDriver;
        }

        public String getDbConnectionUrl() {
            return dbConnectionUrl;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (DRIVER.equals(qName) || URL.equals(qName) || USER.equals(qName) || PASSWORD.equals(qName)) {
                textBuffer = new StringBuilder();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one element's text in several chunks, so they are appended rather
            // than assigned.
            if (textBuffer != null) {
                textBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // A repeated element overwrites the earlier value, so the last occurrence in the
            // document wins; for <USER> app </USER> the stored user is app.
            if (DRIVER.equals(qName)) {
                dbDriver = textBuffer.toString().trim();
                textBuffer = null;
            } else if (URL.equals(qName)) {
                dbConnectionUrl = textBuffer.toString().trim();
                textBuffer = null;
            } else if (USER.equals(qName)) {
                dbUser = textBuffer.toString().trim();
                textBuffer = null;
            } else if (PASSWORD.equals(qName)) {
                dbPassword = textBuffer.toString().trim();
                textBuffer = null;
            }
        }

    }    
}
