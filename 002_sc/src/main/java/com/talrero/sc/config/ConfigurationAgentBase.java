package com.talrero.sc.config;

import com.talrero.sc.config.api.ConfigurationException;
import com.talrero.sc.config.api.ConfigurationListener;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a abstract class which is the base for all the configuration 
 * access agents (aka FileConfigurationAgent).
 */

public abstract class ConfigurationAgentBase {

	/** Property to set the configuration root directory */
	public static final String PROP_CFG_ROOT = "com.talrero.sc.config.configRoot";
	/** Default configuration root directory */
	public static final String DFLT_CFG_ROOT = "config";

	/** Default configuration root directory */
	private static File _defaultRootDir = null;
	/** Configuration agents static repository */
	private static Map<File, FileConfigurationAgent> _configAgents = Collections.synchronizedMap(new HashMap<File, FileConfigurationAgent>());

	/**
	 * Get the default instance of the configuration access agent
	 * 
	 * @return the default instance of the configuration access agent
	 */
	public synchronized static ConfigurationAgentBase getDefaultInstance() {
		// The root must be resolved first, since _defaultRootDir is null until initDefaultRootDir
		// runs.
		initDefaultRootDir();
		return getInstance(_defaultRootDir);
	}

	/**
	 * Get the default instance of the configuration access agent based on a custom configuration root.
	 * 
	 * @param configRootDir the custom configuration root
	 * @return the configuration access agent
	 * @throws ConfigurationException
	 */
	public synchronized static ConfigurationAgentBase getInstance(File configRootDir)
	  throws ConfigurationException {
		// Ensures getDefaultRootDir is non-null once any agent has been requested.
		initDefaultRootDir();
		// Agents are cached per root File. File equality compares path names, so a relative and an
		// absolute path to the same directory give two separate agents.
		FileConfigurationAgent agentInstance = _configAgents.get(configRootDir);
		// Check-then-put is atomic only because this method is static synchronized; the
		// synchronized map alone does not guard the pair.
		if (agentInstance == null) {
			agentInstance = new FileConfigurationAgent(configRootDir);
			_configAgents.put(configRootDir, agentInstance);
		}
		return agentInstance;
	}

	/**
	 * The property is read once. Later changes to it do not move the default root, and the
	 * relative default resolves against the working directory.
	 */
	private static void initDefaultRootDir() {
		if (_defaultRootDir == null) {
			_defaultRootDir = new File(System.getProperty(PROP_CFG_ROOT, DFLT_CFG_ROOT));
		}
	}

	/**
	 * Return the default configuration root directory
	 * @return the default configuration root directory
	 */
	public static File getDefaultRootDir() {
		// Null until getDefaultInstance or getInstance has run.
		return _defaultRootDir;
	}

	public abstract String getConfigRoot();

	public abstract String[] listFiles(String partialPath) throws IOException;

	public abstract String[] listFiles(String partialPath, boolean recurse) throws IOException;

	public abstract String[] listFiles(String partialPath, String filter, boolean recurse) throws IOException;

	public abstract boolean exists(String partialPath);

	public abstract boolean isDirectory(String partialPath);

	public abstract boolean isFile(String partialPath);

	public abstract boolean makeDirectory(String partialPath);

	public abstract byte[] read(String partialPath) throws IOException;

	public abstract byte[] read(URI uri) throws IOException;

	public abstract void write(String partialPath, byte[] data) throws IOException;

	public abstract void write(URI uri, byte[] data) throws IOException;

	public abstract boolean delete(String partialPath);

	public abstract boolean delete(URI uri);

	public abstract URL getURL(String partialPath);

	public abstract void startListening(String pattern, ConfigurationListener listener);

	public abstract void startListening(String[] patterns, ConfigurationListener listener);

	public abstract void stopListening(ConfigurationListener listener);

	public abstract void stopListening(String pattern, ConfigurationListener listener);
}
