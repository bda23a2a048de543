package com.talrero.sc.auditing.logger;

import com.talrero.sc.PseudoUUID;
import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAltOutputConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.talrero.sc.auditing.api.logger.WmAuditLoggerException;
import com.talrero.sc.auditing.config.WmLoggerConfig;
import com.talrero.sc.auditing.queue.IWmAuditQueue;
import com.talrero.sc.auditing.sampling.EventDataPoint;
import com.talrero.sc.auditing.sampling.SampleCollector;
import com.talrero.sc.auditing.sampling.SamplingManager;
import com.talrero.sc.auditing.sampling.SizeCalculator;

import java.io.PrintStream;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Base class for various {@link IWmAuditLogger} implementations.  This class
 * implements functionality which is applicable to all different 
 * {@code IWmAuditLogger} subtypes.
 */
public abstract class WmBaseAuditLogger implements IWmAuditLogger, IWmAuditLoggerAdmin
{
	/** Auditing Component administration instance. */
	protected IWmAuditingAdministrator _mgr;
	
	/** Configuration specific to this audit logger. */
	protected IWmLoggerConfig _cfg = null;
	
	protected boolean _doValidation = false;

	/** Set by stopLogger and cleared by startLogger; a stopped logger refuses records. */
	protected boolean _stopped = false;

	/** Our alternate output configuration. */
	protected IWmAltOutputConfig _altOutCfg;
	
	/** Subordinate logger which handles our alternate output. */
	protected AltOutputStream _altOutStrm;

	/** Stream to which all alternate logger output is written. */
	protected PrintStream _printStrm;

	/** Package Journal logger instance. */
	protected PackageJournalLogger _pjl = new PackageJournalLogger();

	/** Thread-local object used for correlation contexts. */
	private static ThreadLocal<Stack<UUID>> _tlCtx = new ThreadLocal<Stack<UUID>>() {
		// Each thread gets its own empty stack the first time it asks. The field is static, so one
		// thread's contexts are shared by every logger instance used on that thread.
		protected synchronized Stack<UUID> initialValue() {
			return new Stack<UUID>();
		}
	};

	/** Sample collector for this logger, or null if not sampling. */
	protected SampleCollector _sampler;

	/**
	 * Base constructor which does no initialization of any significance.
	 * @throws WmAuditLoggerException
	 */
	protected WmBaseAuditLogger() throws WmAuditLoggerException {
		super();
		
		try {
			// A failed administrator lookup is wrapped as "3004", so a logger is never built
			// without _mgr.
			_mgr = WmAuditingComponent.getAdministrator();
		} catch (WmAuditException ex) {
			throw new WmAuditLoggerException("3004", ex, getClass());
		}

		_altOutStrm = null;
	}

	/**
	 * This base implementation simply extracts and stores our alternate output
	 * configuration.
	 * @see IWmAuditLogger#configure(IWmLoggerConfig)
	 */	
	public void configure(IWmLoggerConfig cfg) throws WmAuditLoggerException {
		// A null configuration is rejected before anything is stored, so a failed call leaves the
		// previous state untouched.
		if (cfg == null)
			throw new WmAuditLoggerException("3002", getClass());
		
		try {
			// Validation runs before any field is assigned, so an invalid configuration changes
			// nothing on this logger.
			cfg.validate();
		} catch (WmAuditConfigException ex) {
			throw new WmAuditLoggerException("3003", cfg.getName(), ex, getClass());
		}
		
		// Every configuration applied is stored in _cfg, so a later call replaces the names and
		// other settings of the earlier one.
		_cfg = cfg;
		_doValidation = cfg.getValidate();
		_altOutCfg = cfg.getAltOutputConfig();

		_pjl.getLogger().debug("3013", _cfg.getName());
	}

