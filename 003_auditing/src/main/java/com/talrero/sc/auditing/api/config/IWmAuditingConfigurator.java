package com.talrero.sc.auditing.api.config;

import org.w3c.dom.Node;

/**
 * This interface is for the purpose of managing audit configurations. Various entities
 *   implement the <code>IWmXXXXConfig</code> interfaces and call the Configurator
 *   methods to do things. Some points to remember <ol>
 *   <li>Several "create" methods must throw <code>WmAuditConfigExcecptions</code> if 
 *      certain fields are invalid (as inferred from the <code>IWmXXXXConfig.validate()</code> 
 *      methods. In such a case, no object is returned by the method.</li>
 *		<li>Various "read" methods must also throw this exception if any data retrieved
 *      is not semantically valid. This guards against people editing the storage
 *      (i.e. the file) themselves - it ensures that the returned object is always
 *		sane. Currently this behavior
 *		is advised for all possibly editable data (IE config collections).
 *			Also note throwing this exception implies that the calling code
 *      (typ. UI Service svcs...) is required to do any checking required for UI
 * </li><li>When working with configures and limited configuration sets (say UI working with the
 *     Audit Logger portlets), it is strongly advised that the caller read the entire
 *     configuration into an IWmAuditingConfig and then use the setXXXX methods for that
 *     class to configure the Auditing Component against the full configuration.</li>
 * </ol>
 * <br>
 *   <i><b>Note:</b> use <code>WmAuditingComponent.getConfigurator()</code> to obtain
 *   an instance of this interface.</i>
 */
public interface IWmAuditingConfigurator
{
	// Methods before primary configuration management (or rather in support of):
	//   - Pause/resume Destination Listener processes
	//   - Get/Set mechanisms for all the configuration records
	
	/**
	 * Used to "pause" the Audit Queue Listener processes while configuration
	 *   changes are being made so as to prevent exceptions (i.e. files in the middle
	 *   of being written to get closed or self-destruct, etc).
	 */
	public void pauseListener();
	
	/**
	 * See {@link #pauseListener} - this particular method must be called when the
	 *   Administrator is ready for the Audit Record listener process to spring back 
	 *   to life.
	 */
	public void resumeListener();

	// Methods for working with Auditing configuration records
	
	public IWmAuditingConfig createAuditingConfig() throws WmAuditConfigException;
	/**
	 * Builds a config from a DOM node. Like the other read paths, it throws rather than return a
	 * config whose data fails validation.
	 */
	public IWmAuditingConfig createAuditingConfig(Node dataSource) throws WmAuditConfigException;
	/**
	 * All-in-one form. The arrays fill the destination, queue and logger collections of the new
	 * config.
	 */
	public IWmAuditingConfig createAuditingConfig(	String serverId,
			IWmDestinationConfig[] destinations, int defaultMaxSize, long readTimeoutMilliseconds,
			IWmQueueConfig[] queues, IWmLoggerConfig[] loggers) throws WmAuditConfigException;
	/**
	 * Creates a blank rollover config, to be filled in and passed to createDestinationConfig.
	 */
	public IWmRolloverConfig createRolloverConfig() throws WmAuditConfigException;
	
	/**
	 * The no-argument form declares no checked exception. The parameterised forms throw when their
	 * values fail validation.
	 */
	public IWmQueueProvider createQueueProvider();
	/**
	 * numReaderThreads sets how many threads read from the provider. The four-argument form adds
	 * the local queue name that messages from a remote provider are moved into.
	 */
	public IWmQueueProvider createQueueProvider(IWmQueueProvider.QueueProviderType providerType, String url, 
			int numReaderThreads) throws WmAuditConfigException;
	public IWmQueueProvider createQueueProvider(IWmQueueProvider.QueueProviderType providerType, String url, 
			int numReaderThreads, String localQueueName) throws WmAuditConfigException;
	
	/**
	 * Each create family has a blank form, a DOM form and a field form. The field forms throw
	 * instead of returning an object when the values fail validate().
	 */
	public IWmDestinationConfig createDestinationConfig() throws WmAuditConfigException;
	public IWmDestinationConfig createDestinationConfig(Node dataSource) throws WmAuditConfigException;
	/**
	 * Takes a single rollover config or an array of them. A destination exposes both a time-based
	 * and a size-based rollover.
	 */
	public IWmDestinationConfig createDestinationConfig(	String name, String uri,
				IWmRolloverConfig rolloverConfig) throws WmAuditConfigException;
	public IWmDestinationConfig createDestinationConfig(	String name, String uri,
				IWmRolloverConfig[] rolloverConfigs) throws WmAuditConfigException;

