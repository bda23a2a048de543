package com.talrero.sc.auditing.queue;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.Queue;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.talrero.lwq.management.LwqAdmin;
import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.util.Vector;

/**
 *  This class is the common (for "volatile" and "guaranteed" queues)
 *  super class for event queues implemented using "light-weight queues"
 *  (LWQ) facility.
 */

public abstract class WmBaseLWQQueue extends WmBaseAuditQueue {

	/*
	  *   The following is the name of the audit log queue configuration that is used in LWQ
	  *   for deploying/defining guaranteed queues (guaranteed/volatile queue store and whatever stored
	  *   queues are configured inside).  
	  */
	private static final String AUDIT_LWQ_CFG  = "AuditingLwqConfig";

	/**
	 * The worker thread that will pull a message from the queue and log
	 * it to the destination.
	 */
	protected AbstractQueueWorker _qWorkerThread = null;

	/** The LWQ storage type of this queue */
	private Message.StorageType _lwqType;

	/** The configured queue type of this queue */
	private IWmQueueConfig.QueueType _wmType;

	/** The LWQ queue store */
	protected QueueStore _queueStore = null;

	/** The underlying LWQ queue */
	protected Queue _queue = null;

	protected WorkerStatsBean _saveWorkerStats;
	protected QueuePusherStatsBean _pusherStats;

	/**
	 * Returns the names of guaranteed-store queues that match no configured queue name. An empty
	 * config array makes every stored queue an orphan. If listing fails, the orphans found so far
	 * are returned.
	 */
	public static String[] detectOrphanedQueues( final IWmQueueConfig[] qCfgs) {
		final Vector<String> orphans = new Vector<>();

		// ascertain name of each queue in guaranteed store
		try {
			final String[] knownQueues = LwqAdmin.getInstance( AUDIT_LWQ_CFG).getGuaranteedQueueNames();
			for( final String kq : knownQueues) {
				boolean found = false;
				for( final IWmQueueConfig cfg : qCfgs) {

					if( kq.equals( cfg.getName())) {
						found = true;
						break;
					}
				}
				if ( ! found) {
					orphans.add( kq);
				}
			}
		}
		catch (final Exception e) {
			// failures are only logged; the orphans found so far are returned
			new PackageJournalLogger().getLogger().warn("2025", e.getLocalizedMessage(), e);
		}
		return(orphans.toArray( new String[0]));
	}

	/**
	 *  Base class constructor, which the derived classes must invoke and pass the
	 *  default maximum queue size. The constructor will call the
	 *  auditing manager to perform any necessary initialization.
	 *
	 * @param	dfltMaxQSize - the default maximum queue size
	 *
	 * @exception	WmAuditQueueException if an internal error occurs
	 */
	protected WmBaseLWQQueue( final int dfltMaxQSize) throws WmAuditQueueException {
		// The storage type depends only on whether this is a WmVolatileQueue. Every other subclass
		// is treated as guaranteed.
		super(dfltMaxQSize);

		//   Set queue type condition
		if(this instanceof WmVolatileQueue) {
			_lwqType = Message.StorageType.Volatile;
			_wmType = IWmQueueConfig.QueueType.VOLATILE;
		}
		else {
			_lwqType = Message.StorageType.Guaranteed;
			_wmType = IWmQueueConfig.QueueType.GUARANTEED;
		}

		//   Obtain the LWQ "queue store" for the queue type.
		try {
			_queueStore = QueueStoreFactory.getInstance().getQueueStore( AUDIT_LWQ_CFG,_lwqType);
			// A null store is treated the same as an LWQ failure.
			if (_queueStore == null) {
				throw (new WmAuditQueueException("2001",_wmType,getClass()));
			}
		}
		catch (final LwqException e) {
			throw (new WmAuditQueueException("2001",_wmType,e,getClass()));
		}

		try {
			_mgr = WmAuditingComponent.getAdministrator();
		}
		catch (final WmAuditException e) {
			throw (new WmAuditQueueException("2005", e, getClass()));
		}

		_saveWorkerStats = null;
		_pusherStats = new QueuePusherStatsBean();
	}

