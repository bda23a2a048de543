package com.talrero.sc.config.api;

import com.talrero.sc.config.ConfigurationAgentBase;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a wrapper for ConfigurationAgentBase.  It allows
 * applications that require access to the configuration data to read
 * it, write it, and listen for changes to it.<p>
 *
 * One agent is kept per configuration root directory; all operations
 * are delegated to the ConfigurationAgentBase for that root.
 *
 * @see ConfigurationListener
 * @see ConfigurationEvent
 * @see ConfigurationException
 * @see ConfigurationAgentBase
 */

public class ConfigurationAgent
{
  /**  System property that provides the location of the product
   *   configuration, if one has been made.  */
  public static final String PROP_CFG_ROOT =
    "com.talrero.sc.config.configRoot";
  /**  Default configuration directory if not specifically set.  */
  public static final String DFLT_CFG_ROOT = "config";

  /** Default configuration root directory, resolved on first use. */
  private static File _defaultRootDir = null;

  /**
   * Every read, write, list and listener call on this agent is delegated to this base instance.
   */
  private ConfigurationAgentBase _agent;
  /**
   * Set by getInstance(File) right after construction, as the File passed in, not canonicalized;
   * null for an agent built any other way.
   */
  private File _myRootDir;
  /**
   * Keyed by File, whose equality compares path strings, so "config" and its absolute form are
   * different keys and get separate agents. The check and the insert in getInstance run under the
   * class lock, not just this map's lock.
   */
  private static Map<File, ConfigurationAgent> _agentInstances =
     Collections.synchronizedMap(new HashMap<File, ConfigurationAgent>());
  /**
   * Builds an agent using the default configuration root.
   */
  private ConfigurationAgent()
  {
    // Takes the base's default instance, not one looked up by root directory.
    _agent = ConfigurationAgentBase.getDefaultInstance();
  }
  /**
   * Builds an agent using the provided root.
   *
   * @param rootDir the location of the configuration root directory.
   */
  private ConfigurationAgent(File rootDir)
  {
    // Each agent wraps the base instance for its own root.
    _agent = ConfigurationAgentBase.getInstance(rootDir);
  }

  /**
   * Returns an instance of the ConfigurationAgent pointing to the
   * application-level default root directory.  An already created
   * agent using the same root directory is returned if there is one.
   *
   * @return an instance of the ConfigurationAgent.
   */
  public synchronized static ConfigurationAgent getInstance()
  {
    // The default root is fixed on first use, so later changes to the system property are not
    // seen.
    initDefaultRootDir();
    return getInstance(_defaultRootDir);
  }

  /**
   * Returns an instance of the ConfigurationAgent pointing to the
   * specified root directory.  If an agent has already been
   * instantiated pointing at the specified root, that object is
   * returned.
   *
   * @param rootDirectory the directory for which the
   * ConfigurationAgent is desired.
   *
   * @return an instance of the ConfigurationAgent
   *
   * @throws ConfigurationException if the agent cannot be
   * instantiated.
   */
  public synchronized static ConfigurationAgent getInstance(
    File rootDirectory)
    throws ConfigurationException
  {
    // Fixes the default root as a side effect, whichever overload is called first; the lookup
    // below does not use it.
    initDefaultRootDir();

    // Lookup and insert happen under the class lock, so two threads asking for the same root
    // receive the same agent.
    ConfigurationAgent agentInstance = _agentInstances.get(rootDirectory);
    if (agentInstance == null)
    {
      agentInstance = new ConfigurationAgent(rootDirectory);
      _agentInstances.put(rootDirectory, agentInstance);
      // Only the agent that creates the cache entry records its root; later calls return that
      // agent as is.
      agentInstance._myRootDir = rootDirectory;
    }
    return (agentInstance);
  }

  private static void initDefaultRootDir()
  {
    // The property is read once; when unset, the relative path "config" is used and resolves
    // against the working directory.
    if (_defaultRootDir == null)
    {
      _defaultRootDir =
        new File(System.getProperty(PROP_CFG_ROOT, DFLT_CFG_ROOT));
    }
  }

  /**
   * Returns the on-disk root directory that this configuration agent
   * is pointed at.
   *
   * @return the on-disk root directory that this configuration agent
   * is pointed at.
   */
  public File getConfigRootDir()
  {
    // This is the File given to getInstance and may be relative; getConfigRoot comes from the base
    // agent instead.
    return (_myRootDir);
  }

