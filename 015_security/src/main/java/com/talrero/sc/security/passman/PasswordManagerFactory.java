package com.talrero.sc.security.passman;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.security.passman.impl.PassMan;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.talrero.sc.security.passman.impl.PassManFactory;

import java.util.Map;
import java.util.Properties;

/**
 * This factory class can be used to create a stand-alone password manager.
 * 
 */
public class PasswordManagerFactory
{
	/**
	 * Messages for every wrapped exception in this class are looked up in the bundle tied to
	 * PassMan, through PassMan's class loader.
	 */
	private final static String BUNDLE_NAME = ResourceHelper.getBundleName(PassMan.class);
	private final static ClassLoader LOADER = ResourceHelper.getClassLoader(PassMan.class);
	
	/** The default location where password manager config files exist */
	public final static String DEFAULT_PASSMAN_CONFIG_DIR = "security/passman";
	/** The default name of the config file used to configure a Shared
		Component password manager  
	*/
	public final static String DEFAULT_PASSMAN_CONFIG_NAME = "scPassMan.config.xml";
	
	/** The name to use for the ConfigurationAgent's config file */
	private static String configFilename = DEFAULT_PASSMAN_CONFIG_DIR + "/" + DEFAULT_PASSMAN_CONFIG_NAME;
	
	/** The default password manager */
	private static PasswordManager _defaultPasswordManager = null;

	/** Private constructor because this is a static factory class */
	private PasswordManagerFactory()
	{
	}
	
	/**
	 * Returns the password manager for Shared Components. This method uses
	 * the ConfigurationAgent for the caller's Shared Component to lookup the
	 * configuration details for the password manager. In effect, this is
	 * a getter that conceptually returns a singleton instance of the Shared
	 * Component password manager. This is a convenience method - developers
	 * should not feel obligated to use it.
	 * 
	 * @return The Shared Component password manager
	 * 
	 * @throws PasswordManagerException if the password manager cannot be
	 * instantiated from the ConfigurationAgent values
	 */
	public static synchronized PasswordManager getSharedComponentPasswordManager()
		throws PasswordManagerException
	{
		// The method is synchronized, so concurrent first callers build only one instance.
		// removePasswordManager takes the same class lock, so clearing the field cannot interleave
		// with creation. If creation throws, the field stays null and the next call tries again.
		if (_defaultPasswordManager == null)
		{
			// Instantiate it with the config file found in the ConfigurationAgent's
			// configuration area.
			try
			{
				// First, get a hold of the ConfigurationAgent
				ConfigurationAgent ca = ConfigurationAgent.getInstance();
				// walk the config tree
				String configRoot = ca.getConfigRoot();
				// configDir is built from DEFAULT_PASSMAN_CONFIG_DIR, not from configFilename.
				// Both must name the same directory, or file names in the config will not resolve
				// next to the config file. For example, a root of "/cfg" gives
				// "/cfg/security/passman", and the file
				// "/cfg/security/passman/scPassMan.config.xml".
				String configDir = configRoot + "/" + DEFAULT_PASSMAN_CONFIG_DIR;
				String fullConfigFileName = configRoot + "/" + configFilename;
				// Get the config via any config file that lives in the CA config dir
				PassManConfig passManConfig = ConfigXML.configFromXMLFile(fullConfigFileName);
				// Prepend config dir to the file names in config
				prependFileNames(passManConfig, configDir);
				// Create an instance of the password manager
				_defaultPasswordManager = PassManFactory.create(passManConfig);
			}
			catch(Exception e)
			{
				// Any failure is rethrown as a PasswordManagerException keyed "pmExcept.wrapped"
				// with the original as its cause. This covers the ConfigurationAgent, XML parsing,
				// file-name prefixing or creation.
				throw new PasswordManagerException("pmExcept.wrapped", BUNDLE_NAME, e, LOADER);				
			}
		}

		return _defaultPasswordManager;
	}
	