	/**
	 * This method will configure the audit queue using the specified
	 * configuration information.
	 *
	 * @param	cfg		The configuration object containing configuration
	 *                  information for this audit queue.
	 *
	 * @exception WmAuditQueueException if an error occurs configuring
	 *		the queue.
	 */
	@Override
	public void configure( final IWmQueueConfig cfg) throws WmAuditQueueException {

		super.configure(cfg);
		// The configured type must match the storage type fixed at construction.
		if(_wmType != cfg.getType())
			throw (new WmAuditQueueException("2027",new Object[] {cfg.getType(),_wmType},getClass()));

		try {
			// The new maximum reaches the LWQ queue only while the queue is available. Otherwise
			// getMaxQueueSize reports _maxQSize until the queue exists.
			if(isAvailable())
				_queue.setMaximumSize(_maxQSize);
		}
		catch (final WmAuditConfigException e) {
			throw (new WmAuditQueueException("2006", _cfg.getName(),e,getClass()));
		}
		_pjl.getLogger().debug("2012",_qid);
	}

	/**
	 *  This method should perform any necessary actions to stop the this
	 *  destination.
	 *
	 * @exception		WmAuditQueueException if this operation fails
	 */
	@Override
	public void stop() throws WmAuditQueueException {
		WmAuditQueueException excp = null;
		// A running worker also means an open queue, even while the destination is closed.
		if(isAvailable() || _qWorkerThread != null) {
			_pjl.getLogger().debug("2022",_qid);
			// The worker is stopped before the queue and store are closed, so it is no longer
			// removing from _queue while they shut down.
			stopWorkerThread();
			try {
				// These steps run in order. The first failure skips the rest and is rethrown only
				// after the stats are logged and reset.
				_queue.close();
				_queueStore.suspendQueue(_qid);
				_queueStore.stopQueue(_qid);
				_queueStore.close();
			}
			catch (final Exception e) {
				excp = new WmAuditQueueException("2009", _cfg.getName(),e,getClass());
			}
			finally {
				_pjl.getLogger().debug("2214", new Object[] {_cfg.getName(), _pusherStats});
				// Pusher statistics start again from zero after every stop.
				_pusherStats = new QueuePusherStatsBean();
			}
			_pjl.getLogger().debug("2014",_qid);
			if(excp != null)
				throw excp;
		}
	}

	/**
	 *  Like the overridden method, set also the fail-fast mode for the
	 *  "pumping" worker thread.
	 */
	@Override
	public void setFailFast(final boolean status) {
		super.setFailFast(status);
		if(_qWorkerThread != null)
			_qWorkerThread.setFailFast(status);
	}

	/**
	 *  Only logs the request; the queue-level fail-fast mode is not
	 *  supported here.
	 */
	@Override
	public void setQueueFailFast(final boolean status) {
		_pjl.getLogger().trace("2207", new Object[] {_cfg.getName(), Boolean.valueOf(status)});
	}

	/**
	 *  The stub method to satisfy requirements of common interface.
	 */
	@Override
	public boolean isInQueueFailFast() {
		return(false);
	}

    /**
     * Method to insert an audit log event into the queue.
     *
     * @param	inEvt		the audit log event to insert
     *
     * @exception	WmAuditQueueException if an internal error occurs
     */
    @Override
	public void insert(final WmAuditLogEvent inEvt) throws WmAuditQueueException {
		_pjl.getLogger().debug("2010", _cfg.getName());

		final Message msg = createMessage(inEvt, _queue);

		if (_pjl.getLogger().isDebugEnabled()) {
			final Object[] debugParams = new Object[] {
					_cfg.getName(),
					inEvt.firstRecId(),
					msg.getMessageId()
			};
			_pjl.getLogger().debug("2998", debugParams);
		}

		queueInsert(_queue, msg, inEvt.getAuditRecords().length,
				"WmAuditLogEvent");

		_pusherStats.incrementEventsProcessed();
		_pusherStats.incrementRecordsProcessed( inEvt.getAuditRecords().length);
	}

