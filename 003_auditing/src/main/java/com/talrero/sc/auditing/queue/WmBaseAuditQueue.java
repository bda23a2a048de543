package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.config.WmQueueConfig;
import com.talrero.sc.auditing.destination.IWmAuditDestination;
import com.talrero.sc.auditing.destination.WmFailedDestination;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

/**
 *   This class implements the common services of a base audit queue.
 *
 */
public abstract class WmBaseAuditQueue implements IWmAuditQueue, IWmAuditQueueAdmin {

	/** The queue id from the config */
	protected String _qid = null;

	/** The queue configuration */
	protected IWmQueueConfig _cfg = null;

	/** The queue to use for local failover */
	protected String _localQid = null;

	/** The audit manager */
	protected IWmAuditingAdministrator _mgr = null;

	/**
	 * The destination; default is audit logger, but failed event queue
	 * passes a failed audit destination
	 */
	protected IWmAuditDestination _destination = null;

	/** The default maximum queue size */
	private int _dfltMaxQSize;

	/** The maximum queue size read from the config */
	protected int _maxQSize;

	/** The amount of times records had to be retried */
	protected long _queueRetriesCount = 0;

	/** The amount of time the queue workers sleeps when all events were processed */
	protected long _readTimeoutMillis;

	/**
	 *    Flag that set when the corresponding "destination" (hence, worker thread)
	 *    gets sick and tired (of being up-down).  If set to true, the
	 *    listener "executes" some alternative logic, e.g., beyond the
	 *    normal attempt to write to its "destination".
	 */
	protected volatile boolean _destFailFast = false;

	/**
	 *    Worker thread that will check the size of the queue from time to time to reverse fail-fast.
	 */
	protected QueueCapacityChecker _capacityChecker;

	/** Internal logger */
	protected PackageJournalLogger _pjl = new PackageJournalLogger();

	/**
	 *  Constructor, which the derived classes must invoke and pass the
	 *  default maximum queue size. The constructor will call the
	 *  auditing manager to perform any necessary initialization.
	 *
	 * @param		dfltMaxQSize  	the default maximum queue size
	 *
	 * @exception	WmAuditQueueException if an internal error occurs
	 */
	protected WmBaseAuditQueue(final int dfltMaxQSize) throws WmAuditQueueException {
		// The administrator is fetched once here, and later calls cast it to WmAuditingImpl. A
		// failure to obtain it is rethrown as a queue exception, so no queue object exists without
		// a manager.
		_dfltMaxQSize = dfltMaxQSize;
		try {
			_mgr = WmAuditingComponent.getAdministrator();
		}
		catch (WmAuditException e) {
			throw new WmAuditQueueException("2005", e, getClass());
		}
	}

    /**
     * This method will configure the audit queue using the specified
     * configuration information.
     *
     * @param	cfg		configuration object containing configuration
     *                  information for this audit queue
     *
     * @exception WmAuditQueueException if an error occurs configuring
     *		the queue
     */
	@Override
	public void configure(final IWmQueueConfig cfg) throws WmAuditQueueException {
		if(cfg == null) throw new WmAuditQueueException("2003", getClass());
		try {
			cfg.validate();
		}
		catch (WmAuditConfigException e) {
			throw new WmAuditQueueException("2004", cfg.getName(), e, getClass());
		}

		//   Save the first configuration.
		if(_cfg == null) {
			_cfg = cfg;
			_qid = _cfg.getName();
			_localQid = _cfg.getProvider().getLocalQueueName();

			// Retry queues get no destination, so for them validateEvent always returns false.
			if(!(this instanceof IWmRetryQueue))
				_destination = ((WmAuditingImpl)_mgr).getAuditDestination(_cfg.getDestination());
		}
		try {
			int ms = cfg.getMaxSize();
			// A max size of zero or less falls back to the default passed to the constructor, so
			// _maxQSize is at least 1 after configure.
			if(ms < 1) ms = _dfltMaxQSize;   //   Set to default if not positive
			_cfg.setMaxSize(ms);
			_maxQSize = _cfg.getMaxSize();
			_cfg.setRetries(cfg.getRetries());
			_cfg.setBackoff(cfg.getBackoff());
		}
		catch (WmAuditConfigException e) {
			throw new WmAuditQueueException("2006", _cfg.getName(),e,getClass());
		}
		// Every configure call replaces the capacity checker. Before the first call,
		// checkQueueCapacity only logs a warning.
		_capacityChecker = new QueueCapacityChecker(this);
	}

