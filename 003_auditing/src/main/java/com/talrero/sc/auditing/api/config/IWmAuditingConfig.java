package com.talrero.sc.auditing.api.config;

/**
 * This interface describes the Auditing configuration data specified at run-time. In 
 *   all cases, any set method must be designed to allow partial updates to proceed    
 *   when other set calls fail. Also ensure when using the internal collections 
 *   (e.g._queues, _loggers, etc) that there is error handling behavior that allows 
 *   partial updates to proceed.
 * <br><br>
 *   <i><b>Note:</b> all getter methods must return copies of the internal collections
 *   (rather than actual references) in order to prevent unauthorized manipulation.</i>
 */
public interface IWmAuditingConfig
{
    /**
     * Check the configuration to ensure its in a valid state. Checks for
     *   duplicates in the Destination, Queue and Logger collections.
     * @throws WmAuditConfigException on validation errors
     */
    public void validate() throws WmAuditConfigException;

    // Destinations
    public IWmDestinationConfig[] getDestinations();
    /**
     * Under the partial-update rule above, a failed add must not undo adds that already succeeded.
     * The array form should keep processing past a bad entry.
     */
    public void addDestination(IWmDestinationConfig dest) throws WmAuditConfigException;
    public void addDestination(IWmDestinationConfig[] dests) throws WmAuditConfigException;
    /**
     * A delete identifies the entry by its config object, not by name.
     */
    public void deleteDestination(IWmDestinationConfig dest) throws WmAuditConfigException;

    // Queues
    public IWmQueueConfig[] getQueues();
    public void addQueue(IWmQueueConfig queue) throws WmAuditConfigException;
    public void addQueue(IWmQueueConfig[] queues) throws WmAuditConfigException;
    public void deleteQueue(IWmQueueConfig queue) throws WmAuditConfigException;
  
    // Loggers
    public IWmLoggerConfig[] getLoggers();
    public void addLogger(IWmLoggerConfig logger) throws WmAuditConfigException;
    public void addLogger(IWmLoggerConfig[] loggers) throws WmAuditConfigException;
    public void deleteLogger(IWmLoggerConfig logger) throws WmAuditConfigException;
  
    // ServerId
    public String getServerId();
    /**
     * Setters may reject invalid values with an exception. Settings applied by earlier calls stay
     * in place.
     */
    public void setServerId(String serverId) throws WmAuditConfigException;
    
    // Log File Size
    public int getDefaultMaxSize();
    public void setDefaultMaxSize(int defaultSize) throws WmAuditConfigException;
  
    // Read Timeout
    public long getReadTimeoutMilliseconds();
    /**
     * This timeout is in milliseconds, whereas the queue backoff in IWmQueueConfig is in seconds.
     */
    public void setReadTimeoutMilliseconds(long milliseconds) throws WmAuditConfigException;
}
