package com.talrero.sc.distributedlocking.util;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.l10n.ResourceHelper;

import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.w3c.dom.Node;

/**
 *  Helper class to collect configuration settings for a database connection.
 */
public class DbConnectionConfig
    implements Configurable
{

    //====================================== CLASS AND INSTANCE DATA ======================================
    private static final String BUNDLE_NAME = ResourceHelper.getBundleName(DbConnectionConfig.class);
    private static final ClassLoader LOADER = ResourceHelper.getClassLoader(DbConnectionConfig.class);

    /**
     * The bundle is loaded once at class initialization with the default locale. Locale changes
     * made afterwards do not affect these messages.
     */
    protected static final ResourceBundle BUNDLE =
        wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(), LOADER);

    private static final String KEY_PREFIX = "com.talrero.sc.jdbc.";
    /**
     * For example, URL_KEY is "com.talrero.sc.jdbc.URL".
     */
    public static final String URL_KEY = KEY_PREFIX + "URL";
    public static final String DRIVER_KEY = KEY_PREFIX + "Driver";

    public static final String USER_KEY = KEY_PREFIX + "UserId";
    public static final String PASSWORD_KEY = KEY_PREFIX + "Password";

    public static final String PASSWORD_HANDLE_KEY = KEY_PREFIX + "PasswordHandle";
    public static final String PASSWORD_MANAGER_KEY = KEY_PREFIX + "PasswordManager";

    /**
     * These fields are package-private, so classes in this package can set them without going
     * through the setters.
     */
    String _url;
    String _driver;
    String _user;
    String _password;
    String _pwHandle;
    String _pwMgrId;


    //====================================== CONCRETE METHODS ======================================

    /**
     *  Get the JDBC URL of the database to be connected to
     *
     * @return the JDBC database URL
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     *  Set the JDBC URL of the database to be connected to
     *
     * @param inUrl the JDBC database URL
     */
    public void setUrl(String inUrl)
    {
        _url = inUrl;
    }

    /**
     * Get the classname of the JDBC driver to use
     *
     * @return the JDBC driver classname
     */
    public String getDriver()
    {
        return _driver;
    }

    /**
     * Set the classname of the JDBC driver to use
     *
     * @param inName the JDBC driver classname
     */
    public void setDriver(String inName)
    {
        _driver = inName;
    }


    /**
     *  Get the authorized user id to use when connecting to the database
     *
     * @return an authorized database user id
     */
    public String getUser()
    {
        return _user;
    }


    /**
     *  Set the authorized user id to use when connecting to the database
     *
     * @param inUser an authorized database user id
     */
    public void setUser(String inUser)
    {
        _user = inUser;
    }


    /**
     *  Get the password to use when connecting to the database
     *
     * @return The password to use with user to authorize a database connection
     */
    public String getPassword()
    {
        return _password;
    }


    /**
     *  Set the password to use when connecting to the database
     *
     * @param inPw The password to use with user to authorize a database connection
     */
    public void setPassword(String inPw)
    {
        _password = inPw;
    }


    /**
     *  Get the password handle to use when connecting to the database.  Normally this is
     * used by a pluggable password manager to look up a password in a "secure" store.
     *
     * @return The handle to use with a PasswordManager when looking up a password
     */
    public String getPasswordHandle()
    {
        return _pwHandle;
    }


    /**
     *  Set the password handle to use when connecting to the database.  Normally this is
     * used by a pluggable password manager to look up a password in a "secure" store.
     *
     * @param inHandle The handle to use with a PasswordManager when looking up a password
     */
    public void setPasswordHandle(String inHandle)
    {
        _pwHandle = inHandle;
    }


    /**
     *  Get the ID of the registered (and configured) PasswordManger to use
     *
     * @return The registered ID of the configured PasswordManger to use
     */
    public String getPasswordManagerId()
    {
        return _pwMgrId;
    }


    /**
     *  Set the ID of the registered (and configured) PasswordManger to use
     *
     * @param inId The registered ID of the configured PasswordManger to use
     */
    public void setPasswordManagerId(String inId)
    {
        _pwMgrId = inId;
    }


    //============================= Configurable Implementation ====================================

    /**
     * Loading from XML is not supported; always throws.
     *
     * @param inNode ignored
     * @throws UnsupportedOperationException always
     */
    public void loadFromXML(Node inNode)
    {
        // This class can only be populated through loadFromProperties or the setters. It is
        // therefore not usable through ConfigHelper.loadConfig.
        throw new UnsupportedOperationException(BUNDLE.getString("DbConnectionConfig.noLoadFromXML"));
    }


    /**
     *  Loads the config from the properties passed in.
     *
     * @param inProps  A Properties set with the required keys to build a DbConnectionConfig
     */
    public void loadFromProperties(Properties inProps)
    {
        // A null set leaves the current values in place. They are still validated, so a fresh
        // instance with null properties throws.
        if (inProps != null)
        {
            // Keys missing from inProps overwrite earlier values with null. User, password, handle
            // and manager id are optional.
            _url = inProps.getProperty(URL_KEY);
            _driver = inProps.getProperty(DRIVER_KEY);
            _user = inProps.getProperty(USER_KEY);
            _password = inProps.getProperty(PASSWORD_KEY);
            _pwHandle = inProps.getProperty(PASSWORD_HANDLE_KEY);
            _pwMgrId = inProps.getProperty(PASSWORD_MANAGER_KEY);
        }

        // at least _driver and _url must be set (meaning both are not null)
        if ((_driver == null) || (_url == null))
        {
            // The check runs after the fields are assigned, so on failure the instance keeps the
            // partially loaded values.
            throw new UnsupportedOperationException(BUNDLE.getString("DbConnectionConfig.badConfig"));
        }
    }

}
