package com.talrero.sc.logging.log4j;

/**
 * <p>Provides the ability to tailor the logger name based on the 
 * information about the caller of the <code>WmLoggerFactory</code>.
 * </p>
 */
public interface LoggerNameFormatCallback {
		
	/**
	 * <p>Given the input, provide an implementation-specific string value.
	 * </p>
	 * <p>What's documented here isn't necessarily the case (the behavior) for an
	 * implementation of this method. It's merely guidelines.
	 * </p>
	 * 
	 * @param inName The extracted logger name, as determined by the standard
	 * logger factory.
	 *  
	 * @return the formatted (tailored) name or <code>null</code> 
	 * if no formatting is required (i.e., the input value should
	 * be used).
	 */
	public String formatLoggerName(String inName);
	
}
