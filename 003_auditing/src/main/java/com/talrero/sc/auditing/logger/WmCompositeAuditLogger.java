package com.talrero.sc.auditing.logger;

import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.logger.IWmCompositeAuditLogger;
import com.talrero.sc.auditing.api.logger.WmAuditLoggerException;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.destination.IWmAuditDestination;
import com.talrero.sc.auditing.queue.IWmAuditQueue;

/**
 * Logger that writes to a destination and falls back to a primary queue, then to the primary
 * queue's local queue. Fail-fast flags skip the earlier steps.
 */
public class WmCompositeAuditLogger extends WmBaseAuditLogger implements IWmCompositeAuditLogger
{
	/** {@name Audit logger destination members.} */
	/*@{*/
	/** Audit-logger destination instance. */
	private IWmAuditDestination _destination;
	/** Audit-logger destination administrator interface. */
	private IWmAuditDestinationAdmin _destinationAdmin;
	/*@}*/
	
	/** {@name Queue members.} */
	/*@{*/
	/** Audit log queue associated with this logger. */
	private IWmAuditQueue _primaryQueue;
	/** Audit log queue administrator interface. */
	private IWmAuditQueueAdmin _primaryQueueAdmin;
	/** Local queue associated with the primary queue of this logger. */
	private IWmAuditQueue _localQueue;
	/** Local audit log queue administrator interface. */
	private IWmAuditQueueAdmin _localQueueAdmin;
	
	/** Indicates that this logger should go into fail-fast with respect to its 
	  * destination. */
	private boolean _destFailFast = false;	
	/** Indicates that this logger should go into fail-fast with respect to its 
	  * queue. */
	private boolean _queueFailFast = false;
	/*@}*/

	/**
	 * Creates a composite logger and configures it with the given configuration.
	 * @param cfg Configuration with which this logger should be instantiated.
	 * @throws WmAuditLoggerException
	 */
	public WmCompositeAuditLogger(IWmLoggerConfig cfg) throws WmAuditLoggerException {
		super();
		
		// configure is called here, after super(), because the base constructor does not
		// configure. This runs the overriding configure, which also resolves the destination and
		// queues.
		configure(cfg);
	}

	/**
	 * This implementation attempts to get a reference to our destination and
	 * queue objects.  In addition, it obtains a reference to this queue's
	 * local fail-safe queue if one has been configured.
	 * @see WmBaseAuditLogger#configure(IWmLoggerConfig) 
	 * @param cfg
	 * @throws WmAuditLoggerException
	 */
	public void configure(IWmLoggerConfig cfg) throws WmAuditLoggerException {
		// The base class validates and stores the configuration first. The names below come from
		// _cfg, which now holds this configuration.
		super.configure(cfg);
		
		// A non-composite configuration is rejected only after the base class has accepted it.
		if (!cfg.isComposite()) {
			throw new WmAuditLoggerException("3101", getClass());
		}
	
		// Destination-related.
		String dName = _cfg.getDestination();
		_destination = ((WmAuditingImpl)_mgr).getAuditDestination(dName);
		_destinationAdmin = _mgr.getAuditDestinationAdmin(dName);
		if (_destination == null || _destinationAdmin == null) {
			throw new WmAuditLoggerException("3402", _cfg.getName(), getClass());
		}
		
		// Queue-related.
		String qName = _cfg.getQueue();
		_primaryQueue = ((WmAuditingImpl)_mgr).getAuditQueue(qName);
		_primaryQueueAdmin = _mgr.getAuditQueueAdmin(qName);
		if (_primaryQueue == null || _primaryQueueAdmin == null) {
			throw new WmAuditLoggerException("3406", _cfg.getName(), getClass());
		}

		initLocalQueue(cfg);
	}
	
	/**
	 * Initializes all local queue and local queue administrator objects 
	 * associated with this logger.
	 * @param cfg Configuration for this logger, queue, and queue provider.
	 * @throws WmAuditLoggerException In case an expected local queue can not 
	 *					           be found.
	 */
	private void initLocalQueue(IWmLoggerConfig cfg) throws WmAuditLoggerException {
		// The alternate queue may be set to null in the IWmAuditQueue interface.
		_localQueue = _primaryQueue.getLocalQueue();
		// Only attempt to get administrative handle if queue name is not null.
		String localQueueName = _primaryQueueAdmin.getConfiguration().getProvider().getLocalQueueName();
		if (localQueueName != null)
			_localQueueAdmin = _mgr.getAuditQueueAdmin(localQueueName);
	}
	
	/** @see IWmCompositeAuditLogger#setFailFast(boolean) */
	public void setFailFast(boolean status) {
		_destFailFast = status;
		// Destination fail-fast also puts both queues into fail-fast. isInFailFast reports only
		// this logger's own flag.
		_primaryQueue.setFailFast(status);
		if (_localQueue != null)
			_localQueue.setFailFast(status);
	}

