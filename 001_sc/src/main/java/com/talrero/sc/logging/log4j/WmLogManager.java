package com.talrero.sc.logging.log4j;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.FileConfigurationAgent;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.config.api.ConfigurationEvent;
import com.talrero.sc.config.api.ConfigurationException;
import com.talrero.sc.config.api.ConfigurationListener;
import com.talrero.sc.logging.log4j.api.bridge.JavaUtilLoggingBridge;
import com.talrero.sc.logging.log4j.config.ConfigParamsXml;
import com.talrero.sc.logging.log4j.config.LoggingConfigParams;
import com.talrero.sc.xml.XmlHelperException;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

/**
 * The supertype for all log4j classes that support configuration at run time.  A {@link
 * WmLogManager} instance acts as context that loads, alters, or reloads configuration files and
 * maintains correct state of all configured Loggers.  Runtime modifications to logger
 * configurations are reflected in all Loggers throughout an application.
 * 
 * <p>A given Java Virtual Machine (JVM) can have only one {@link WmLogManager} instance.
 * It can be explicitly configured prior to first use by invoking
 * {@link #setConfigurationRootDir(File) setConfigRootDir()}.
 * 
 * The resource root directory can be retrieved by invoking
 * {@link #getConfigurationRootDirectory() getConfigRootDirectory()}.
 * 
 * <p>Configuration files should reside under the resource root.
 * Those files are located relative to the root directory.
 * 
 * <p>The flow of initialization and configuration, which must be invoked at least once per
 * JVM process, is as follows:
 * 
 * <pre>
 *  // Obtain LogManager
 *  myLogMgr = WmLogManager.getDefault();
 * 
 * <p>
 *  // Setup base (parent) name for all subsequent Loggers
 *  // Naming convention: component.subcomponent.category.
 *  LoggerContext.getInstance().setBaseLoggerName("foo.bar");
 *
 * <p>
 *  // Set up resource bundle directory based on default config
 *  // subdirectory, which should already contain the default
 *  // XML configuration file, defaultLogging.config.xml.
 * <p>
 *  myLogMgr.initLoggers();
 * </pre>
 *  
 * <p>Subsequent instances can be obtained by invoking {@link #getDefault() getDefault()}.
 * 
 * <p>A {@link WmLogManager} enables event-driven updates to logging configurations.
 * This occurs by registering as a listener for
 * {@link com.talrero.sc.config.api.ConfigurationEvent ConfigurationEvent}
 * instances (constructed using file system change events).
 * Listening for logger configuration changes is initiated by invoking
 * {@link #startConfigListener() startConfigListener()}, and is stopped by
 * {@link #stopConfigListener() stopConfigListener()}.
 * 
 */