	/**
	 * This method prepends the data store and master password file names
	 * with a prefix location.
	 * 
	 * @param inConfig The password manager configuration object modified in place.
	 * @param inDirName The location that will be prepended to the file names
	 */
	private final static void prependFileNames(PassManConfig inConfig, String inDirName)
	{
		// Handle the data store file
		Map<String,String> dsParams = inConfig.getDataStoreParams();
		// Both maps are changed in place, so calling this twice on one config prefixes the names
		// twice. With dir "/d", a data store name of "x.dat" or "/x.dat" both become "/d/x.dat". A
		// leading slash therefore still means relative to the dir.
		String dsFile = (String) dsParams.get("fileName");
		// A name that already starts with a slash needs no extra separator
		if (dsFile == null)
		{
			// No file-based data store, so there is no name to prefix
		}
		else if (dsFile.startsWith("/"))
		{
			dsParams.put("fileName", inDirName + dsFile);
		}
		else
		{
			dsParams.put("fileName", inDirName + "/" + dsFile);
		}
		// Handle the master password file file
		Map<String,String> mpwParams = inConfig.getMasterPasswordParams();
		// Unlike the data store name, the master password name always gets a "/" separator,
		// whatever its first character.
		String mpwFile = (String) mpwParams.get("fileName");
		mpwParams.put("fileName", inDirName + "/" + mpwFile);
	}
	
	/**
	 * Returns the password administrator for Shared Components. This method uses
	 * the ConfigurationAgent for the caller's Shared Component to lookup the
	 * configuration details for the password manager. In effect, this is
	 * a getter that conceptually returns a singleton instance of the Shared
	 * Component password manager. This is a convenience method - developers
	 * should not feel obligated to use it.
	 * 
	 * <br><br>
	 * This is just a shortcut method in case a password administrator is needed
	 * and not a full instance of a password manager. 
	 * 
	 * @return The Shared Component password administrator
	 * 
	 * @throws PasswordManagerException if the password manager cannot be
	 * instantiated from the ConfigurationAgent values.
	 */
	public static synchronized PasswordAdministrator getSharedComponentPasswordAdministrator()
		throws PasswordManagerException
	{
		// This relies on the shared manager also implementing PasswordAdministrator. Otherwise the
		// cast fails with ClassCastException, not PasswordManagerException.
		return (PasswordAdministrator)getSharedComponentPasswordManager();
	}

	/**
	 * Returns a password manager based on a Properties set. Internally, the
	 * Properties are converted to a configuration and a PasswordManager is
	 * created.
	 * 
	 * @param inName The name to use for the password manager or null.
	 * @param inProps The configuration Properties for the password manager
	 * 
	 * @return A PasswordManager or null
	 * 
	 * @throws PasswordManagerException
	 */
	public final static PasswordManager createPasswordManager(String inName, Properties inProps)
		throws PasswordManagerException
	{
		PasswordManager returnObj = null;
		
		// Errors from reading the Properties and from creation are both wrapped with the same key,
		// so callers see one exception type.
		try
		{
			// Create the config
			PassManConfig config = ConfigProps.configFromProps(inProps);
			// Create the PasswordManager
			returnObj = PassManFactory.create(inName, config);
		}
		catch(Exception e)
		{
			throw new PasswordManagerException("pmExcept.wrapped", BUNDLE_NAME, e, LOADER);			
		}
		
		return returnObj;
	}

	/**
	 * Creates a password manager based on the supplied file name. The named
	 * file must be either an XML file that conforms to the definition expected
	 * by ConfigXML, or a Properties file that conforms to the definition expected
	 * by ConfigProps.
	 * 
	 * @param inMgrName The name to use for the PasswordManager instance's config
	 *                  ID or null.
	 * 
	 * @param inFileName The name of the config file to use which can be an XML
	 *                   file or a Properties file. If null is given, no pw mgr
	 *                   will be created.
	 * 
	 * @return a PasswordManager instance or null.
	 * 
	 * @throws PasswordManagerException on problems.
	 */
	public final static PasswordManager createPasswordManager(String inMgrName, String inFileName)
		throws PasswordManagerException
	{
		// A null data dir leaves file names in the config exactly as written.
		return createPasswordManager(inMgrName, inFileName, null);
	}
	