    /**
     *  Inserts an audit log event into a new queue object and commits it.
     */
    @Override
	public void insertAndCommit(final WmAuditLogEvent inEvt) throws WmAuditQueueException {

		Queue theQ = null;
		try {
			// Each call works on its own queue object from createLwqQ, so its commit or rollback
			// covers only this one message.
			theQ = createLwqQ();
		} catch (final Exception e) {
			final Object[] params = {
					_cfg.getName(),
					inEvt,
					e
			};
			_pjl.getLogger().error("2216", params);
			throw(new WmAuditQueueException("2216",params,e,getClass()));
		}
		final int recsCount = inEvt.getAuditRecords().length;
		if(theQ != null) {
			try {
				final Message msg = createMessage(inEvt, theQ);
				if (_pjl.getLogger().isDebugEnabled()) {
					final Object[] debugParams = new Object[] {
							_cfg.getName(),
							inEvt.firstRecId(),
							msg.getMessageId()
					};
					_pjl.getLogger().debug("2998", debugParams);
				}
				queueInsert(theQ, msg, recsCount, "WmAuditLogEvent");
				// Processed counts are raised before the commit, and committed counts only after
				// it succeeds. A failed commit therefore shows as processed but not committed.
				_pusherStats.incrementEventsProcessed();
				_pusherStats.incrementRecordsProcessed( recsCount);
				queueCommit(theQ, recsCount);
				_pusherStats.incrementEventsCommitted();
				_pusherStats.incrementRecordsCommitted( recsCount);
			}
			catch(final WmAuditQueueException aqe) {
				try {
					// Only WmAuditQueueException triggers a rollback, and the original exception
					// is rethrown even if the rollback fails.
					queueRollback(theQ);
				}
				// please note that queueRollback must never throw exception
				catch (final Throwable t) {
					final Object[] debugParams = new Object[] {
							_cfg.getName(),
							inEvt,
							t
					};
					_pjl.getLogger().error("2215", debugParams, t);
				}
				throw(aqe);
			}
			finally {
				// The per-call queue object is closed on every path.
				theQ.close();
			}
		}
	}

	/**
	 *	Remove the next event from the queue.  This method will wait
	 *	for an event
	 *
	 * @return					the audit log event returned from the queue
	 *
	 * @exception	WmAuditQueueException if an internal error occurs
	 */
	@Override
	public WmAuditLogEvent remove() throws WmAuditQueueException {
		WmAuditLogEvent evt = null;

		try {
			// Waits up to _readTimeoutMillis. A timeout yields null, not an exception.
			final Message qMsg = _queue.remove(_readTimeoutMillis);
			if (qMsg != null) {
				evt = (WmAuditLogEvent) qMsg.getBody();
			}
		}
		catch (final Throwable t) {
			final Object[] args = new Object[] {
					"WmAuditLogEvent",
					_cfg.getName(),
					t.toString()
			};
			_pjl.getLogger().error("2026", args, t);
			throw new WmAuditQueueException("2026", args, t, getClass());
		}
		return evt;
	}

	/**
	 * Method to insert a retryable event into the queue.
	 *
	 * @param		inEvt  the audit log event to insert
	 *
	 * @exception	WmAuditQueueException if an internal error occurs
	 */
        @Override
        public void insert( final RetryableAuditEvent inEvt) throws WmAuditQueueException {
		_pjl.getLogger().trace("2031",_qid);

		final Message msg = createMessage(inEvt, _queue);

		queueInsert(_queue, msg,
				inEvt.getWrappedEvent().getAuditRecords().length,
				"RetryableAuditEvent");
		// Counted only after a successful insert, since queueInsert throws on failure.
		_queueRetriesCount++;
		_pusherStats.incrementEventsRetried();
		_pusherStats.incrementRecordsRetried( inEvt.getWrappedEvent().getAuditRecords().length);
	}

  	/**
  	 *  Inserts a retryable event into a new queue object and commits it.
  	 */
          @Override
          public void insertAndCommit( final RetryableAuditEvent inEvt) throws WmAuditQueueException {

		Queue theQ = null;
		try {
			theQ = createLwqQ();
		} catch (final Exception e) {
			final Object[] params = {
					_cfg.getName(),
					inEvt,
					e
			};
			_pjl.getLogger().error("2216", params);
			throw(new WmAuditQueueException("2216",params,e,getClass()));
		}
		final int recsCount = inEvt.getWrappedEvent().getAuditRecords().length;
		if(theQ != null) {
			try {
				final Message msg = createMessage(inEvt, theQ);
				if (_pjl.getLogger().isDebugEnabled()) {
					final Object[] debugParams = new Object[] {
							_cfg.getName(),
							inEvt.getWrappedEvent().firstRecId(),
							msg.getMessageId()
					};
					_pjl.getLogger().debug("2998", debugParams);
				}
				queueInsert(theQ,msg,recsCount,"RetryableAuditEvent");
				queueCommit(theQ,recsCount);
				// Retry counts rise only after the commit succeeds.
				_queueRetriesCount++;
				_pusherStats.incrementEventsRetried();
				_pusherStats.incrementRecordsRetried( recsCount);
			}
			catch(final WmAuditQueueException aqe) {
				try {
					queueRollback(theQ);
				}
				// please note that queueRollback must never throw exception
				catch (final Throwable t) {
					final Object[] debugParams = new Object[] {
						_cfg.getName(),
						inEvt,
						t
					};
					_pjl.getLogger().error("2215", debugParams, t);
				}
				throw(aqe);
			}
			finally {
				theQ.close();
			}
		}
	}

