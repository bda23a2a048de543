package com.talrero.sc.auditing.api.queue;

import com.talrero.sc.auditing.api.config.IWmQueueConfig;

/**
 * Defines the <code>IWmAuditQueueAdmin</code> administrative interface, for supporting
 * the configuration and control of a queue destination
 * 
 * 
 */
public interface IWmAuditQueueAdmin {

	
	/**
	 * return a configuration object describing the current class-specific 
	 * configuration of the queue
	 * 
	 * @return IWmQueueConfig containing current configuration data
	 */
	public IWmQueueConfig getConfiguration();

	/** apply the configuration settings contained by the specified 
	 * <code>IWmQueueConfig</code> object to this queue instance 
	 * 
	 * @param cfg - new <code>IWmQueueConfig</code> settings to apply
	 * 
	 * @throws WmAuditQueueException on problems installing specified configuration
	 */
	public void configure(IWmQueueConfig cfg) throws WmAuditQueueException;

	
	/**
	 * start queue
	 * <p>
	 * once started, work threads are created, if configured, to asychronously write audit records to
	 * the configured destination
	 * 
	 * @throws WmAuditQueueException - if unable to start queue 
	 */
	public void start() throws WmAuditQueueException;

	
	/**
	 * stop queue instance
	 * <p>
	 * once stopped, this queue will no longer entertain any logging 
	 * requests for {@link IWmAuditRecord}s and any currently running work threads will write all
	 * records in the queue before exiting
	 * 
	 * @throws WmAuditQueueException - if unable to stop queue
	 */
	public void stop() throws WmAuditQueueException;

	/**
	 * Indicate whether or not audit queue is "open" in terms of
	 * logging of <code>IWmAuditRecord</code>s
	 * 
	 * @return - true if queue is available to log audit records, otherwise false
	 */
	public boolean isAvailable();
	
	/**
	 * set time in milliseconds that a consumer in the group (Channel Container)
	 * will wait for a message if the queue is empty before returning.
	 * @param timeoutMilliseconds
	 */
	public void setReadTimoutMilliseconds(long timeoutMilliseconds);
	
	/**
	 * set number of threads that read data from the queue and push them to os
	 * @param readerThreadsCount
	 */
	public void setReaderThreadsCount(int readerThreadsCount);
	
	/**
	 * @return maximal number of messages that will be retained in the event queue
	 */
	public long getMaxQueueSize();
	
	/**
	 * @return current number of messages in the event queue
	 */
	public long getNumEventsInQueue();

	/**
	 * @return number of errors occurred during last minute while trying to push data from queue to os
	 */
	public long getNumRetries();
	
	/**
	 * @return free space in the queue in %
	 */
	public int getPercentAvailable();
}