	/**
	 * Reads a password manager configuration file (either XML or Properties).
	 * If the file name ends with .xml, it is treated as an XML config file.
	 * If the file name ends with .properties, it is treated as a Properties
	 * config file. Any other file name suffix returns null.
	 * 
	 * @param inFileName The name of the config file
	 * 
	 * @return A PassManConfig instance or null.
	 * 
	 * @throws Exception on problems
	 */
	private final static PassManConfig configFromFile(String inFileName)
		throws Exception
	{
		PassManConfig returnConfig = null;
		// A null file name gives a null config, and the public callers then return null without
		// throwing.
		if (inFileName != null)
		{
			// Suffix matching ignores case, so "pm.XML" is read as XML. Any other suffix, such as
			// ".cfg", gives null rather than an error.
			String lowerFileName = inFileName.toLowerCase();
			// Is it an XML config file?
			if (lowerFileName.endsWith(".xml"))
			{
				returnConfig = ConfigXML.configFromXMLFile(inFileName);
			}
			// Is it a .properties config?
			else if (lowerFileName.endsWith(".properties"))
			{
				returnConfig = ConfigProps.configFromPropsFile(inFileName);
			}
			// else null
		}
		return returnConfig;
	}
	
	/**
	 * Creates a password manager based on the named config file. The named file
	 * must be either an XML file that conforms to the definition expected by
	 * ConfigXML, or a Properties file that conforms to the definition expected
	 * by ConfigProps.
	 * 
	 * @param inFileName The name of the config file to use which can be an XML
	 *                   file or a Properties file. If null is given, no pw mgr
	 *                   will be created.
	 * 
	 * @return a PasswordManager instance or null.
	 * 
	 * @throws PasswordManagerException on problems.
	 */
	public final static PasswordManager createPasswordManager(String inFileName)
		throws PasswordManagerException
	{
        // Same as the three-argument form, with no manager name and no data dir.
        return createPasswordManager(null, inFileName, null);
	}
	
	/**
	 * This is a convenience method which just calls createPasswordManager(null, config)
	 * 
	 * @param inProps Configuration Properties of the temporary password manager instance
	 * 
	 * @return PasswordManager The password manager instance
	 * 
	 * @throws PasswordManagerException if for any reason the password manager cannot be
	 *                                  created.
	 */
	public final static PasswordManager createPasswordManager(Properties inProps)
		throws PasswordManagerException
	{
		return createPasswordManager(null, inProps);
	}
	
	/**
	 * Creates a password manager based on the named config file and a specific
	 * base file location. The named file must be either an XML file that
	 * conforms to the definition expected by ConfigXML, or a Properties file
	 * that conforms to the definition expected by ConfigProps.
	 * 
	 * If the config file has a file data store, then the name of the data store
	 * file must be a fully-qualified file name OR be prepended with the location
	 * contained in inDataDir. The same thing holds for a master password file
	 * if one is defined.
	 * 
	 * @param inMgrName The name to use for the PasswordManager instance's config
	 *                  ID or null.
	 *                  
	 * @param inFileName The name of the config file to use which can be an XML
	 *                   file or a Properties file. If null is given, no pw mgr
	 *                   will be created.
	 * 
	 * @param inDataDir A path prepended to the name of the data store file if
	 *                  relative file names are used for such. This is only used
	 *                  if a file data store is defined in the config.
	 * 
	 * @return a PasswordManager instance or null.
	 * 
	 * @throws PasswordManagerException on problems.
	 */
	public final static PasswordManager createPasswordManager(String inMgrName,
																String inFileName,
																String inDataDir)
		throws PasswordManagerException
	{
		PasswordManager returnObj = null;
		
		try
		{
			// Create the config
			PassManConfig config = configFromFile(inFileName);
			// A null config, from a null name or an unknown suffix, makes this return null instead
			// of throwing.
			if (config != null)
			{
				// Check dataDir
				if ( ! nullOrEmpty(inDataDir) )
				{
					prependFileNames(config, inDataDir);
				}
				// Create the PasswordManager
				returnObj = PassManFactory.create(inMgrName, config);
			}
		}
		catch(Exception e)
		{
			throw new PasswordManagerException("pmExcept.wrapped", BUNDLE_NAME, e, LOADER);			
		}
		
		return returnObj;
	}
	