	/**
	 *	Remove the next event from the queue.  This method will wait a
	 *	configurable amount of time for an event.
	 *
	 * @return					the audit log event returned from the queue
	 *
	 * @exception	WmAuditQueueException if an internal error occurs
	 */
	protected RetryableAuditEvent remoov() throws WmAuditQueueException {
		RetryableAuditEvent evt = null;

		try {
			// Same wait and null-on-timeout rule as remove, but the body is cast to
			// RetryableAuditEvent.
			final Message qMsg = _queue.remove(_readTimeoutMillis);
			if (qMsg != null) {
				evt = (RetryableAuditEvent) qMsg.getBody();
			}
        }
        catch (final Throwable t) {
			final Object[] args = new Object[] {
					"RetryableAuditEvent",
					_cfg.getName(),
					t.toString()
			};
			_pjl.getLogger().error("2026", args, t);
            throw new WmAuditQueueException("2026", args, t, getClass());
        }
		return evt;
	}

	/**
	 * This method should return the number of events currently in the queue,
	 * or -1 if it is unable to determine the number.
	 *
	 * @return		the number of events currently in the queue, or -1
	 * if the number of current events is unknown.
	 *
	 */
	@Override
	public long getNumEventsInQueue() {

		Queue workQ = null;
		long rc = 0;
		try {
			// A temporary queue object is used for the count and is always closed.
			workQ = createLwqQ();
			rc = getNumEventsInQueue(workQ);
		}
		catch ( final LwqException aqe) {
			//   The queue object could not be created; assume 0
			_pjl.debug("WmBaseLWQQueue.getNumEventsInQueue failed, returning 0; caught: {0}, msg: {1}", aqe.getClass().getName(), aqe.getLocalizedMessage());

			// A failure to create the queue object gives 0. A null queue object or a failed count
			// gives -1.
			return(0);
		}
		finally {
			if ( workQ != null) {
				workQ.close();
			}
		}
		return(rc);
	}

	/**
	 *  This method will return the number of elements in the
	 *  provided (local) queue
	 *
	 * @param inQ - the local queue to return the number of elements
	 *               contained
	 * @return the number of events in the given queue
	 */
	private long getNumEventsInQueue( final Queue inQ) {

		long cnt = -1;
		if(inQ != null) {
			try {
				cnt = inQ.getNumberOfMessages();
			}
			catch(final Exception e) {
				_pjl.getLogger().error("2017", _qid);
			}
		}
		return cnt;
	}

	/**
	 *	This method will set the number of threads used to remove records
	 *	from this queue
	 *
	 *	@param		inNewCount				the new number of reader threads
	 */
	@Override
	public void setReaderThreadsCount( final int inNewCount)
	{
		// Only a single reader thread is accepted. Any other count is logged and rejected with
		// IllegalArgumentException.
		if (inNewCount != 1) {
			// only a single reader thread is accepted
			final Object[] paramsObjects = new Object[] { inNewCount, _qid };
			_pjl.getLogger().error( "2075", paramsObjects);
			final LocalizedMessage locMsg = _pjl.newMessage( "2075", paramsObjects);
			throw( new IllegalArgumentException( locMsg.getMessage()));
		}
		_pjl.getLogger().debug("2208", new Object[] { Integer.valueOf( inNewCount), _qid});
	}

	public WorkerStatsBean getWorkerStats() {
		// While no worker thread exists, the saved stats are returned, and these are null until
		// something assigns them.
		return(_qWorkerThread == null) ? _saveWorkerStats : _qWorkerThread.getStats();
	}

	/**
	 * This method will return the maximum queue size.
	 *
	 * @return		the maximum queue size
	 */
	@Override
	public long getMaxQueueSize() {
		// Before the LWQ queue exists, the configured size is reported instead.
		return _queue == null ? _maxQSize : _queue.getMaximumSize();
	}

