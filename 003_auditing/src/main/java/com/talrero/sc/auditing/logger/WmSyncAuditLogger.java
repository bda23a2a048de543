package com.talrero.sc.auditing.logger;

import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.logger.WmAuditLoggerException;
import com.talrero.sc.auditing.destination.IWmAuditDestination;

/**
 * Logger that writes each event straight to its destination on the calling thread, with no queue
 * fallback.
 */
public class WmSyncAuditLogger extends WmBaseAuditLogger
{
	/** {@name Audit logger destination members.} */
	/*@{*/
	/** Audit-logger destination instance. */
	private IWmAuditDestination _destination;
	/** Audit-logger destination administrator interface. */
	private IWmAuditDestinationAdmin _destinationAdmin;
	/*@}*/
	
	/**
	 * Creates a synchronous logger and configures it with the given
	 * configuration.
	 * @param cfg Configuration with which this logger should be instantiated.
	 * @throws WmAuditLoggerException
	 */
	public WmSyncAuditLogger(IWmLoggerConfig cfg) throws WmAuditLoggerException {
		super();

		// Configured here rather than in the base constructor, so this class's configure runs and
		// resolves the destination.
		configure(cfg);
	}
	
	/** @see WmBaseAuditLogger#configure(IWmLoggerConfig) */
	public void configure(IWmLoggerConfig cfg) throws WmAuditLoggerException {
		super.configure(cfg);
		
		// A non-synchronous configuration is rejected only after the base class has accepted and
		// stored it.
		if (!cfg.isSynchronous())
			throw new WmAuditLoggerException("3201", getClass());

		// Try to obtain a reference to our destination.
		String dName = _cfg.getDestination();
		_destination = ((WmAuditingImpl)_mgr).getAuditDestination(dName);
		_destinationAdmin = _mgr.getAuditDestinationAdmin(dName);
		if (_destination == null || _destinationAdmin == null) {
			throw new WmAuditLoggerException("3202", _cfg.getName(), getClass());
		}
	}

	/** 
	 * This implementation starts the shared logger elements and, if the
	 * destination is not yet open, notes this in our journal log.
	 * @see WmBaseAuditLogger#startLogger()
	 */
	public void startLogger() throws WmAuditLoggerException {
		super.startLogger();
		
		// An unopened destination is only journaled, not treated as a start failure.
		if (!isStarted()) {
			_pjl.getLogger().debug("3207", new Object[] { _cfg.getName(), _destinationAdmin.getConfiguration().getName() });
		} // @if (!isStarted())
	}
	
	/**
	 * This implementation notes the shutdown in our journal log if the
	 * destination is open, then stops the shared logger elements.
	 * @see WmBaseAuditLogger#stopLogger()
	 */
	public void stopLogger() throws WmAuditLoggerException {
		if (isStarted()) {
			_pjl.getLogger().debug("3208", _cfg.getName());
		}
		super.stopLogger();
	}

	/** @see IWmAuditLoggerAdmin#isStarted() */
	public boolean isStarted() {
		// Started is whether the logger is not stopped and the destination is open.
		return (!_stopped && _destinationAdmin != null && _destinationAdmin.isOpen());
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
			
			// And off it goes!
			try {
				// Alternate output is written before the destination, so it still receives the
				// event when the destination then fails.
				if (shouldLogToAlt())
					logToAlt(evt);
				if (shouldLogToRegularDest())
					_destination.logEvent(evt);
			} catch(WmAuditDestinationException ex) {
				_pjl.getLogger().error("3205", new Object[] { _cfg.getName(), ex.getMessage() });
				// The destination error reaches the caller after journaling, and the event is not
				// sampled.
				throw ex;
			}
			
			sampleEvent(evt);
		} else {
			throw new WmAuditLoggerException("3009", getClass());
		} // @if (recs != null)
	}
}