public class WmLogManager implements ConfigurationListener  {
  private static final Class<?> MY_CLASS = WmLogManager.class;
  private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
  private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);
	/**
	 * A forward slash works as a separator in java.io.File paths on every platform, so this
	 * constant is not platform dependent.
	 */
	private static final String FS = "/";
  private static final String NL = System.getProperty("line.separator");
  
	/** Default Logging configuration file name. Which is located under the configuration root path */
	public static final String DEFAULT_CONFIG_FILE_NAME = "defaultLogging.config.xml";
  /**
   * Relative path, so it resolves against the JVM working directory: "./logs".
   */
  private static final String DEFAULT_LOG_FILE_DIR = "." + FS + "logs";
	/** Startup logging category. */
	private static final String STARTUP = ".startup";
	/** Shutdown logging category. */
	private static final String SHUTDOWN = ".shutdown";
	/** Administration logging category. */
	private static final String ADMIN = ".admin";
	/** Security logging category. */
	private static final String SECURITY = ".security";
	/** Performance logging category. */
	private static final String PERFORMANCE = ".performance";
	/** Resource usage logging category. */
	private static final String RESOURCE = ".resourceusage";
	/** Monitoring logging category. */
	private static final String MONITORING = ".monitoring";
	/** Communication logging category. */
	private static final String COMM = ".comm";
	/** HTTP communication logging category. */
	private static final String HTTP = COMM + ".http";
	/** FTP communication logging category. */
	private static final String FTP = COMM + ".ftp";
	/** E-mail communication logging category. */
	private static final String MAIL = COMM + ".mail";
	/** Messaging communication logging category. */
	private static final String MESSAGING = COMM + ".messaging";
	/** Persistence logging category. */
	private static final String PERSISTENCE = ".persistence";
	/** Transaction logging category. */
	private static final String TRANSACTION = ".transaction";
	/** Configuration logging category. */
	private static final String CONFIGURATION = ".configuration";	

  /**
   * Created lazily by getDefault(). While it is null, setConfigurationRootDir may still replace
   * _configDir freely.
   */
  private static WmLogManager CURRENT = null;
  private static String LOG_FILE_DIR = DEFAULT_LOG_FILE_DIR;
  private String configFileName = DEFAULT_CONFIG_FILE_NAME;
  private boolean listening = false;
  /**
   * Static so it can be set before the singleton exists. The constructor then overwrites it with
   * the root the ConfigurationAgent reports.
   */
  private static File _configDir = null;
  private JavaUtilBridgeHandler _defaultJulBridge = null;
  private JavaUtilLoggingBridge _julBridge = null;
  private LoggingConfigParams params;

  /**
   * Instantiates a new {@link WmLogManager} instance, for subsequent use with config files.
   * 
   * @throws ConfigurationException Instance cannot be created
   */
  private WmLogManager() throws ConfigurationException {
    ConfigurationAgent ca;
    
    // A null root means the agent chooses its own default directory.
    if (_configDir == null) {
      ca = ConfigurationAgent.getInstance();
    }
    else {
	    ca = ConfigurationAgent.getInstance(_configDir);
    }

    // Keep the agent's resolved root rather than the requested one, so later
    // setConfigurationRootDir checks compare against the directory actually in use.
    _configDir = ca.getConfigRootDir();
  }
  
  /**
   * Returns a singleton {@link WmLogManager} instance.  If one has not been previously instantiated,
   * then one will be created using default configuration settings.
   * 
   * <p>This default {@link WmLogManager} implementation must be initialized from a configuration
   * file before it can be used.  Until then, it will generate warning messages that no appenders
   * were found.  Attempts to obtain a Logger before configuration initialization will result in
   * an unusable Logger instance.
   * 
   * @return Default (singleton) {@link WmLogManager} instance
   * @throws ConfigurationException A {@link WmLogManager} implementation could not be initialized
   */
  public static WmLogManager getDefault() throws ConfigurationException {
  	// The root directory in effect at this first call is fixed for the lifetime of the instance.
  	if (CURRENT == null) CURRENT = new WmLogManager();
  	
  	return CURRENT;
  }

  /**
   * Sets the root directory for configuration files.
   * Subdirectories may be implied by specific implementations.
   * 
   * @param configFileDirectory Name of resources root directory
   * @throws IllegalStateException Instance already created with a different resource root directory
   */
  public static void setConfigurationRootDir(File configFileDirectory) throws IllegalStateException {
  	// Once the instance exists, the root cannot change. Passing the same directory again, or null
  	// while the default root is in use, is a silent no-op; anything else throws.
  	if (CURRENT != null) {
  		if (configFileDirectory != null) {
	  		// File.equals compares pathnames, not files on disk, so a relative and an absolute
	  		// path to the same directory count as different here.
	  		if (!configFileDirectory.equals(_configDir)) {
	  			LocalizedMessage lm = 
	  				new LocalizedMessage("WmLogManager.alreadyConfiguredRoot", 
	  						new Object[] {_configDir.getPath()}, BUNDLE_NAME, LOADER);
	  			throw new IllegalStateException(lm.getMessage());
	  		}
  		}
  		else {
  			// Null stands for the default root, so it is accepted only if the default root is what
  			// is already in use.
  			File defRoot = FileConfigurationAgent.getDefaultRootDir();
  			
  			if (!defRoot.equals(_configDir)) {
  				LocalizedMessage lm = 
  					new LocalizedMessage("WmLogManager.alreadyConfiguredRoot", 
  							new Object[] {_configDir.getPath()}, BUNDLE_NAME, LOADER);
 					throw new IllegalStateException(lm.getMessage());  				
  			}
  		}
  	}
  	else {
  		// No check before creation; null here makes the constructor fall back to the agent's
  		// default root.
  		_configDir = configFileDirectory;
  	}
  }
  
  /**
   * Initializes and configures all loggers using settings specified in a default configuration file as
   * specified in DEFAULT_CONFIG_FILE_NAME.  That file must reside in the configuration root directory.
   */
  public void initLoggers() {
    initLoggers(DEFAULT_CONFIG_FILE_NAME);
  }
    
  /**
   * Initializes and configures all loggers using settings specified in inParams.
   * 
   * @param inParams An object representing desired settings for log4j
   * @deprecated Use {@link #applyParams(LoggingConfigParams)} instead.
   */
  @Deprecated
  public void initLoggers(LoggingConfigParams inParams) {
  	// A null set is ignored. paramsFromFile returns null when a file cannot be read, so a bad file
  	// leaves the current log4j configuration untouched.
  	if (inParams != null) applyParams(inParams);
  }

  /**
   * Initializes and configures all loggers using settings specified in the configuration file
   * named by inFileName.  The file must reside in the configuration root directory.
   * 
   * <p>Starts a configuration file change listener on the configuration
   * file that has been loaded by this method.
   * 
   * @param inFileName File name for a configuration file
   */
  public void initLoggers(String inFileName) {
  	initLoggers(inFileName, null);
  }
  
  /**
   * Initializes and configures all loggers using settings specified in the configuration file
   * named by inFileName.  The file must reside in the configuration root directory.
   * 
   * <p>Starts a configuration file change listener on the configuration
   * file that has been loaded by this method.
   * 
   * <p>If inBridgeImpl is not null, it will replace the default JUL bridge with that instance.
   * 
   * @param inFileName File name for a configuration file
   * @param inBridgeImpl Alternate bridge instance, or null to use default <tt>java.util.logging</tt> bridge
   */
  public void initLoggers(String inFileName, JavaUtilLoggingBridge inBridgeImpl) {
    // May be null if the file cannot be read. The name is still recorded and the listener still
    // starts, so a later corrected file is picked up.
    LoggingConfigParams params = paramsFromFile(inFileName);
    
    // The listener of an earlier call is stopped while its file name is still stored.
    if (listening) stopConfigListener();
    // Must be assigned before startConfigListener(), which registers for whatever name is stored
    // here.
    configFileName = inFileName;
    initLoggers(params);
    startConfigListener();

    // Initialize the JUL bridge
    if (inBridgeImpl == null) {
    	initDefaultJulBridge();
    }
    else {
    	_julBridge = inBridgeImpl;
    	// The external bridge receives the parameters read from the file, which are null if
    	// reading failed.
    	_julBridge.install(params);
    }   
  }

  /**
   * Stops the configuration file listener and the JUL bridge, then shuts down log4j.
   */
	public void shutDown() {
	  // Stop the listener first so a file change cannot reconfigure log4j while the bridge and
	  // log4j are being shut down.
	  stopConfigListener();
  	stopJulBridge();
	  LogManager.shutdown();	
	}
	
	private void initDefaultJulBridge() {
    // Idempotent: repeated calls reuse the existing handler.
    if (_defaultJulBridge == null) _defaultJulBridge = new JavaUtilBridgeHandler();
	}

	/**
	 * Starts listening for updates to the configuration file last specified by
	 * {@link #initLoggers(String)}.
	 */
	public void startConfigListener() {
		File configDir = _configDir;
		ConfigurationAgent ca =
			(configDir != null) ? ConfigurationAgent.getInstance(configDir) : ConfigurationAgent.getInstance();

		// stopConfigListener normalizes the name the same way, so both calls refer to the same
		// registration.
		ca.startListening(ConfigParamsXml.normalizeFileName(configFileName), this);
		listening = true;
	}
	
	/**
	 * Stops listening for updates to the configuration file last specified by
	 * {@link #initLoggers(String)}.
	 */
	public void stopConfigListener() {
		File configDir = _configDir;
		ConfigurationAgent ca =
			(configDir != null) ? ConfigurationAgent.getInstance(configDir) : ConfigurationAgent.getInstance();

		ca.stopListening(ConfigParamsXml.normalizeFileName(configFileName), this);
		listening = false;
	}

	/**
	 * Stops the <tt>java.util.logging</tt> bridge, whether the {@link WmLogManager} default,
	 * or a {@link JavaUtilLoggingBridge} instance.
	 * 
	 * <p>This call is valid only after {@link #initLoggers(String)} or {@link #initLoggers(String,JavaUtilLoggingBridge)}
	 */
	
	public void stopJulBridge() {
		// An external bridge takes precedence. A default handler created earlier is closed
		// along with it.
		if (_julBridge != null) {
			_julBridge.uninstall();
			_julBridge = null;
			if (_defaultJulBridge != null) {
				_defaultJulBridge.close();
				_defaultJulBridge = null;
			}
		}
		else if (_defaultJulBridge != null) {
    	_defaultJulBridge.close();
    	_defaultJulBridge = null;
		}
		else {
			// Calling this with no bridge active only warns; it does not throw.
			warn("JUL Bridge not started");
		}
	}
  
  /**
   * Returns the default {@link JavaUtilBridgeHandler}, creating it if it has not been
   * started yet.
   * 
   * <p>It is an error to retrieve the default handler if an external bridge has been set.
   * Retrieval in that case results in an {@link IllegalStateException}.
   * 
   * @return Default <tt>java.util.logging</tt> bridge handler
   */
  public JavaUtilBridgeHandler getJulBridge() {
		// Asking for the default handler while an external bridge is installed is treated as a
		// caller error.
		if (_julBridge != null) {
			LocalizedMessage lm = 
				new LocalizedMessage("WmLogManager.externalBridgeInUse", new Object[] {_julBridge}, BUNDLE_NAME, LOADER);
			throw new IllegalStateException(lm.getMessage());
		}
		
    // If no external bridge implementation, start the default implementation
    initDefaultJulBridge();
    
    return _defaultJulBridge;
  }
  
  /**
   * If a bridge for <tt>java.util.logging</tt> has been installed, it will be returned.
   * Otherwise a null result indicates that any such implementation is one of the
   * default implementations as specified in the
   * {@link #initLoggers(String, JavaUtilLoggingBridge) initLoggers()} method.
   * If the caller needs the default bridge, then invoke the {@link #getJulBridge()} method.
   * 
   * @return JUL bridge handler instance implemented externally.
   */
  public JavaUtilLoggingBridge getExternalLoggingBridge() {
  		return _julBridge;
  }

  /**
   * Applies a copy of the specified parameter set to the log appenders (log4j categories).
   * 
   * <p>The logging configuration changes are performed by creating an XML configuration
   * document in memory and using the log4j {@link DOMConfigurator} to update appenders.
   * 
   * @param inParams Log4j configuration parameters
   */
  public void applyParams(LoggingConfigParams inParams) {
  	// Stores a clone, so later changes the caller makes to inParams do not alter the active
  	// configuration. A null inParams throws NullPointerException here.
  	this.params = (LoggingConfigParams) inParams.clone();
  	updateConfiguration();
  }
  
  /**
   * Current configuration file name, relative to config sub-directory.
   * <i>Note: this name must not be null, or results are uncertain.</i>
   * 
   * @return Name of logging configuration file as passed to {@link #initLoggers(String)}
   */
  public String getConfigurationFileName() {
  	return configFileName;
  }
  
  /**
   * Retrieves parameters most recently loaded or applied.
   * 
   * @return Configuration parameters used by default config file
   */
  public LoggingConfigParams getConfigurationParams() {
  	return params;
  }

  /** 
   * Returns the location in which log files are stored.
   * 
   * @return Name of a directory structure to contain log files
   */
  public static String getLogFileDirectory() {
    return LOG_FILE_DIR;
  }
  
  /**
   * Returns the configuration root directory where logging configurations are stored.
   * 
   * @return Path to configuration root directory
   */
  public File getConfigurationRootDirectory() {
 		// A fresh agent lookup on each call, using the same root rule as the constructor.
 		ConfigurationAgent ca = _configDir != null ? 
 					ConfigurationAgent.getInstance(_configDir) : ConfigurationAgent.getInstance();          
          
    File cfgRoot = new File(ca.getConfigRoot());
    
    return cfgRoot;
  }

  /** 
   * Defines a default location to store log files.  This is only useful if subclasses
   * interpret this value, and log file names define a portion of their own pathname.
   * 
   * @param inDir Name of a directory structure to contain log files
   */
  public static void setLogFileDirectory(String inDir) {
  	// Null is rejected, but an empty string is stored as given. The value is static and shared by
  	// every caller.
  	if (inDir == null) {
			LocalizedMessage lm = 
				new LocalizedMessage("WmLogManager.NullLogDir", null, BUNDLE_NAME, LOADER);
   	 	throw new IllegalArgumentException(lm.getMessage());
  	}
  	
    // Changes only what getLogFileDirectory returns. Nothing in this class re-reads it.
    LOG_FILE_DIR = inDir;
  }

  /**
   * Retrieves the fully-qualified name for the Start-up category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of a startup-related Logger instance.
   */
  public static String startupLoggerName() {
  	// The base name plus a dot-prefixed suffix; a base of "foo.bar" gives "foo.bar.startup".
  	return LoggerContext.getInstance().getBaseLoggerName() + STARTUP;
  }
  
  /**
   * Retrieves the fully-qualified name for the Shutdown category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of a shutdown-related Logger instance.
   */
  public static String shutdownLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + SHUTDOWN;
  }
  
  /**
   * Retrieves the fully-qualified name for the Administrative category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of an Administrative logger instance.
   */
  public static String administrationLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + ADMIN;
  }
  
  /**
   * Retrieves the fully-qualified name for the Security category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of a security logger instance.
   */
  public static String securityLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + SECURITY;
  }
  
  /**
   * Retrieves the fully-qualified name for the Performance category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of a performance-related Logger instance.
   */
  public static String performanceLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + PERFORMANCE;
  }
  
  /**
   * Retrieves the fully-qualified name for the Resource Usage category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of a resource usage Logger instance.
   */
  public static String resourceUsageLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + RESOURCE;
  } 
  
  /**
   * Retrieves the fully-qualified name for the Monitoring category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of a Monitoring-related Logger instance.
   */
  public static String monitoringLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + MONITORING;
  }
  
  /**
   * Retrieves the fully-qualified name for the general Communication category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of a communication-related Logger instance.
   */
  public static String communicationLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + COMM;
  }
  
  /**
   * Retrieves the fully-qualified name for the HTTP-specific Communication category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of an HTTP logger instance.
   */
  public static String httpLoggerName() {
  	// HTTP is built from COMM, so "foo.bar.comm.http" sits under "foo.bar.comm" in log4j's
  	// dot-separated logger hierarchy.
  	return LoggerContext.getInstance().getBaseLoggerName() + HTTP;
  }
  
  /**
   * Retrieves the fully-qualified name for the FTP-specific Communication category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of an FTP logger instance.
   */
  public static String ftpLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + FTP;
  }
  
  /**
   * Retrieves the fully-qualified name for the E-mail-specific Communication category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of an e-mail logger instance.
   */
  public static String mailLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + MAIL;
  }
  
  /**
   * Retrieves the fully-qualified name for the Messaging-specific Communication category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of an messaging logger instance.
   */
  public static String messagingLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + MESSAGING;
  } 
  
  /**
   * Retrieves the fully-qualified name for the Persistence category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of a persistence-related Logger instance.
   */
  public static String persistenceLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + PERSISTENCE;
  }
  
  /**
   * Retrieves the fully-qualified name for the Transaction category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * @return Fully qualified name of a transaction-related Logger instance.
   */
  public static String transactionLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + TRANSACTION;
  }

  /**
   * Retrieves the fully-qualified name for the Configuration category.
   * <i>Note: This method assumes {@link LoggerContext#setBaseLoggerName(String)} has
   * been previously called and succeeded. <i>
   * 
   * <p>Intended for use by this class and configuration change listeners.
   * 
   * @return Fully qualified name of a configuration-related Logger instance.
   */
  public static String configurationLoggerName() {
  	return LoggerContext.getInstance().getBaseLoggerName() + CONFIGURATION;
  }

  /**
   * Uses active parameters from this log manager to create a log4j
   * XML configuration document representation.  This representation is
   * then loaded into the log4j repository using a {@link DOMConfigurator} instance.
   */
	private void updateConfiguration() {
		Document log4jDoc = ConfigParamsXml.configToLog4jDoc(params);
    // Runs on every parameter change: the current params are rendered to an in-memory document and
    // applied to the log4j repository.
    DOMConfigurator.configure(log4jDoc.getDocumentElement());
	}
	
	/**
	 * Reads and parses a XML file from a specified directory, instantiating
	 * parameter objects for log4j.
	 *  
   * @param inFileName File name for a configuration file
   * @return Initialized parameters object, or null if something goes wrong
	 */
  private LoggingConfigParams paramsFromFile(String inFileName)
  {
    LoggingConfigParams returnParams = null;
    
    try {
    	returnParams = ConfigParamsXml.configFromXmlFile(_configDir, inFileName);
    } 
    catch (XmlHelperException xhe) {
			LocalizedMessage lm = 
				new LocalizedMessage("WmLogManager.unableToRead", new Object[] {inFileName}, BUNDLE_NAME, LOADER);
      // LogLog writes through log4j's internal diagnostics, which do not depend on the loggers
      // being configured.
      warn(lm.getMessage());
      
      String exMsg = formatExceptionMessage("paramsFromFile", xhe);
      
      warn(exMsg);
      
      returnParams = null;
    }
    
    return returnParams;
  }
  
  /**
   * Convenience method for logging warning messages from the log4j API.
   * 
   * @param inMsg Message to be logged
   */
  private static void warn(String inMsg) {
  	LogLog.warn(inMsg);
  }
  
  /**
   * Formats a message suitable for logging warning messages.
   * 
   * @param inSource Object performing action resulting in a failure
   * @param inExcept A Throwable instance to be logged
   */
  private static String formatExceptionMessage(String inSource, Throwable inExcept) {
  	return formatExceptionMessage(inSource, "WmLogManager.caughtException", inExcept);
  }
  
  /**
   * Formats a message suitable for logging warning messages.
   * 
   * @param inSource Object performing action resulting in a failure
   * @param inMsgId Message identifier for a proper message formatter
   * @param inExcept A Throwable instance to be logged
   */
  private static String formatExceptionMessage(String inSource, String inMsgId, Throwable inExcept) {
  	// Placeholders used when no exception is supplied.
  	String type = "unknown";
  	String msg = "none";
  	String wrappedMsg = null;
  	
  	if (inExcept != null) {
  		type = inExcept.getClass().getName();
  		msg = inExcept.getMessage();
  		
  		Throwable cause = inExcept.getCause();
  		
  		if (cause != null) {
  			// Recurses through the cause chain, labelling each nested message with the outer
  			// exception's toString(). An exception with two nested causes yields three messages
  			// joined by the line separator.
  			wrappedMsg = formatExceptionMessage(inExcept.toString(), "WmLogManager.wrappedException", cause);
  		}
  	}
  	
  	// A String array is used where the Object[] is expected.
  	Object[] params = new String[] {inSource, type, msg};
  	LocalizedMessage lm = new LocalizedMessage(inMsgId, params, BUNDLE_NAME, LOADER);
  	
  	String returnStr = lm.getMessage();
  	  	
  	return (wrappedMsg == null ? returnStr : returnStr + NL + wrappedMsg);
  }

  /**
   * Signals occurrence of an event on a configuration file.
   * 
   * <P><B>CONCURRENCY NOTE:</B> This method cannot return until all operations on a given file are complete,
   * or unpredictable results ensue.
   * 
   * @param event Non-null notification of an expected event (create or update)
   * @return Actual contents of file for which an event has occurred
   */
  @Override
  public byte[] handleConfigurationEvent(ConfigurationEvent event) {
    byte[] data = null;
    
    if (event != null) {
      EventType type = event.getType();
      String path = event.getPath();
      data = event.getData();
      
      // Only create and update events reconfigure. Any other event type just returns its data.
      if (type == EventType.UPDATED || type == EventType.CREATED) {
      	// The file is re-read from disk by its path; the event's data bytes are not parsed.
      	LoggingConfigParams params = paramsFromFile(path);

        // Goes through initLoggers(params), so an unreadable file leaves the configuration
        // unchanged. The external bridge below is still refreshed, with null.
        initLoggers(params);
        
        // Only an external bridge is refreshed; the default handler is left as is.
        if (_julBridge != null) _julBridge.refresh(params);
      }    
    }
    
    // Returns the event's own data, or null when the event itself is null.
    return data;
  }

}
