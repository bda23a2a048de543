package com.talrero.sc.auditing;

import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.config.TransientSqlCodes;
import com.talrero.sc.auditing.destination.WmBaseAuditDestination;
import com.talrero.sc.auditing.logger.WmBaseAuditLogger;
import com.talrero.sc.auditing.queue.WmBaseAuditQueue;

/**
 * Clients can implement a sub-class from IWMAuditingPartsFactory and provide 
 * it to the setPartsFactory() method of IWmAuditingComponent to receive 
 * notifications about destination, queue and logger creation events. This will
 * allow clients to monitor or alter the functionality within Destinations, 
 * Queues or Loggers without having to recreate the WmAuditingService.
 *
 */
public interface IWmAuditingPartsFactory {

	/**
	 * Modify and/or wrap the provided IWmDestinationConfig so that you may 
	 * alter internal functionality of the Destination.
	 * @param inDestConfig - The destination configuration object
	 * @return Existing or modified/wrapped destination
	 * @throws WmAuditException - re-throw exceptions thrown from within your method
	 */
	WmBaseAuditDestination createDestination(IWmDestinationConfig inDestConfig) throws WmAuditException;

	/**
	 * Modify and/or wrap the provided IWmQueueConfig so that you may alter 
	 * internal functionality of the Queue.
	 * @param inQueueConfig - The queue configuration object
	 * @return Existing or modified/wrapped queue
	 * @throws WmAuditException - re-throw exceptions thrown from within your method
	 */
	WmBaseAuditQueue createQueue(IWmQueueConfig inQueueConfig) throws WmAuditException;

	/**
	 * Modify and/or wrap the provided IWmLoggerConfig so that you may alter 
	 * internal functionality of the logger.
	 * @param inLoggerConfig - The logger configuration object
	 * @return Existing or modified/wrapped logger
	 * @throws WmAuditException - re-throw exceptions thrown from within your method
	 */
	WmBaseAuditLogger createLogger(IWmLoggerConfig inLoggerConfig) throws WmAuditException;

	/**
	 * Alternate broker level list of SQL error codes can be specified. 
	 *
	 * @param inCodes
	 */
	void setSqlErrorCodes(TransientSqlCodes inCodes);

	/**
	 * Specify the ID of the server running this particular instance of the
	 * Auditing Service.  May be null if the service runs in a cluster and you
	 * want the destination and other parts of the service to figure this out
	 * for themselves.
	 *
	 * @param inSrvId
	 */
	void setServerId(String inSrvId);

	/**
	 * Specify the absolute maximum Audit Queue size before queues are cropped.
	 *
	 * @param inMaxQSize
	 */
	void setDefaultMaxQSize(int inMaxQSize);
}