	/** @see IWmCompositeAuditLogger#isInFailFast() */
	public boolean isInFailFast() {
		return _destFailFast;
	}

	/** @see IWmCompositeAuditLogger#setQueueFailFast(boolean) */
	public void setQueueFailFast(boolean status) {
		_queueFailFast = status;
		// Unlike setFailFast, this reaches only the primary queue.
		_primaryQueue.setQueueFailFast(status);
	}

	/** @see IWmCompositeAuditLogger#isInQueueFailFast() */
	public boolean isInQueueFailFast() {
		return _queueFailFast;
	}
	
	/**
	 * This implementation brings up the primary audit queue associated with
	 * this audit logger, and then its local queue, if one is configured.
	 * @see WmBaseAuditLogger#startLogger()
	 */
	public void startLogger() throws WmAuditLoggerException {
		super.startLogger();
		
		// Queues are started only when the destination is not open or the primary queue is
		// unavailable. The alternate output above starts either way.
		if (!isStarted()) {
			startPrimaryQueue();

			startLocalQueue();
		} // @if (!isStarted())
	}
	
	/**
	 * Attempts to start up the primary queue associated with this logger.  If
	 * this startup fails, a WmAuditLoggerException is thrown.
	 * @throws WmAuditLoggerException
	 */
	private void startPrimaryQueue() throws WmAuditLoggerException {
		_pjl.getLogger().debug("3411", new Object[] { 	_cfg.getName(), _cfg.getDestination(), 
														_primaryQueueAdmin.getConfiguration().getName() });
		try {
			_primaryQueueAdmin.start();
		} catch(WmAuditQueueException ex) {
			throw new WmAuditLoggerException("3407", new Object[] { _cfg.getName(), _cfg.getQueue() }, ex, getClass());
		}
		_pjl.getLogger().debug("3409", new Object[] { _cfg.getName(), _primaryQueueAdmin.getConfiguration().getName() });
	}
	
	/**
	 * Attempts to start up the local queue associated with the primary queue of 
	 * this logger.  If this startup fails, a WmAuditLoggerException is thrown.  
	 * If this queue was started prior to this call, this method will do nothing.
	 * @throws WmAuditLoggerException
	 */
	private void startLocalQueue() throws WmAuditLoggerException {
		if (_localQueueAdmin != null) {
			// A local queue that is already available, for example one shared with another logger,
			// is not started again.
			if (!_localQueueAdmin.isAvailable()) {
				_pjl.getLogger().debug("3411", new Object[] { _cfg.getName(), _cfg.getDestination(), 
				 											  _localQueueAdmin.getConfiguration().getName() });
				try {
					_localQueueAdmin.start();
				} catch(WmAuditQueueException ex) {
					throw new WmAuditLoggerException("3407", new Object[] { _cfg.getName(), _localQueueAdmin.getConfiguration().getName() }, ex, getClass());
				}
				_pjl.getLogger().debug("3409", new Object[] { _cfg.getName(), _localQueueAdmin.getConfiguration().getName() });
			} // @if (!_localQueueAdmin.isAvailable())
		} // @if (_localQueueAdmin != null)
	}

	/**
	 * Stops this logger's primary and local queues.
	 */
	public void stopLogger() throws WmAuditLoggerException {
		if (isStarted()) {
			_pjl.getLogger().debug("3412", _cfg.getName());
			try {
				stopPrimaryQueue();
			} finally {
				// The local queue is stopped even if stopping the primary queue threw.
				stopLocalQueue();
			}
			_pjl.getLogger().debug("3410", _cfg.getName());
		} // @if (isStarted())
		
		super.stopLogger();
	}
	
	/**
	 * Attempts to stop the primary queue associated with this logger.  If
	 * shutdown fails, a WmAuditLoggerException is thrown.
	 * @throws WmAuditLoggerException
	 */
	private void stopPrimaryQueue() throws WmAuditLoggerException {
		try {
			_primaryQueueAdmin.stop();
		} catch(WmAuditQueueException ex) {
			throw new WmAuditLoggerException("3408", new Object[]{ _cfg.getName(), _primaryQueueAdmin.getConfiguration().getName() }, ex, getClass());
		}
	}
	
	/**
	 * Attempts to stop the local queue associated with the primary queue of 
	 * this logger.  If shutdown fails, a WmAuditLoggerException is thrown.  
	 * If the local queue was null, nothing is done.
	 * @throws WmAuditLoggerException
	 */
	private void stopLocalQueue() throws WmAuditLoggerException {
		if (_localQueueAdmin != null) {
			try {
				_localQueueAdmin.stop();
			} catch(WmAuditQueueException ex) {
				throw new WmAuditLoggerException("3408", new Object[]{ _cfg.getName(), _localQueueAdmin.getConfiguration().getName() }, ex, getClass());
			}
		}
	}

