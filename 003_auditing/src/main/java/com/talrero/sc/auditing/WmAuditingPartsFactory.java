/*
 * Builds concrete audit destinations, queues and loggers, choosing the implementation from flags
 * on each configuration object and, for some, from its name. A server id, a set of transient SQL
 * error codes and a default maximum queue size are stored through setters and then passed into the
 * parts built. These values are not checked, so create calls made before the setters pass null or
 * zero. Destinations and queues receive these shared values, while loggers get only their
 * configuration.
 */
package com.talrero.sc.auditing;

import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.config.TransientSqlCodes;
import com.talrero.sc.auditing.destination.WmBaseAuditDestination;
import com.talrero.sc.auditing.destination.WmDatabaseDestination;
import com.talrero.sc.auditing.destination.WmDirectoryDestination;
import com.talrero.sc.auditing.destination.WmFailedDestination;
import com.talrero.sc.auditing.destination.WmFileDestination;
import com.talrero.sc.auditing.destination.WmTestAuditDestination;
import com.talrero.sc.auditing.logger.WmAsyncAuditLogger;
import com.talrero.sc.auditing.logger.WmBaseAuditLogger;
import com.talrero.sc.auditing.logger.WmCompositeAuditLogger;
import com.talrero.sc.auditing.logger.WmSyncAuditLogger;
import com.talrero.sc.auditing.queue.WmBaseAuditQueue;
import com.talrero.sc.auditing.queue.WmGuaranteedQueue;
import com.talrero.sc.auditing.queue.WmGuaranteedRetryQueue;
import com.talrero.sc.auditing.queue.WmVolatileQueue;
import com.talrero.sc.auditing.queue.WmVolatileRetryQueue;
import com.talrero.sc.auditing.queue.um.WmUniversalMessagingQueue;

/**
 * Creates the auditing destinations, queues and loggers from their configurations.
 */
