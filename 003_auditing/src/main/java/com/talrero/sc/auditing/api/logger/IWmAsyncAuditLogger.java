/*
 * Merges the failable destination and failable queue logger contracts into one type and declares
 * no methods of its own.
 */
package com.talrero.sc.auditing.api.logger;

import com.talrero.sc.auditing.logger.IWmFailableDestinationLogger;
import com.talrero.sc.auditing.logger.IWmFailableQueueLogger;

public interface IWmAsyncAuditLogger extends IWmFailableDestinationLogger, IWmFailableQueueLogger {

}