	/**
	 * Returns a password administrator based on a Properties set. Internally, the
	 * Properties are converted to a configuration and a PasswordAdministrator is
	 * created.
	 * 
	 * <br><br>
	 * This is just a shortcut method in case a password administrator is needed
	 * and not a full instance of a password manager. 
	 * 
	 * @param inAdminName The name to use for the password administrator or null.
	 * @param inProps The configuration Properties for the password administrator
	 * 
	 * @return A PasswordAdministrator or null
	 * 
	 * @throws PasswordManagerException
	 */
	public final static PasswordAdministrator createPasswordAdministrator(String inAdminName,
																			Properties inProps)
		throws PasswordManagerException
	{
		PasswordManager returnObj = null;
		
		try
		{
			// Create the config
			PassManConfig config = ConfigProps.configFromProps(inProps);
			// Create the PasswordAdministrator
			returnObj = PassManFactory.create(inAdminName, config);
		}
		catch(Exception e)
		{
			throw new PasswordManagerException("pmExcept.wrapped", BUNDLE_NAME, e, LOADER);			
		}
		
		// The cast is outside the try, so a manager that is not a PasswordAdministrator surfaces
		// as ClassCastException, unwrapped. A null result passes through the cast.
		return (PasswordAdministrator)returnObj;
	}

	/**
	 * Creates a password administrator based on the supplied file name. The named
	 * file must be either an XML file that conforms to the definition expected
	 * by ConfigXML, or a Properties file that conforms to the definition expected
	 * by ConfigProps.
	 * 
	 * <br><br>
	 * This is just a shortcut method in case a password administrator is needed
	 * and not a full instance of a password manager. 
	 * 
	 * @param inAdminName The name to use for the PasswordAdministrator instance's config
	 *                  ID or null.
	 * 
	 * @param inFileName The name of the config file to use which can be an XML
	 *                   file or a Properties file. If null is given, no pw mgr
	 *                   will be created.
	 * 
	 * @return a PasswordManager instance or null.
	 * 
	 * @throws PasswordManagerException on problems.
	 */
	public final static PasswordAdministrator createPasswordAdministrator(String inAdminName,
																			String inFileName)
		throws PasswordManagerException
	{
		return createPasswordAdministrator(inAdminName, inFileName, null);
	}
	
	/**
	 * Creates a password administator based on the named config file. The named
	 * file must be either an XML file that conforms to the definition expected
	 * by ConfigXML, or a Properties file that conforms to the definition expected
	 * by ConfigProps.
	 * 
	 * <br><br>
	 * This is just a shortcut method in case a password administrator is needed
	 * and not a full instance of a password manager. 
	 * 
	 * @param inFileName The name of the config file to use which can be an XML
	 *                   file or a Properties file. If null is given, no pw mgr
	 *                   will be created.
	 * 
	 * @return a PasswordManager instance or null.
	 * 
	 * @throws PasswordManagerException on problems.
	 */
	public final static PasswordAdministrator createPasswordAdministrator(String inFileName)
		throws PasswordManagerException
	{
        return createPasswordAdministrator(null, inFileName, null);
	}

	/**
	 * Creates a password administrator from a Properties object.
	 * 
	 * <br><br>
	 * This is just a shortcut method in case a password administrator is needed
	 * and not a full instance of a password manager. 
	 * 
	 * @param inProps Properties holding the config
	 * 
	 * @return A PasswordAdministrator instance
	 * 
	 * @throws PasswordManagerException if there are problems.
	 */
	public final static PasswordManager createPasswordAdministrator(Properties inProps)
		throws PasswordManagerException
	{
		// The declared return type is PasswordManager, but the value comes from the administrator
		// path, so it has passed the PasswordAdministrator cast.
		return createPasswordAdministrator(null, inProps);
	}