	/** @see IWmAuditLoggerAdmin#isStarted() */
	public boolean isStarted() {
		// The local queue's state plays no part. Started means not stopped, an open destination
		// plus an available primary queue.
		return !_stopped && (_destinationAdmin != null && _destinationAdmin.isOpen()) &&
				(_primaryQueueAdmin != null && _primaryQueueAdmin.isAvailable());
	}

	/** @see IWmAuditLogger#logRecord(IWmAuditRecord[]) */
	public void logRecord(IWmAuditRecord[] recs) throws WmAuditException {
		if (_stopped)
			throw new WmAuditLoggerException("3015", _cfg.getName(), getClass());
		if (recs != null) {
			WmAuditLogEvent evt = new WmAuditLogEvent(recs, getContextStack(), true);	
	
			// Do _all_ validation here, and only here.
			if (_doValidation && !_destination.validateEvent(evt)) {
				throw new WmAuditLoggerException("3010", getClass());
			}
			
			// Handle alternate logging.
			if (shouldLogToAlt())
				logToAlt(evt);
			
			// Handle regular logging.
			if (shouldLogToRegularDest()) {
				// In destination fail-fast the destination is skipped entirely and events go
				// straight to the queues.
				if (_destFailFast) {
					logToQueue(evt);
				} else {
					try {
						_destination.logEvent(evt);
					} catch(WmAuditDestinationException ex) {
						// Destination failed; fall back to the queue.
						_pjl.getLogger().error("3405", new Object[] { _cfg.getName(), ex.getMessage() });
						// A queue failure here propagates to the caller. The destination error is
						// only journaled.
						logToQueue(evt);
					}
				}
			} // @if (shouldLogToRegularDest())
			
			// Reached only when no output step threw, so failed events are not sampled.
			sampleEvent(evt);
		} else {
			throw new WmAuditLoggerException("3009", getClass());
		} // @if (recs != null)
	}
	
	/**
	 * Handles details of logging audit records to this logger's associated
	 * queue.
	 * @param evt {@link WmAuditLogEvent} which is to be passed along to the
	 *            associated queue.
	 * @throws WmAuditException
	 */
	private void logToQueue(WmAuditLogEvent evt) throws WmAuditException {
		if (_queueFailFast && _localQueue != null) {
			// In queue fail-fast the primary queue is skipped and the local queue is used
			// directly.
			putOntoLocalQueue(evt);
		} else {
			putOntoPrimaryQueue(evt);
		}
	}
	
	/**
	 * Attempts to put the given audit log event onto the local fail-safe queue
	 * associated with this logger's primary queue.  If this operation is
	 * unsuccessful, a queue exception will be thrown.
	 * @param inEvt WmAuditLogEvent which is to be queued on the local queue.
	 * @throws WmAuditException
	 */
	private void putOntoLocalQueue(WmAuditLogEvent inEvt) throws WmAuditException {
		try {
			_localQueue.insertAndCommit(inEvt);
		} catch(WmAuditQueueException ex) {
			String recId = inEvt.firstRecId();
			_pjl.getLogger().error("3416", new Object[] { _cfg.getName(), recId, ex.getMessage() }, ex);
			// Rethrown after journaling, so the caller sees that the event was not stored.
			throw ex;
		}
	}
	
	/**
	 * Attempts to put the given audit log event onto this logger's primary
	 * queue.  If this is unsuccessful, an attempt to log to this logger's local
	 * fail-safe queue is made.  <b>Note that a queue exception will be 
	 * thrown if the initial attempt to log to the primary queue is  
	 * unsuccessful and one of the following is true:</b>
	 * <ul>
	 *    <li>No local fail-safe queue is configured for this logger.</li>
	 *    <li>The attempt to log to this logger's local fail-safe queue is
	 *        unsuccessful.</li>
	 * </ul> 
	 * @param inEvt WmAuditLogEvent which is to be queued on the primary queue.
	 * @throws WmAuditException
	 */
	private void putOntoPrimaryQueue(WmAuditLogEvent inEvt) throws WmAuditException {
		try {
			_primaryQueue.insertAndCommit(inEvt);
		} catch(WmAuditQueueException ex) {
			String recId = inEvt.firstRecId();
			_pjl.getLogger().error("3415", new Object[] { _cfg.getName(), recId, ex.getMessage() }, ex);
			// Without a local queue, the primary queue's error goes straight to the caller.
			if (_localQueue == null) {
				throw ex;
			}
			else {
				// Any failure on the local queue is thrown in place of the primary queue's error.
				putOntoLocalQueue(inEvt);
			}
		}
	}
}