	/**
	 *  Check the capacity of the queue and set it to "fail fast" or clear it as
	 *  necessary.
	 */
	public void checkQueueCapacity() {
		if (_capacityChecker == null) {
			//   This condition is most likely reached when the queue is first created, at which
			//   point the call is harmless.  However, this should never happen otherwise.
			_pjl.getLogger().warn("2072", _qid);
		}
		else {
			_capacityChecker.check();
		}
	}

	/**
	 * This method will return the configuration of the event queue.
	 *
	 * @return		configuration object for this audit queue
	 */
	@Override
	public IWmQueueConfig getConfiguration() {
		IWmQueueConfig cfg = null;
		try {
			// Callers get a deep copy, so changing it does not affect the live config. If the copy
			// fails, null is returned.
			cfg = ((WmQueueConfig)_cfg).deepCopy();
		} catch (WmAuditConfigException e) {
			_pjl.getLogger().error("2016", _qid);
		}
		return cfg;
	}

	/**
	 *  This method should perform any necessary actions in starting this
	 *  queue.  It must be called to allow performing some utility functions
	 *
	 * @exception		WmAuditQueueException if this operation fails
	 */
	@Override
	abstract public void start() throws WmAuditQueueException;

	/**
	 *  This method should perform any necessary actions to stop the this
	 *  destination.
	 *
	 * @exception		WmAuditQueueException if this operation fails
	 */
	@Override
	abstract public void stop() throws WmAuditQueueException;

	/**
	 *  Set worker threads for this queue into the fail-fast mode.
	 *  In this mode queue messages are not sent to the corresponding
	 *  destination, but logged as called for additional processing.
	 *
	 *  @param  status - truth for setting fail-fast; falsity - clearing
	 *          the mode
	 */
	@Override
	public void setFailFast(boolean status) {

		// This reads _cfg, so configure must have run before fail-fast is set.
		if(status)
			_pjl.getLogger().info("2040", _cfg.getName());
		else
			_pjl.getLogger().info("2041", _cfg.getName());

		// Volatile, because this flag is read by worker threads other than the caller.
		_destFailFast = status;
	}

	/**
	 *  Check to see if queue is in fail-fast mode.
	 *
	 *  @return  whether fail-fast mode is set
	 */
	@Override
	public boolean isInFailFast() {
		return(_destFailFast);
	}

	/**
	 *  This method retrieves the local queue for this queue.  If there
	 *  is no local queue defined, it returns null.
	 *
	 * @return			the local audit queue; null if none is configured
	 */
	@Override
	public IWmAuditQueue getLocalQueue() {
		// The local queue is looked up by name on each call, not cached.
		return _localQid == null ? null : ((WmAuditingImpl)_mgr).getAuditQueue(_localQid);
	}

	/**
	 * This method sets the automatic queue retry fail-fast mode.
	 *
	 * @param status - true to set fail-fast mode, false otherwise
	 */
	@Override
	abstract public void setQueueFailFast(boolean status);

	/**
	 * This method returns the state of the automatic queue retry
	 * fail-fast mode.
	 *
	 * @return		true if in fail-fast mode, false otherwise
	 */
	@Override
	abstract public boolean isInQueueFailFast();

	abstract public void startWorkerThread() throws WmAuditQueueException;

	abstract public void stopWorkerThread();

	/**
	 * Method to insert a retryable audit event into the queue.
	 *
	 * @param		inEvt  the audit log event to insert
	 *
	 * @exception	WmAuditQueueException if an internal error occurs
	 */
	abstract public void insert( final RetryableAuditEvent inEvt) throws WmAuditQueueException;

	/**
	 *    Inserts an audit event into the queue using a new local transaction that is
	 *    committed.
	 *
	 *    @param  inEvt - Audit logger event to enqueue.
	 *
	 *    @exception  WmAuditQueueException if an internal error occurs, it is
	 *                              logged and thrown
	 */
	abstract public void insertAndCommit( final RetryableAuditEvent inEvt) throws WmAuditQueueException;