	/**
	 * Creates a password administrator based on the named config file and a specific
	 * base file location. The named file must be either an XML file that
	 * conforms to the definition expected by ConfigXML, or a Properties file
	 * that conforms to the definition expected by ConfigProps.
	 * 
	 * If the config file has a file data store, then the name of the data store
	 * file must be a fully-qualified file name OR be prepended with the location
	 * contained in inDataDir. The same thing holds for a master password file
	 * if one is defined.
	 * 
	 * <br><br>
	 * This is just a shortcut method in case a password administrator is needed
	 * and not a full instance of a password manager. 
	 * 
	 * @param inAdminName The name to use for the PasswordAdministrator instance's config
	 *                  ID or null.
	 *                  
	 * @param inFileName The name of the config file to use which can be an XML
	 *                   file or a Properties file. If null is given, no pw mgr
	 *                   will be created.
	 * 
	 * @param inDataDir A path prepended to the name of the data store file if
	 *                  relative file names are used for such. This is only used
	 *                  if a file data store is defined in the config.
	 * 
	 * @return a PasswordManager instance or null.
	 * 
	 * @throws PasswordManagerException on problems.
	 */
	public final static PasswordAdministrator createPasswordAdministrator(String inAdminName,
																			String inFileName,
																			String inDataDir)
		throws PasswordManagerException
	{
		PasswordManager returnObj = null;
		
		try
		{
			// Create the config
			PassManConfig config = configFromFile(inFileName);
			if (config != null)
			{
				// Check dataDir
				if ( ! nullOrEmpty(inDataDir) )
				{
					prependFileNames(config, inDataDir);
				}
				// Create the PasswordAdministrator
				returnObj = PassManFactory.create(inAdminName, config);
			}
		}
		catch(Exception e)
		{
			throw new PasswordManagerException("pmExcept.wrapped", BUNDLE_NAME, e, LOADER);			
		}
		
		// As in the Properties variant, this cast is not wrapped, and a null from a missing config
		// passes through.
		return (PasswordAdministrator)returnObj;
	}
	
	/**
	 * Convenience method
	 * 
	 * @param inStr The string in question
	 * @return true if null or empty.
	 */
	private static boolean nullOrEmpty(String inStr)
	{
		return ((inStr == null) || (inStr.isEmpty()));
	}
	
	/**
	 * Does cleanup work which tells the PassManFactory it is safe to remove the
	 * PasswordManager from the PassManFactory's internal list.
	 * 
	 * @param inMgr The PasswordManager to remove from the factory's list
	 */
	public final static synchronized void removePasswordManager(PasswordManager inMgr)
	{
		PassManFactory.removePassMan(inMgr);
		// Compared by identity. Clearing the cached default makes the next
		// getSharedComponentPasswordManager call build a fresh instance.
		if (inMgr == _defaultPasswordManager)
		{
			_defaultPasswordManager = null;
		}
	}
	
	/**
	 * Does cleanup work which tells the PassManFactory it is safe to remove the
	 * PasswordManager from the PassManFactory's internal list based on the config ID
	 * of the PasswordManager that should be removed.
	 * 
	 * @param inName The name of the PasswordManager to remove from the factory's list
	 */
	public final static synchronized void removePasswordManager(String inName)
	{
		PassManFactory.removePassMan(inName);
		if (_defaultPasswordManager != null)
		{
			// Matched by configuration id. A null inName never matches here.
			if (_defaultPasswordManager.getConfigurationId().equals(inName))
			{
				_defaultPasswordManager = null;
			}
		}
	}
	
	/**
	 * Does cleanup work which tells the PassManFactory it is safe to remove the
	 * PasswordAdministrator from the PassManFactory's internal list. This
	 * is just a shortcut method in case a PasswordAdministrator was created
	 * and not a full instance of a password manager. 
	 * 
	 * @param inMgr The PasswordAdministrator to remove from the factory's list
	 */
	public final static synchronized void removePasswordAdministrator(PasswordAdministrator inMgr)
	{
		// Like removePasswordManager, this takes the class lock and clears the cached default
		// when it is the instance removed.
		PassManFactory.removePassMan(inMgr);
		if (inMgr == _defaultPasswordManager)
		{
			_defaultPasswordManager = null;
		}
	}
	
	/**
	 * Does cleanup work which tells the PassManFactory it is safe to remove the
	 * PasswordAdministrator from the PassManFactory's internal list based on the config ID
	 * of the PasswordAdministrator that should be removed.
	 * 
	 * @param inName The name of the PasswordAdministrator to remove from the factory's list
	 */
	public final static void removePasswordAdministrator(String inName)
	{
		removePasswordManager(inName);
	}
}
