package com.talrero.sc.auditing.api.config;

import com.talrero.lwq.Message;

/**
 * Configuration of one audit queue: its name, type, location, maximum size, retry count, backoff
 * and provider. The backoff value is in seconds. validate() checks the values but does not try to
 * open the queue, so a config that passes can still fail at startup.
 */
public interface IWmQueueConfig{
	
	public static enum QueueType{
		/**
		 * Each constant stores the lwq storage type's string. However, fromString compares with
		 * toString(), which is the constant name, so "guaranteed" matches in any letter case.
		 */
		GUARANTEED (Message.StorageType.Guaranteed.toString()),
		VOLATILE (Message.StorageType.Volatile.toString());

		private QueueType(String val){
			_type = val;
		}
		
    /*
     * Return an enum based on the String passed in. Case does not matter here.  
     *   If no match is found, null is returned.  If null or and empty String is 
     *   passed into this entry, it will be treated as no match with no exceptions 
     *   being thrown. 
     */
	public static QueueType fromString(String val){
		if (val != null){
			// Matching ignores case and uses the constant names. Null, empty or any other string
			// gives null.
			if (val.equalsIgnoreCase(GUARANTEED.toString()))
				return GUARANTEED;
			if (val.equalsIgnoreCase(VOLATILE.toString()))
				return VOLATILE;
		}
		
		return null;
	}

	private String _type;
	}

	/**
	 * Return the IWmQueueProvider associated with this IWmQueueConfig
	 * 
	 * @return corresponding IWmQueueProvider
	 */
	public IWmQueueProvider getProvider();
	
	/**
	 * Set the IWmQueueProvider associated with this IWmQueueConfig
	 * 
	 * @param provider provider to be used
	 */
	public void setProvider(IWmQueueProvider provider) throws WmAuditConfigException;
	
	/**
	 * Validate configuration data to ensure all arguments are sane. Note however
	 *   that this method does not actually test whether the queue can be opened.
	 */
	public void validate() throws WmAuditConfigException;
	
	/**
	 * Returns the queue's name
	 * @return the name
	 */
	public String getName();

	/**
	 * Method for setting the queue's name
	 *    @param name the name for this Audit Queue
	 */
	public void setName(String name) throws WmAuditConfigException;
	
	/**
	 * Returns the Queue type (one of GUARANTEED or VOLATILE)
	 * @return the type
	 */
	public QueueType getType(); 

	/**
	 * Method for setting the queue type
	 * @param type is of type QueueType (GUARANTEED, VOLATILE)
	 */
	public void setType(QueueType type) throws WmAuditConfigException;	

	/**
	 * Return true if the queue type is guaranteed, false otherwise.
	 * @return boolean
	 */
	public boolean isGuaranteed(); 
	
	/**
	 * Return true if the queue type is volatile, false otherwise.
	 * @return boolean
	 */
	public boolean isVolatile(); 

	/**
	 * Returns the destination
	 * @return the queue destination
	 */
	public String getDestination();

	/**
	 * Method for setting the destination
	 * @param destination is the location of the queue (URI)
	 */
	public void setDestination(String destination) throws WmAuditConfigException;

	/**
	 * Returns the queue's max size
	 * @return the max size as an int
	 */
	public int getMaxSize();

	/**
	 * Set for setting the queue's max size
	 * @param maxsize the max queue size as an int
	 */
	public void setMaxSize(int maxsize) throws WmAuditConfigException;

	/**
	 * Returns the queue's max number of retries
	 * @return the maximum number of retries
	 */
	public int getRetries();

	/**
	 * Method for setting the max number of retries
     * @param maxnum the maximum number of retry loops
     */
    public void setRetries(int maxnum) throws WmAuditConfigException;
    
    /**
     * Returns the time in seconds to wait before the next back-off timing
     * @return the current backoff time
     */
    public long getBackoff();
    
    /**
     * Method for setting the amount of time to wait before the current back
     *   off time
     * @param backoffsec the amount of time in seconds
     */
    public void setBackoff(long backoffsec) throws WmAuditConfigException;
}