	/**
	 *  This method should set the amount of time that a worker thread
	 *  should wait for a read from the queue.
	 *
	 * @param		readTout	 amount of time to wait for a read, in
	 *                           milliseconds
	 */
	@Override
	public void setReadTimoutMilliseconds(final long readTout) {
		_readTimeoutMillis = readTout;
		// This reads _cfg, so configure must run first.
		_pjl.getLogger().debug("2007", new Object[] {_cfg.getName(), Long.valueOf(_readTimeoutMillis)});
	}

	/**
	 * This method returns the number of times a record on this queue
	 * had to be retried.
	 *
	 * @return		the number of times a record on this queue had to be retried
	 */
	@Override
	public long getNumRetries() {
		return _queueRetriesCount;
	}

	/**
	 * This method returns the percentage of the queue that is currently available.
	 *
	 * @return the percentage of the queue that is currently available
	 * or -1 if the number of current events is unknown.
	 */
	@Override
	public int getPercentAvailable() {
		final int pa;
		final long evts = getNumEventsInQueue();
		if (evts < 0) {
			pa = -1;
		}
		else {
			// Percent used is rounded, then subtracted from 100. For example, 250 events with a
			// max of 1000 is 25% used, giving 75.
			final float tmp = (evts / (float) _maxQSize) * 100f;
			pa = 100 - Math.round(tmp);
		}
		return (pa);
	}

	/**
	 *  Method to verify for the local configuration if the event can be logged.
	 *
	 * @param	evt - WmAuditLogEvent
	 *
	 * @return	true, if event can be logged
	 */
	@Override
	public boolean validateEvent(final WmAuditLogEvent evt) {
		return (_destination != null ? _destination.validateEvent(evt) : false);
	}

	public IWmAuditDestination getDestination() {
		return _destination;
	}

	public void failEvent(final RetryableAuditEvent rae) throws WmAuditDestinationException {
		failEvent(rae.getWrappedEvent());
	}

	/**
	 *    Method call to log the audit event on the fail-over destination for
	 *    the queue, if any.  If an exception occurs, it is logged and ignored
	 *    in an effort to keep the queue worker thread alive.  Catching
	 *    Throwable ensures that any problem, including something like
	 *    an OutOfMemoryError, cannot kill the thread.
	 *
	 *    @param  ale - Audit logger event to fail over.
	 */
	public void failEvent(final WmAuditLogEvent ale) {

		//   Try a "fail" destination for it first
		IWmAuditDestination failDest = null;
		boolean recWritten = false;
		try {
			// Any Throwable from here on is caught and logged, so a failing failover destination
			// cannot end the worker thread that called this.
			failDest = ((WmAuditingImpl)_mgr).getFailoverDestination();
			if(failDest == null) {
				_pjl.getLogger().error("2020", new Object[] {
						_qid,
						"The failed audit logger is null."
				});
			}
			else if(!failDest.isOpen()) {
				_pjl.getLogger().error("2020", new Object[] {
						_qid,
						"The failed audit logger is closed."
				});
			}
			else {
				failDest.logEvent(ale);
				recWritten = true;
			}
		}
		catch (Throwable e) {
			// The wrapped cause is logged when present, because it usually carries the real
			// message.
			final Throwable cause = e.getCause();
			if (cause == null) {
				_pjl.getLogger().error("2020", new Object[] {
						_qid,
						e.getLocalizedMessage()
				}, e);
			}
			else {
				_pjl.getLogger().error("2020", new Object[] {
						_qid,
						cause.getLocalizedMessage()
				}, cause);
			}
		}
		finally {
			// Runs whether the failover destination was null, closed, or threw while logging.
			if(!recWritten) {
				//   No logger handles the failure, dump to logger messages
				if(failDest != null) {
					// A non-null failover destination is expected to be a WmFailedDestination. Its
					// dump is logged even when the destination is closed.
					final String[] recs = ((WmFailedDestination)failDest).dumpFailedEvent(ale);
					for(int i = 0;i<recs.length;i++)
						_pjl.getLogger().error("2098", new Object[] {recs[i]});
				}
				else {
					// With no failover destination at all, the raw audit records are written to
					// the internal log.
					final IWmAuditRecord[] recs = ale.getAuditRecords();
					for(int i = 0; i<recs.length; i++)
						_pjl.getLogger().error("2099", new Object[] {recs[i]});
				}
			}
		}
	}
}
