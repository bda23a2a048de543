package com.talrero.sc.auditing.api.config;

/**
 * This configuration interface is for configuring Alternate Output formats in 
 *   Audit Loggers - as a Logger Configuration is the container for this
 *   configuration.
 *
 * When the logger uses an alternate output format, it needs the name of the
 *   envelope element (source-id), the field delimiter and the record delimiter.
 */
public interface IWmAltOutputConfig{
	// Used to set an unlimited number of concurrent Alt Output writers
	public final static int DEFAULT_MAX_WRITERS = -1;
	
	/**
	 * What formats are going where.
	 */
	public enum AltDestination{
		/**
		 * Default case is no alternate output
		 */
		REG_DEST("AL destination"),
		/**
		 * Alternate output only, instead of the normal destination output.
		 */
		ALT_DEST("Alternate"),
		/**
		 * Alternate output in addition to the normal destination output.
		 */
		BOTH("Both");

		/**
		 * The label argument is accepted but not stored. toString() therefore returns the constant
		 * name (REG_DEST, ALT_DEST or BOTH), not the label.
		 */
		private AltDestination(String val){
		}

    	/*
		 * Return an enum based on the String passed in. Case does not matter here.  
		 *   If no match is found, null is returned.  If null or and empty String is 
		 *   passed into this entry, it will be treated as no match with no exceptions 
		 *   being thrown. 
		 */
	    public static AltDestination fromString(String val){
	    	// Matching ignores case and uses the constant names. For example, "both" gives BOTH,
	    	// while a label such as "Alternate" gives null. Null and empty input also give null
	    	// without an exception.
	    	if (val != null){
	    		if (val.equalsIgnoreCase(REG_DEST.toString()))
	    			return REG_DEST;
	    		if (val.equalsIgnoreCase(ALT_DEST.toString()))
	    			return ALT_DEST;
	    		if (val.equalsIgnoreCase(BOTH.toString()))
	    			return BOTH;
	    	}
	    		
	    	return null;
	    }
	    
	    public boolean includesAlternateOutput(){
	    	// True for ALT_DEST and BOTH, the two settings that write alternate output.
	    	return this != REG_DEST;
	    }
	    
	    public boolean includesRegularOutput(){
	    	// True for REG_DEST and BOTH, the two settings that still write to the normal
	    	// destination.
	    	return this != ALT_DEST;
	    }
	}

	/**
	 * Validate the Alt Output configuration
	 * @throws WmAuditConfigException if the configuration is invalid
	 */
	public void validate() throws WmAuditConfigException;
	
	/*
	 * Return the Destination enum.
	 * @return the enum value representing the Alt Output destination.
	 */
	public AltDestination getAltDestination();
	
	/**
	 * Set the alternate output format (AltDestination) - used to specify
	 *   where the alternate output goes.  Possible values are <b>REG_DEST</b>, 
	 *   <b>ALT_DEST</b>, and <b>BOTH</b>.
	 */
	public void setAltDestination(AltDestination dest) throws WmAuditConfigException;
	
	/**
	 * Get the Source ID for alternate output.
	 * @return the current sourceId
	 */
	public String getSourceId();

	/**
	 * Set the Source ID for alternate output.
	 */
	public void setSourceId(String sourceId) throws WmAuditConfigException;
	
	/**
	 * Get the string used as a field delimiter for alternate output.
	 * @return the current delimiter
	 */
	public String getFieldDelimiterString();

	/**
	 * Set the field delimiter used when outputting an alternate format.
	 */
	public void setFieldDelimiterString(String delimiter) throws WmAuditConfigException;

	/**
	 * Get the string used as a record delimiter for alternate output.
	 * @return the current delimiter
	 */
	public String getRecordDelimiterString();

	/**
	 * Set the record delimiter string used when outputting an alternate format.
	 */
	public void setRecordDelimiterString(String delimiter) throws WmAuditConfigException;
	
    /**
     * Get the <b>number of alternate output writers</b> used for the AL destination.
     * @return the number of maximum allowed writers set for the audit destination
     */
    public int getMaxWriters();
    
    /**
     * Set the <b>number of alternate output writers</b> used for the AL destination.
     *   A value of -1 indicates there is no maximum limit on the number of writers.
     * @param maxWriters indicates what the maximum number of allowed writers should be
     */
    public void setMaxWriters(int maxWriters) throws WmAuditConfigException;
}
