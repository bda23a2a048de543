package com.talrero.sc.auditing.api.ws;

/**
 * Define a type representing a record of all data/information necessary to 
 * access an audit log destination.
 * 
 * 
 */
public class LogServerBean 
{
	/**
	 * Both fields start null and are protected, so subclasses may set them directly. This bean is
	 * not Serializable, unlike the other beans in this package.
	 */
	protected String serverURL;
	protected String serverDescription;
	
	/** field accessor **/
	public String getServerURL() { return serverURL; }
	
	
	/** field accessor **/
	public void setServerURL(String url) { this.serverURL = url; }
	
	
	/** field accessor **/
	public String getServerDescription() { return serverDescription; }
	
	
	/** field accessor **/
	public void setServerDescription(String descrip) { this.serverDescription = descrip; }
	
}