  /**
   * Returns the root of the configuration path.
   *
   * @return the root of the configuration path.
   */
  public String getConfigRoot()
  {
    return (_agent.getConfigRoot());
  }

  /**
   * Lists the files in the given subdirectory of this agent's
   * configuration root.
   *
   * @param subdir the subdirectory to list.
   *
   * @return the files in the subdirectory of the configuration.
   *
   * @throws IOException if something goes wrong in listing the
   * directory.
   */
  public String[] listFiles(String subdir)
    throws IOException
  {
    return (_agent.listFiles(subdir));
  }

  /**
   * Lists the files in the given subdirectory of this agent's
   * configuration root.
   *
   * @param subdir the subdirectory to list.
   * @param recurseFlag if true, recursively list the contents of all
   * subdirectories under the specified subdir.
   *
   * @return the files in the subdirectory of the configuration.
   *
   * @throws IOException if something goes wrong in listing the
   * directory.
   */
  public String[] listFiles(
    String  subdir,
    boolean recurseFlag)
    throws IOException
  {
    return (_agent.listFiles(subdir, recurseFlag));
  }

  /**
   * Lists the files matching a pattern in the given subdirectory of
   * this agent's configuration root.
   *
   * @param subdir the subdirectory to list.
   * @param wildcard the pattern the file names must match.
   * @param recurseFlag if true, recursively list the contents of all
   * subdirectories under the specified subdir.
   *
   * @return the matching files in the subdirectory of the
   * configuration.
   *
   * @throws IOException if something goes wrong in listing the
   * directory.
   */
  public String[] listFiles(
    String  subdir,
    String  wildcard,
    boolean recurseFlag)
    throws IOException
  {
    return (_agent.listFiles(subdir, wildcard, recurseFlag));
  }

  /**
   * Reads a configuration file relative to this agent's configuration
   * root.
   *
   * @param fileName the path of the file that holds the configuration.
   * @return the file contents.
   * @throws IOException if reading the file fails.
   */
  public byte[] read(String fileName)
    throws IOException
  {
    return (_agent.read(fileName));
  }

  /**
   * Writes a configuration file relative to this agent's configuration
   * root.
   *
   * @param fileName the path of the file that holds the configuration.
   * @param data the bytes to write to the file.
   *
   * @throws IOException if writing the file fails.
   */
  public void write(
    String fileName,
    byte[] data)
    throws IOException
  {
    _agent.write(fileName, data);
  }

  /**
   * Deletes a configuration file relative to this agent's
   * configuration root.
   *
   * @param fileName the path of the file that holds the configuration.
   *
   * @return true if the named file was deleted, false otherwise.
   */
  public boolean delete(String fileName)
  {
    return (_agent.delete(fileName));
  }

  /**
   * Tells the configuration agent to notify the handler of changes
   * matching the given pattern.
   *
   * @param pattern the pattern of the configuration of interest.
   * @param handler the event handler that will receive notification of
   * configuration events.
   */
  public synchronized void startListening(
    String                pattern,
    ConfigurationListener handler)
  {
    _agent.startListening(pattern, handler);
  }

  /**
   * Tells the configuration agent to notify the handler of changes
   * matching any of the given patterns.
   *
   * @param patterns the patterns of the configuration of interest.
   * @param handler the event handler that will receive notification of
   * configuration events.
   */
  public synchronized void startListening(
    String[]              patterns,
    ConfigurationListener handler)
  {
    _agent.startListening(patterns, handler);
  }

  /**
   * Tells the configuration agent to stop notifying the given handler.
   *
   * @param handler the event handler that received notification of
   * configuration events.
   */
  public void stopListening(ConfigurationListener handler)
  {
    _agent.stopListening(handler);
  }

  /**
   * Tells the configuration agent to stop notifying the given handler
   * of changes matching the given pattern.
   *
   * @param pattern the pattern of the configuration of interest.
   * @param handler the event handler that received notification of
   * configuration events.
   */
  public synchronized void stopListening(
    String                pattern,
    ConfigurationListener handler)
  {
    _agent.stopListening(pattern, handler);
  }
}
