package com.talrero.sc.logging.log4j.ws;

public interface ILogServerList {

	/**
	 * Retrieves an array of server configuration beans.
	 * @return array of LogServerBean instances
	 */
	LogServerBean[] getLogServers();
	/**
	 * Saves a server configuration bean for later retrieval.
	 * @return true if retrieval mechanism was able to save bean
	 */
	boolean addLogServer(LogServerBean bean);
	/**
	 * Deletes a server configuration bean from later retrieval.
	 * @return true if retrieval mechanism was able to delete bean
	 */
	boolean deleteLogServer(LogServerBean bean);

}