	/** @see IWmAuditLogger#getConfiguration() */
	public IWmLoggerConfig getConfiguration() {
		IWmLoggerConfig cfg = null;
		
		try {
			// Returns a deep copy so callers cannot change the live configuration. On a copy
			// failure the error is journaled and null is returned.
			cfg = ((WmLoggerConfig)_cfg).deepCopy();
		} catch(WmAuditConfigException ex) {
			_pjl.getLogger().error("3008", _cfg.getName());
		}
		
		return cfg;
	}
	
	/**
	 * This base implementation is responsible for bringing up various software
	 * elements which are shared among various logger implementations, such as
	 * the alternate output handler, if it's configured with this logger.
	 */
	public void startLogger() throws WmAuditLoggerException {
		// Starting before configure() is rejected with "3001".
		if (_cfg == null)
			throw new WmAuditLoggerException("3001", getClass());
		_stopped = false;

		if (usingAltOutput(_altOutCfg)) {
			String serverId = WmAuditingComponent.getAdministrator().getServerId();
			// _printStrm is read once, at this point. Calling setAltStreamTarget after start does
			// not redirect a stream that is already running.
			_altOutStrm = new AltOutputStream(_printStrm, serverId, _altOutCfg);
			_altOutStrm.start();
		}
	}

	/**
	 * Sets the alternate target output stream to which all logger output should
	 * be written if no alternate output target has been specified in logger,
	 * destination, or queue configurations.
	 * 
	 * @param inStream The target stream to which all logger output should be
	 *                    written if no other logger output is specified.
	 */
	public void setAltStreamTarget(PrintStream inStream) {
		_printStrm = inStream;
	}
	
	/**
	 * Returns true if the given {@link IWmAltOutputConfig} configuration is 
	 * such that at least a portion of all audit log records handled by a
	 * certain logger will be redirected to an alternate output target.
	 * @param inCfg {@link IWmAltOutputConfig} describing the alternate output
	 *                 configuration of interest.
	 * @return true   if audit log events will be redirected to an alternate output
	 *                target.
	 *                
	 */
	private boolean usingAltOutput(IWmAltOutputConfig inCfg) {
		boolean rc = false;
		
		// With no alternate output configuration, alternate output is off.
		if (inCfg != null) {
			IWmAltOutputConfig.AltDestination dest = inCfg.getAltDestination();
			rc = dest.includesAlternateOutput();
		} // @if (inCfg != null)

		return rc;
	}
		
	/**
	 * This base implementation is responsible for shutting down various software
	 * elements which are shared among various logger implementations, such as
	 * the alternate output handler, if it was configured with this logger.
	 */
	public void stopLogger() throws WmAuditLoggerException {
		// Clearing the reference makes later logToAlt calls no-ops, and a repeated stop does
		// nothing.
		if (_altOutStrm != null)
			_altOutStrm.stop();
		_altOutStrm = null;
		_stopped = true;
	}
	
	/**
	 * Writes the given audit log event to the alternate output, if 
	 * configuration specifies have so.
	 * @param inEvent {@link WmAuditLogEvent} instance to be logged to 
	 *                alternate output.
	 */
	protected void logToAlt(WmAuditLogEvent inEvent) {
		if (_altOutStrm != null)
			_altOutStrm.log(inEvent);
	}
	
	/**
	 * Returns true if logger configuration specifies that audit records should
	 * be sent to alternate output.
	 * @return boolean value where <CODE>true</CODE> indicates that audit
	 *                 records should be sent to alternate output.
	 */
	protected boolean shouldLogToAlt() {
		IWmAltOutputConfig.AltDestination altDest = altDest();
		// This and shouldLogToRegularDest can both be true, in which case an event goes to both
		// outputs.
		return (altDest != null && altDest.includesAlternateOutput());
	}
	
