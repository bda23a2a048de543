package com.talrero.sc.logging.log4j.ws;

public class LogServerBean {
	
	public String serverURL;
	public String serverDescription;

	/**
	 * @return the serverURL
	 */
	public String getServerURL() {
		return serverURL;
	}
	/**
	 * @param val the serverURL to set
	 */
	public void setServerURL(String val) {
		serverURL = val;
	}
	/**
	 * @return the serverDescription
	 */
	public String getServerDescription() {
		return serverDescription;
	}
	/**
	 * @param val the serverDescription to set
	 */
	public void setServerDescription(String val) {
		serverDescription = val;
	}

}
