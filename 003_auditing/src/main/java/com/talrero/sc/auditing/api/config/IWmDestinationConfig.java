package com.talrero.sc.auditing.api.config;

/**
 * Configuration of one audit destination. It holds a name and a URI that points to a data source,
 * directory, file or pipe. It also holds time-based and size-based rollover settings, the time
 * zone used for timestamps in file names, batch size and interval (used only by relational
 * database destinations), and the field and record delimiters used by file destinations.
 * FAILED_DESTINATION_NAME is the fixed name "FailedAuditLog". setTSTimeZone reports an invalid
 * zone by returning false instead of throwing, unlike most setters here. The batch setters declare
 * no checked exception. validate() is where semantic problems such as a null URI or overlapping
 * rollover schedules are reported, so call it after changing several settings.
 */
public interface IWmDestinationConfig
{
	/**
	 * Failed Destination Name.
	 */
	public static final String FAILED_DESTINATION_NAME = "FailedAuditLog";    

	/**
	 * Checks destination configuration to be sure the config is semantically
	 *   sound and complete (e.g. non-null destination URI, no overlapping
	 *   rollover schedules, etc)
	 * @throws WmAuditConfigException if the configuration is invalid
	 */
	public void validate() throws WmAuditConfigException;
	
	/**
     * Returns the destination's name.
     * @return the destination name
     */
    public String getName();

    /**
     * Method for setting the destination's name.
     * @param name the destination name
     */
    public void setName(String name) throws WmAuditConfigException;

    /**
     * Returns the destination of this config object
     * @return the URI as a string
     */
    public String getUri();
    
    /**
     * Return the path portion of the destination URI (where applicable)
     * @return the path portion of the URI as a string or null if it isn't applicable
     */
    public String getUriPath();

    /**
	 * Set the destination for the data source.
	 * @param newUri the destination URI
	 */
    public void setUri(String newUri) throws WmAuditConfigException;

    /**
	 * Determine the type of audit destination
	 * @return true if the type is an audit destination pointing to a Data Source
	 */
    public boolean isDataSource();

    /**
	 * Determine the type of audit destination
	 * @return true if the type is a directory
	 */    
    public boolean isDirectory();

    /**
	 * Determine the type of audit destination
	 * @return true if the type is a file
	 */     
    public boolean isFile();

    /**
	 * Determine the type of audit destination
	 * @return true if the type is a pipe
	 */ 
    public boolean isPipe();

    /**
     * Returns the roll-over configuration of this config object
     * @return the roll-over configuration
     */
    public IWmRolloverConfig[] getRolloverConfig();

    /**
     * Returns the Time-based roll-over configuration of this config object
     * @return the time-based roll-over configuration
     */
    public IWmRolloverConfig getTimeBasedRolloverConfig();

    /**
     * Returns the Size-based roll-over configuration of this config object
     * @return the size-based roll-over configuration
     */
    public IWmRolloverConfig getSizeBasedRolloverConfig();

    /**
     * Returns the timezone string used for generating timestamps in filenames 
     *   for audit destination files (if applicable)
     * @return the timezone string used to generate filenames for this destination
     */
    public String getTSTimeZone();

    /**
     * Method for setting the roll-over configuration of this destination.
     * @param config the roll-over configuration
     */
    public void setRolloverConfig(IWmRolloverConfig[] config) throws WmAuditConfigException;
    
    /**
     * Method for setting the timezone string used for generating timestamps in filenames 
     * @param tz the new timezone
     * @return true if the timezone was validated and set, false otherwise
     */
    public boolean setTSTimeZone(String tz);

    /**
     * Method for setting the batch size for data source writes. Only used for
     *   Audit Destinations based on relational databases.
     * @param size the batch size
     */
	public void setBatchSize(int size);
	
	/**
	 * Return the current batch size for data source writes. Only used for 
	 *   Audit Destinations based on relational databases.
	 * @return The current batch size
	 */
	public int getBatchSize();
	
    /**
     * Method for setting the batch interval for data source writes. Only used for
     *   Audit Destinations based on relational databases.
     * @param interval the batch interval
     */
	public void setBatchInterval(int interval);
	
	/**
	 * Return the current batch interval for data source writes. Only used for 
	 *   Audit Destinations based on relational databases.
	 * @return The current batch interval
	 */
	public int getBatchInterval();
	
	/**
	 * Method for setting the field delimiter string for file-based destinations.
	 * @param delimiter the field delimiter string
	 */
	public void setFieldDelimiterString(String delimiter) throws WmAuditConfigException;
	
	/**
	 * Return the field delimiter string used for file-based destinations.
	 * @return The field delimiter string
	 */
	public String getFieldDelimiterString();
	
	/**
	 * Method for setting the record delimiter string for file-based destinations.
	 * @param delimiter the record delimiter string
	 */
	public void setRecordDelimiterString(String delimiter) throws WmAuditConfigException;

	/**
	 * Return the record delimiter string used for file-based destinations.
	 * @return The record delimiter string
	 */
	public String getRecordDelimiterString();
}
