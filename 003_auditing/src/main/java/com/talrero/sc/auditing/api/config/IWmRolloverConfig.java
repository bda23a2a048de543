package com.talrero.sc.auditing.api.config;

/**
 * Rollover settings for a destination. The frequency is hourly, daily or size-based. The threshold
 * is the size limit for size-based rollover, and maxFiles caps how many rolled files are kept.
 */
public interface IWmRolloverConfig{
	/**
	 * Enumeration used by the roll-over configuration object to determine the roll-over
	 *   frequency of the destination.
	 */
	public static enum RolloverFreq{
		HOURLY ("hourly"),
		DAILY  ("daily"),
		BYSIZE ("bySize");
		
		/**
		 * The label is discarded, so toString() gives HOURLY, DAILY or BYSIZE, never the
		 * lower-case labels.
		 */
		private RolloverFreq(String val){
		}

    	/*
    	 * Return an enum based on the String passed in. Case does not matter here.  
    	 *   If no match is found, null is returned.  If null or and empty String is 
    	 *   passed into this entry, it will be treated as no match with no exceptions 
    	 *   being thrown. 
    	 */
	    public static RolloverFreq fromString(String val){
	    	if (val != null){
	    		// Matching ignores case and uses the constant names. For example, "bysize" gives
	    		// BYSIZE and "daily" gives DAILY. Null or unknown input gives null.
	    		if (val.equalsIgnoreCase(HOURLY.toString()))
	    			return HOURLY;
	    		if (val.equalsIgnoreCase(DAILY.toString()))
	    			return DAILY;
	    		if (val.equalsIgnoreCase(BYSIZE.toString()))
	    			return BYSIZE;
	    	}
	    	
	    	return null;
	    }
	}

	/**
	 * Validate the rollover configuration
	 * @throws WmAuditConfigException if the configuration is invalid
	 */
	public void validate() throws WmAuditConfigException;
	
	/**
     * Returns the roll-over frequency
     * @return the frequency of this destination's roll-overs
     */
	public RolloverFreq getFrequency(); 
	
	/**
     * Method for setting the roll-over frequency
     * @param freq is of type roll-over frequency (hourly, daily, size-based)
     */
	public void setFrequency(RolloverFreq freq) throws WmAuditConfigException;

    /**
     * Returns the roll-over size threshold
     * @return the size limit as a long
     */
    public long getThreshold();

	/**
     * Method for setting the roll-over size threshold
     * @param threshold the threshold for this Audit Destination
     */
    public void setThreshold(long threshold) throws WmAuditConfigException;

    /**
     * Returns the maximum number of roll-over files to keep.
     * 
     * @return the maximum number of roll-over files as an int
     */
    public int getMaxFiles();

	/**
     * Method for setting the maximum number of roll-over files to keep.
     * 
     * @param maxnum the maximum number of roll-overs to retain
     */
    public void setMaxFiles(int maxnum) throws WmAuditConfigException;
}