public class WmAuditingPartsFactory
implements IWmAuditingPartsFactory
{

    /**
     * Passed only to database destinations.
     */
    private TransientSqlCodes _sqlErrorCodes;
    /**
     * Passed to database, directory, failed-log and file destinations, but not to the test
     * destination.
     */
    private String _serverId;
    /**
     * Handed to every queue this factory builds, LWQ and Universal Messaging alike; zero until
     * setDefaultMaxQSize is called.
     */
    private int _defaultMaxQSize;

    /**
     * Method createDestination.
     * @param iDestinationConfig 
     * @return WmBaseAuditDestination
     * @throws WmAuditException 
     */
    @Override
    public WmBaseAuditDestination createDestination(IWmDestinationConfig iDestinationConfig)
    throws WmAuditException
    {
        WmBaseAuditDestination returnDest = null;
        // Flags are tested in a fixed order, so a config that is both a data source and a
        // directory yields a database destination; one with none of the three flags set gets the
        // test destination.
        if (iDestinationConfig.isDataSource())
        {
            returnDest = new WmDatabaseDestination(iDestinationConfig, this._serverId, this._sqlErrorCodes);
        }
        else
        {
            if (iDestinationConfig.isDirectory())
            {
                returnDest = new WmDirectoryDestination(iDestinationConfig, this._serverId);
            }
            else
            {
                if (iDestinationConfig.isFile())
                {
                    // The name check is exact and case-sensitive: only "FailedAuditLog" gets the
                    // failed-audit destination, and any other file config gets a plain file
                    // destination.
                    if (iDestinationConfig.getName().equals("FailedAuditLog"))
                    {
                        returnDest = new WmFailedDestination(iDestinationConfig, this._serverId);
                    }
                    else
                    {
                        returnDest = new WmFileDestination(iDestinationConfig, this._serverId);
                    }
                }
                else
                {
                    returnDest = new WmTestAuditDestination(iDestinationConfig);
                }
            }
        }
        return returnDest;
    }

    /**
     * Method createQueue.
     * @param iQueueConfig 
     * @return WmBaseAuditQueue
     * @throws WmAuditException 
     */
    @Override
    public WmBaseAuditQueue createQueue(IWmQueueConfig iQueueConfig)
    throws WmAuditException
    {
        WmBaseAuditQueue answer = null;
        IWmQueueProvider qProvider = iQueueConfig.getProvider();
        // A missing provider counts as LWQ, so only a provider of some other type leads to a
        // Universal Messaging queue.
        if (qProvider == null || qProvider.getProviderType()
        == IWmQueueProvider.QueueProviderType.LWQ)
        {
            answer = createLwqQueue(iQueueConfig);
        } else {
            answer = createUMQueue(iQueueConfig);
        }
        return answer;
    }

    /**
     * Method createLwqQueue.  Creates queues of the
     * Lightweight Queue (LWQ) implementation. 
     * @param iQueueConfig 
     * @return WmBaseAuditQueue
     */
    private WmBaseAuditQueue createLwqQueue(IWmQueueConfig iQueueConfig)
    {
        WmBaseAuditQueue returnQ = null;
        // The two retry queue names are matched before the guaranteed flag, so a queue named
        // "VolatileRetryQueue" becomes a volatile retry queue even if it is marked guaranteed.
        if (iQueueConfig.getName().equals("GuaranteedRetryQueue"))
        {
            returnQ = new WmGuaranteedRetryQueue(iQueueConfig, this._defaultMaxQSize);
        }
        else
        {
            if (iQueueConfig.getName().equals("VolatileRetryQueue"))
            {
                returnQ = new WmVolatileRetryQueue(iQueueConfig, this._defaultMaxQSize);
            }
            else
            {
                if (iQueueConfig.isGuaranteed())
                {
                    returnQ = new WmGuaranteedQueue(iQueueConfig, this._defaultMaxQSize);
                }
                else
                {
                    returnQ = new WmVolatileQueue(iQueueConfig, this._defaultMaxQSize);
                }
            }
        }
        return returnQ;
    }

    /**
     * Method createUMQueue.  Creates Queues of the Universal Messaging (UM) implementation.
     * 
     * @param iQueueConfig 
     * @return WmBaseAuditQueue
     */
    private WmBaseAuditQueue createUMQueue(IWmQueueConfig iQueueConfig)
    {
        // Every non-LWQ provider type gets this one class; neither the guaranteed flag nor the
        // retry queue names are consulted here.
        return new WmUniversalMessagingQueue(iQueueConfig, this._defaultMaxQSize);
    }

    /**
     * Method createLogger.
     * @param iWmLoggerConfig 
     * @return WmBaseAuditLogger
     * @throws WmAuditException 
     */
    @Override
    public WmBaseAuditLogger createLogger(IWmLoggerConfig iWmLoggerConfig)
    throws WmAuditException
    {
        WmBaseAuditLogger returnLogger = null;
        // Composite is checked first, so a composite config flagged asynchronous still gets a
        // composite logger; otherwise the asynchronous flag picks the async logger and anything
        // else gets the sync one.
        if (iWmLoggerConfig.isComposite())
        {
            returnLogger = new WmCompositeAuditLogger(iWmLoggerConfig);
        }
        else
        {
            if (iWmLoggerConfig.isAsynchronous())
            {
                returnLogger = new WmAsyncAuditLogger(iWmLoggerConfig);
            }
            else
            {
                returnLogger = new WmSyncAuditLogger(iWmLoggerConfig);
            }
        }
        return returnLogger;
    }

    /**
     * Method setSqlErrorCodes.
     * @param inCodes 
     */
    @Override
    public void setSqlErrorCodes(TransientSqlCodes inCodes)
    {
        this._sqlErrorCodes = inCodes;
    }

    /**
     * Method setServerId.
     * @param inServerId 
     */
    @Override
    public void setServerId(String inServerId)
    {
        this._serverId = inServerId;
    }

    /**
     * Method getServerId.
     * @return String
     */
    String getServerId()
    {
        // Package-private reader for the id given to setServerId; null until that setter is
        // called.
        return this._serverId;
    }

    /**
     * Method setDefaultMaxQSize.
     * @param inDefaultMaxQSize 
     */
    @Override
    public void setDefaultMaxQSize(int inDefaultMaxQSize)
    {
        this._defaultMaxQSize = inDefaultMaxQSize;
    }
}