	/**
	 *  This method creates properly initialized Message object for
	 *  audit data
	 *
	 *  @param  evt - The event to be logged.
	 *
	 *  @param  inQ - The queue object that will be later used to insert the message.
	 */
	protected Message createMessage(final WmAuditLogEvent evt, final Queue inQ) throws WmAuditQueueException {

		Message returnMsg = null;
		try {
			// Any Throwable while building the message becomes a 2011 queue exception, without the
			// cause attached.
			returnMsg = inQ.createMessage();
			returnMsg.setBody(evt);
		}
		catch ( final Throwable t) {
			_pjl.getLogger().error("2011",_cfg.getName());
			throw (new WmAuditQueueException("2011",_cfg.getName(),getClass()));
		}

		return( returnMsg);
	}

	/**
	 *  This method creates properly initialized Message object for
	 *  audit retry data
	 *
	 *  @param  evt - The event to be logged.
	 *
	 *  @param  inQ - The queue object that will be later used to insert the message.
	 */
	protected Message createMessage( final RetryableAuditEvent evt, final Queue inQ) throws WmAuditQueueException {

		Message returnMsg = null;
		try {
			returnMsg = inQ.createMessage();

			returnMsg.setBody( evt);
		}
		catch ( final Throwable t) {
			_pjl.getLogger().error("2011",_cfg.getName());
			throw (new WmAuditQueueException("2011",_cfg.getName(),getClass()));
		}

		return( returnMsg);
	}

	/**
	 *  This method creates a Message object using the "default" queue.
	 */
	protected Message createMessage() throws WmAuditQueueException {

		Message returnMsg = null;
		try {
			returnMsg = _queue.createMessage();
		}
		catch ( final Throwable t) {
			_pjl.getLogger().error("2011",_cfg.getName());
			throw (new WmAuditQueueException("2011",_cfg.getName(),getClass()));
		}

		return( returnMsg);
	}

  	/**
	 * This method will create a subqueue off of the underlying queue,
	 * and return it.
	 *
	 * @return					an instance of the queue
	 */
	abstract protected Queue createLwqQ() throws LwqException;

	/**
	 *  This method inserts the given message into the given queue
	 */
	protected void queueInsert(final Queue inQ, final Message inMsg, final int inRecsCount, final String inErrLabel) throws WmAuditQueueException {

		try {
			inQ.insert(inMsg);
		}
		catch ( final Throwable t) {
			// Failures are counted in the pusher stats before the exception is rethrown, so
			// callers must not count them again.
			_pusherStats.incrementEventsFailed();
			_pusherStats.incrementRecordsFailed( inRecsCount);
			final Object[] args = new Object[] {
					inErrLabel,
					_cfg.getName(),
					t.toString()
			};
			_pjl.getLogger().error("2030", args, t);
			throw new WmAuditQueueException("2030", args, t, getClass());
		}
	}

	/**
	 *  This method commits the inQ Queue
	 */
	abstract protected void queueCommit(final Queue inQ, final int inRecsCount) throws WmAuditQueueException;

	/**
	 *  This method rolls back the inQ Queue
	 */
	abstract protected void queueRollback(final Queue inQ) throws WmAuditQueueException ;

	/**
	 * Returns whether this destination is available or not.  If the
	 * destination is not available, it should not attempt to log
	 * records if it can be helped.
	 *
	 * @return		true if this destination is available
	 */
	@Override
	public boolean isAvailable() {
		boolean destGood = true;
		if (_destination != null) {
			destGood = _destination.isOpen();
		}
		// The queue counts as available only while its store reports ACTIVE, a worker thread
		// exists and any destination is open. A null destination, as on retry queues, is not a
		// reason to be unavailable.
		return destGood
				&& (getQueueState() == Queue.State.ACTIVE)
				&& (_qWorkerThread != null);
	}

	/**
	 *  Obtain the state of the queue.
	 */
	protected Queue.State getQueueState() {
		Queue.State qs = Queue.State.STOPPED;
		try {
			// A queue missing from the store, or a failed lookup, is reported as STOPPED.
			if (_queueStore.queueExists(_qid)) {
				qs = _queueStore.getQueueState( _qid);
			}
		}
		catch ( final Exception e) {
			_pjl.getLogger().error("2018",_qid);
		}
		return(qs);
	}
}
