package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;

import java.util.ArrayList;
import java.util.TimeZone;

import javax.naming.Context;

import org.w3c.dom.Node;

/**
 * Interface for the IS Audit Logging management and configuration components.
 * Implementations of this interface are obtained via static methods
 *   in {@link WmAuditingComponent}.
 */
public interface IWmAuditingAdministrator{

	// Overloaded configuration methods...
	/**
	 * Configure the Auditing component by reading the named configuration file.
	 * @param fileName the name of the config file to read
	 * @throws WmAuditException on errors
	 */
  	public void configure(String fileName) throws WmAuditException;
  
    /**
     * Configure the Auditing component by parsing the passed in config DOM document Node.
     * @param auditElem the document root node to parse
     * @throws WmAuditException on errors
     */
    public void configure(Node auditElem) throws WmAuditException;
    
    /**
     * Configure the Auditing component based on the passed in configuration object.
     * @param config the config object to use
     * @throws WmAuditException on errors
     */
    public void configure(IWmAuditingConfig config) throws WmAuditException;

	/**
	 * These variants match the three configure overloads above but also supply a javax.naming
	 * Context alongside the configuration source.
	 */
	public void configure(String fileName, Context context) throws WmAuditException;
    public void configure(Node auditElem, Context context) throws WmAuditException;
    public void configure(IWmAuditingConfig config, Context context) throws WmAuditException;
    
    /**
     * Get the current auditing configuration of the Auditing component.
     * @return the current auditing configuration
     * @throws WmAuditException on errors
     */
    public IWmAuditingConfig getConfiguration() throws WmAuditException;
    
    /**
     * Set up the format and customer selected timezone for dates used in Destinations of
     *   type File (foo.bar-date)
     * @param fileDateFormat the date format string
     * @param fileDateTimezone the customer selected timezone
     * @throws WmAuditException on errors
     */
    public void setFileDateFormat(String fileDateFormat, TimeZone fileDateTimezone) throws WmAuditException;
    /**
     * These getters read back the format string and time zone given to setFileDateFormat, which
     * are used to date file destinations.
     */
    public String getFileDateFormatString();
    public TimeZone getFileDateFormatTimeZone();
    
    public Context getContext();
    
    /**
     * Instantiate the Auditing component based on the currently supplied configuration.
     *   Performs necessary database connection (potentially throwing exceptions) and
     *   instantiates and starts the queue and destination listeners.
     * @return true if the component was enabled, false if an attempt was made to start
     *   it without its having been configured.
     */
    public boolean startAuditing() throws WmAuditException;
    
    /**
     * Release all resources held by the Auditing component (cleanly shutdown all of
     *   its background threads - queue and destination listeners).
     * @return true if component was shutdown, false if the Auditing component was not
     *   enabled.
     */
    public boolean shutdownAuditing();
    
    /**
     * Check to see if the Auditing component is enabled (IE started)
     * @return true if it IS enabled, false otherwise
     */
    public boolean isAuditingStarted();
    
    /**
     * Return the server Id for the current Audit Record Manager
     * @return the server ID as a string
     */
    public String getServerId();
    
    /**
     * Return the names of all defined Audit Loggers.
     * @return an array of string names or null if none are defined
     */
    public String[] getLoggerNames();

    /**
     * Return the names of all defined Audit Loggers to which the
     *   provided URI string matches.
     * @param uriString the URI as a string to be matched
     * @return a list of the matching logger names
     * @throws IllegalArgumentException if the URI string is invalid
     */
    public ArrayList<String> getLoggerNamesForURIString(String uriString) throws IllegalArgumentException;
    
    /**
     * Returns the admin handle for a single logger. The name is expected to be one of those
     * returned by getLoggerNames().
     */
    public IWmAuditLoggerAdmin getAuditLoggerAdmin(String name);
    
    /**
     * Return the names of all defined Audit Queues.
     * @return an array of string names or null if none are defined
     */
    public String[] getQueueNames();
    
    /**
     * Returns the admin handle for one named queue; valid names come from getQueueNames().
     */
    public IWmAuditQueueAdmin getAuditQueueAdmin(String name);
    /**
     * The two retry queues are not looked up by name. Each has its own accessor, one for the
     * guaranteed retry queue and one for the volatile retry queue.
     */
    public IWmAuditQueueAdmin getGuaranteedRetryQueueAdmin();
    public IWmAuditQueueAdmin getVolatileRetryQueueAdmin();
    
    /**
     * Return the names of all defined Audit Destinations.
     * @return an array of string names or null if none are defined
     */
    public String[] getDestinationNames();
    
    /**
     * Returns the admin handle for one named destination; valid names come from
     * getDestinationNames().
     */
    public IWmAuditDestinationAdmin getAuditDestinationAdmin(String name);
    /**
     * The failover destination is reached through this accessor rather than by name.
     */
    public IWmAuditDestinationAdmin getFailoverDestinationAdmin();
}