	public IWmQueueConfig createQueueConfig() throws WmAuditConfigException;
	public IWmQueueConfig createQueueConfig(Node dataSource) throws WmAuditConfigException;
	public IWmQueueConfig createQueueConfig(	String name, String location, IWmQueueConfig.QueueType type) 
	   		throws WmAuditConfigException;
	/**
	 * Argument order is maxSize, retries, retryBackoff, creationBackoff. Swapping the int
	 * arguments still compiles, so check call sites carefully.
	 */
	public IWmQueueConfig createQueueConfig(	String name, String location, IWmQueueConfig.QueueType type,
	      int maxSize, int retries, int retryBackoff, long creationBackoff) throws WmAuditConfigException;

	public IWmLoggerConfig createLoggerConfig() throws WmAuditConfigException;
	public IWmLoggerConfig createLoggerConfig(Node dataSource) throws WmAuditConfigException;
	/**
	 * The validate argument sets whether audited objects are validated before queueing; see
	 * IWmLoggerConfig.setValidate.
	 */
	public IWmLoggerConfig createLoggerConfig(	String name, String url, String queueName, boolean validate) 
			throws WmAuditConfigException;

	/**
	 * Create an Alt Output Config object associated with a Destination or Logger Config object.
	 * @param altDest the enum specifying where the Alternate Output is written
	 * @param sourceId the Source ID for the Alternate Output
	 * @return a new Alt Destination Config object
	 * @throws WmAuditConfigException on errors
	 */
	public IWmAltOutputConfig createAltOutputConfig(IWmAltOutputConfig.AltDestination altDest, String sourceId) 
			throws WmAuditConfigException;

	/**
	 * Create an Alt Output Config object associated with a Destination or Logger Config object.
	 * @param altDest the enum specifying where the Alternate Output is written
	 * @param sourceId the Source ID for the Alternate Output
	 * @param fieldDel the string used as a field delimiter when specifying using an AltOutputFormat
	 * @return a new Alt Destination Config object
	 * @throws WmAuditConfigException on errors
	 */
	public IWmAltOutputConfig createAltOutputConfig(IWmAltOutputConfig.AltDestination altDest, String sourceId, 
			String fieldDel) throws WmAuditConfigException;

	/**
	 * Create an Alt Output Config object associated with a Destination or Logger Config object.
	 * @param altDest the enum specifying where the Alternate Output is written
	 * @param sourceId the Source ID for the Alternate Output
	 * @param fieldDel the string used as a field delimiter when specifying using an AltOutputFormat
	 * @param recordDel the string used as a record delimiter when specifying using an AltOutputFormat
	 * @return a new Alt Destination Config object
	 */
	public IWmAltOutputConfig createAltOutputConfig(IWmAltOutputConfig.AltDestination altDest, String sourceId, 
    		String fieldDel, String recordDel);
	

	/**
	 * Creates and adds a new configuration to an already saved config file
	 * @param fileName the config file to update
	 * @param newLogger the new logger config
	 * @param newQueue the new queue config
	 * @param newDest the new destination config
	 * @return the updated configuration
	 * @throws WmAuditConfigException on errors
	 */
	public IWmAuditingConfig addAndSaveNewConfig(String fileName, IWmLoggerConfig newLogger, IWmQueueConfig newQueue,
			IWmDestinationConfig newDest) throws WmAuditConfigException;
	
	// Methods for reading and writing configurations to XML files
	public void writeAuditingConfig(IWmAuditingConfig config, String filePath) throws WmAuditConfigException;
	/**
	 * overwrite decides whether an existing file at filePath may be replaced.
	 */
	public void writeAuditingConfig(IWmAuditingConfig config, String filePath, boolean overwrite) throws WmAuditConfigException;
	/**
	 * Reads throw on semantically invalid stored data, such as a hand-edited file, so a returned
	 * config has passed validation.
	 */
	public IWmAuditingConfig readAuditingConfig(String filePath) throws WmAuditConfigException;
	public IWmAuditingConfig readAuditingConfig(Node dataSource) throws WmAuditConfigException;
	public void deleteAuditingConfig(String filePath) throws WmAuditConfigException;
	
	// Miscellaneous configuration management methods

    /**
     * Method provided for manipulating clones of running auditing configurations.
     *   The actual running configuration is unaltered by calls to this method.
     * @param current An instance of the running auditing configuration
     * @return A copy of the current configuration
     * @throws WmAuditConfigException on errors
     */
	public IWmAuditingConfig cloneAuditingConfig(IWmAuditingConfig current) throws WmAuditConfigException;

	/**
	 * Get the list of policies that are in the specified directory.
	 * @param directory the directory to check
	 * @return an array of strings representing the policies in the specified directory
	 * @throws WmAuditConfigException on errors
	 */
	public String[] getAuditingConfigFiles(String directory) throws WmAuditConfigException;
}