	/**
	 * Returns true if logger configuration specifies that audit records should
	 * be sent to regular output (to be defined by subtype loggers).
	 * @return boolean value where <CODE>true</CODE> indicates that audit
	 *                 records should be sent to regular output.
	 */
	protected boolean shouldLogToRegularDest() {
		IWmAltOutputConfig.AltDestination altDest = altDest();
		// With no alternate configuration, or no alternate destination, regular output is the
		// default.
		return (altDest == null || altDest.includesRegularOutput());
	}
	
	/**
	 * Returns the alternate destination component of our alternate output
	 * configuration, or null if no alternate output configuration exists.
	 * @return Alternate output destination component of our alternate output
	 *         configuration, or null if no alternate output configuration 
	 *         exists.
	 */
	private IWmAltOutputConfig.AltDestination altDest() {
		return (_altOutCfg == null ? null : _altOutCfg.getAltDestination());
	}
	
	/** @see IWmAuditLoggerAdmin#isStarted() */
	public abstract boolean isStarted();

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation wraps the given {@link IWmAuditRecord} into an array 
	 * and passes it along to {@link #logRecord(IWmAuditRecord[])}.
	 */
	public void logRecord(IWmAuditRecord rec) throws WmAuditException {
		// A null record is rejected with "3009" rather than sent on as an array holding a null.
		if (rec != null) {
			logRecord(new IWmAuditRecord[] { rec });
		} else {
			throw new WmAuditLoggerException("3009", getClass());
		}
	}

	/** @see IWmAuditLogger#logRecord(IWmAuditRecord[]) */
	public abstract void logRecord(IWmAuditRecord[] recs) throws WmAuditException;

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation wraps the given {@link IWmAuditRecord} into an audit
	 * log event and passes it along to the failover destination.
	 */
	public boolean failRecord(IWmAuditRecord rec) {
		if (rec != null) {
			try {
				// The event carries a copy of the calling thread's context stack at the moment of
				// the call.
				WmAuditLogEvent evt = new WmAuditLogEvent(rec, getContextStack(), false);
				((WmAuditingImpl)_mgr).getFailoverDestination().logEvent(evt);
				return true;
			} catch(WmAuditDestinationException ex) {
				// The cause is logged in preference to the wrapper, since it usually carries the
				// more useful message.
				Throwable t = (ex.getCause() != null ? ex.getCause() : ex);
				_pjl.getLogger().error("3011", new Object[] { _cfg.getName(), t.getLocalizedMessage() }, t);
			} 
		} // @if (rec != null)
		// Returns false both for a null record and for a failover write that failed. The caller
		// cannot tell the two apart.
		return false;
	}
	
	/** @see IWmAuditLogger#failRecord(IWmAuditRecord[]) */
	public boolean failRecord(IWmAuditRecord[] recs) {
		if (recs != null) {
			try {
				WmAuditLogEvent evt = new WmAuditLogEvent(recs, getContextStack(), false);
				((WmAuditingImpl)_mgr).getFailoverDestination().logEvent(evt);
				return true;
			} catch(WmAuditDestinationException ex) {
				Throwable t = (ex.getCause() != null ? ex.getCause() : ex);
				_pjl.getLogger().error("3011", new Object[] { _cfg.getName(), t.getLocalizedMessage() }, t);
			} 
		} // @if (recs != null)
		return false;
	}

	
	/**
	 * Kicks off a sample collector for this logger.  This wrapper allows 
	 * specification of a single rate at which samples are to be collected.
	 * @param inMgr Sampling manager instance for which this sampler will 
	 *                collect samples.
	 * @param inInterval Length of sampling interval in time-units specified by
	 *                   <code>inUnit</code>.
	 * @param inUnit Unit used to specify sampling <code>inInterval</code> length.
	 */
	public void startSampling(SamplingManager inMgr, int inInterval, TimeUnit inUnit) {
		// Requires a prior configure(), since the collector is named after _cfg.
		_sampler = new SampleCollector(inMgr, _cfg.getName(), inInterval, inUnit);
		_sampler.start();
	}
	
	/**
	 * Kicks off a sample collector for this logger which will collect samples 
	 * for an "on" period and an "off" period.  This tells the sampling manager 
	 * instance that we'd like to collect samples for <code>inOnInterval</code>
	 * units of time when this logger is  "on" (i.e. recording events).  And we'd 
	 * then like to wait <code>inOffInterval</code> units of time before once 
	 * again collecting samples. 
	 * @param inMgr Sampling manager instance for which this sampler will 
	 *                collect samples.
	 * @param inOnInterval Length of sampling interval in time-units specified by
	 *                <code>inOnUnit</code> to be used while this logger is 
	 *                "on".
	 * @param inOnUnit Unit used to specify sampling <code>inOnInterval</code> 
	 *                length.
	 * @param inOffInterval Length of sampling interval in time-units specified by
	 *                <code>inOffUnit</code> to be used while this logger is
	 *                "off".
	 * @param inOffUnit Unit used to specify sampling <code>inOffInterval</code> 
	 *                length.
	 */
	public void startSampling(SamplingManager inMgr, int inOnInterval, TimeUnit inOnUnit, int inOffInterval, TimeUnit inOffUnit) {
		_sampler = new SampleCollector(inMgr, _cfg.getName(), inOnInterval, inOnUnit, inOffInterval, inOffUnit);
		_sampler.start();
	}

	/**
	 * Shuts down the sample collector for this logger, processing any queued 
	 * event samples.
	 */
	public void stopSampling() {
		if (_sampler != null)
			_sampler.shutdown();
	}

    // ---------------------------------------------------------------------- //
    // Correlation Context methods
    // ---------------------------------------------------------------------- //
		
	/** @see IWmAuditLoggerAdmin#pushContext()	 */
	public void pushContext() {
		Stack<UUID> cs = _tlCtx.get();
		// Generated ids skip the uniqueness check that pushContext(UUID) applies.
		cs.push(createContextId());
	}
	
	/** @see IWmAuditLoggerAdmin#pushContext(UUID) */
	public void pushContext(UUID ctx) throws WmAuditLoggerException {
		Stack<UUID> cs = _tlCtx.get();
		validateContext(ctx, cs);
		cs.push(ctx);
	}

	/** @see IWmAuditLoggerAdmin#popContext()	 */
	public UUID popContext() {
		UUID rc = null;
		Stack<UUID> cs = _tlCtx.get();
		// Popping an empty stack returns null instead of throwing EmptyStackException.
		rc = (cs.isEmpty() ? null : cs.pop());
		return rc;
	}
		
	/** @see IWmAuditLoggerAdmin#getContextStack()	 */
	public UUID[] getContextStack() {
		// The array runs bottom to top, oldest context first, and is zero-length, never null, when
		// the stack is empty. setContextStack takes the same order, so a get/set round trip
		// restores the stack exactly.
		Stack<UUID> cs = _tlCtx.get();
		// Note that the array returned here is a defensive copy with respect
		// to the internal {@code _tlCtx}.  While the passing of a zero-length
		// array in the call below may seem a bit unusual, it is not grossly
		// inefficient.  The size of the passed array is used merely as a cue
		// as to what kind of array we want to receive.  The actual array
		// returned is allocated per the actual size of the collection being
		// converted.
		return cs.toArray(new UUID[0]);
	}
	
	/** @see IWmAuditLoggerAdmin#setContextStack(UUID[])	 */
	public void setContextStack(UUID[] stk) throws WmAuditLoggerException {
		// The whole array is checked before the current stack is replaced, so a rejected array
		// leaves the thread's contexts unchanged. For example, {a, b, a} fails on the third
		// element.
		validateContext(stk);
		Stack<UUID> cs = new Stack<UUID>();
		for (UUID ctx : stk)
			cs.push(ctx);
		// Installs a fresh stack rather than refilling the existing one, so arrays returned
		// earlier by getContextStack are unaffected.
		_tlCtx.set(cs);
	}
			
	/** @see IWmAuditLoggerAdmin#createContextId() */
	public UUID createContextId() {
		return PseudoUUID.randomUUID();
	}
	
    // ---------------------------------------------------------------------- //
    // Protected methods
    // ---------------------------------------------------------------------- //

	/**
	 * Attempts to roll back the specified queue.  If the rollback fails, it
	 * just dumps a local error message and then returns.  This rollback is not
	 * considered mission-critical.
	 *  
	 * @param inQ   The {@link IWmAuditQueue} to roll back.
	 * @param inLabel Label debuggy message fragment describing the 
	 *                circumstance of the rollback situation.
	 * @param inEvtId Unique identifier for the audit-log event associated with 
	 *                this rollback.
	 */
	protected void tryQueueRollback(IWmAuditQueue inQ, String inLabel, String inEvtId) {
		try {
			// Any exception from rollback is journaled with the label and event id, then
			// swallowed, so the caller's own error handling continues.
			inQ.rollback();
		} catch(Exception ex) {
			_pjl.getLogger().error("3014", new Object[] { _cfg.getName(), inLabel, inEvtId, ex.getMessage() }, ex);
		}
	}
	
	/**
	 * Samples the given audit log event.
	 * @param inEvent {@link WmAuditLogEvent} instance to be sampled.
	 */
	protected void sampleEvent(WmAuditLogEvent inEvent) {
		if (_sampler != null)
			_sampler.post(dataPointFrom(inEvent));
	}
	
	/**
	 * Extracts an {@link EventDataPoint} from the given audit log event instance.
	 * @param inEvent {@link WmAuditLogEvent} instance from which to extract 
	 *                sample data.
	 * @return {@link EventDataPoint} instance containing sample data contained
	 *         by the given audit log event.
	 */
	protected EventDataPoint dataPointFrom(WmAuditLogEvent inEvent) {
		// The size is measured from the serialized form of the whole event, including all of its
		// records.
		long size = SizeCalculator.fromSerialization(inEvent);
		return new EventDataPoint(getConfiguration().getName(), inEvent.getTimestamp(), size);
	}
	
    // ---------------------------------------------------------------------- //
    // Private methods
    // ---------------------------------------------------------------------- //

	/**
	 * Validates the entire given correlation context stack to ensure that it
	 * conforms to the rules established by this logger.
	 * @param stk Given stack of IDs comprising the correlation context stack.
	 * 
	 * @throws WmAuditLoggerException Indicates that the given correlation
	 *         context stack does not conform to the rules established by this
	 *         logger.
	 */
	private void validateContext(UUID[] stk) throws WmAuditLoggerException {
		if (stk != null) {
			Stack<UUID> tmpStk = new Stack<UUID>();
			for (UUID ctx : stk) {
				validateContext(ctx, tmpStk);
				tmpStk.push(ctx);
			}
			return;
		} else {
			// A null array is rejected with "3005", separately from the per-element "3006".
			throw new WmAuditLoggerException("3005", _cfg.getName(), getClass());
		}
	}
	
	/**
	 * Validates the given correlation context which is to be plopped directly
	 * on top of the given correlation context stack.
	 * @param ctx Given correlation context to be pushed onto given stack.
	 * @param stk Given stack of IDs comprising a correlation context stack.
	 * 
	 * @throws WmAuditLoggerException Indicates the given context may not be
	 *         pushed onto this logger's correlation stack.
	 */
	private void validateContext(UUID ctx, Stack<UUID> stk) throws WmAuditLoggerException {
		// The ID must be non-null and not already present anywhere in the stack.
		if (ctx == null || stk.search(ctx) > 0) {
			// Stack.search returns a 1-based position from the top, or -1 when absent. Any
			// positive result means the id is already on the stack, so nothing can appear twice.
			throw new WmAuditLoggerException("3006", _cfg.getName(), getClass());
		} else {
			return;
		}
	}
}
