package com.talrero.sc.auditing.destination;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.config.WmDestinationConfig;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract base implementation of {@link IWmAuditDestination} and {@link IWmAuditDestinationAdmin}
 * interfaces. Common attributes and cfg set up are handled by this class.
 *
 */
public abstract class WmBaseAuditDestination
   implements IWmAuditDestination, IWmAuditDestinationAdmin
{
    protected static String NULL_CONTEXT_FIELD = "<null>";

    /** Destination configuration */
    protected IWmDestinationConfig _cfg = null;

    /** Current server Id */
    protected String _serverId;

    protected boolean  _isOpen = false;

    /**
     * Running total. Decrementing or resetting to zero must be done directly to the
     * AtomicLong  object.
     */
    protected AtomicLong   _numRecsLogged = new AtomicLong(0);

    /**
     * Running total. Decrementing or resetting to zero must be done directly to the
     * AtomicLong  object.
     */
    protected AtomicLong   _numEvtsLogged = new AtomicLong(0);

    /** Localized msgs */
    protected PackageJournalLogger _pjl = new PackageJournalLogger();

    /**
     * Base cfg of common class members
     */
    protected WmBaseAuditDestination(String svrId)
    {
      _serverId = svrId;
    }

    /**
     * Handle the configuration of this object. Subclasses must call {@code super.configure()} in order for
     * cfg to be correctly associated.
     *
     */
    @Override
    public void configure(IWmDestinationConfig cfg)
        throws WmAuditDestinationException
    {
        if(cfg == null)
        {
            // A destination cannot be configured without a configuration object.
            throw new WmAuditDestinationException("1003", getClass());
        }

        try
        {
            // Validation runs before the configuration is adopted, so an invalid one leaves the
            // current state untouched.
            cfg.validate();
        }
        catch(WmAuditConfigException e)
        {
            throw new WmAuditDestinationException("1401",
                                                  e,
                                                  getClass());
        }

        // Every accepted configuration is stored, so a later call replaces the earlier one.
        _cfg = cfg;

        _pjl.getLogger().debug("1005",
              _cfg.getName());
    }

    @Override
    public IWmDestinationConfig getConfiguration()
    {
        IWmDestinationConfig   cfg = null;

        try
        {
            // Callers get a copy, so changes to it do not reach this destination. This needs a
            // prior configure and a WmDestinationConfig instance. If copying fails, the error is
            // logged and null is returned.
            cfg = ((WmDestinationConfig) _cfg).deepCopy();
        }
        catch(WmAuditConfigException e)
        {
            _pjl.getLogger().error("1007",
                  _cfg.getName(), e);
        }

        return cfg;
    }

    @Override
    public String getActualDestinationUri()
    {
        // Needs configure to have run first, since _cfg is null until then.
        return _cfg.getUri();
    }

    /**
     * Return general open (ready) flag. Each subclass knows best what a logical "open" state is.
     *
     */
    @Override
    public boolean isOpen()
    {
        return _isOpen;
    }

    /**
     * Validation on an event. For each audit record to be validated, the {@code validate()}
     * method is called. If that returns false, this exits with {@code false},
     * <p>
     * Subclasses will have to deal with the concrete problems to their destinations.
     */
    @Override
    public boolean validateEvent(WmAuditLogEvent evt)
    {
        // An event with no records validates as true. The loop stops at the first failing record,
        // and records after it are neither logged nor checked.
        IWmAuditRecord[] recs = evt.getAuditRecords();

        for(IWmAuditRecord rec : recs)
        {
            _pjl.getLogger().info("1006",
                  new Object[]{ _cfg.getName(),
                                rec.getSimpleName() });

            if(!rec.validate())
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public long getNumberOfRecordsLogged()
    {
        return _numRecsLogged.get();
    }

    @Override
    public long getNumberOfEventsLogged()
    {
        return _numEvtsLogged.get();
    }

    /**
     * Update the number of records that have been written to this
     * destination.
     */
    protected void incrementNumRecsLogged(int amount)
    {
        // Avoid overflow
        if(_numRecsLogged.longValue() == Long.MAX_VALUE)
        {
            // At Long.MAX_VALUE the total restarts from zero before the add. With an amount of 3
            // it then reads 3.
            _numRecsLogged.set(0L);
        }

        // The check and the add are two separate atomic operations, not one.
        _numRecsLogged.getAndAdd(amount);
    }

    /**
     * Update the number of events that have been written to this
     * destination.
     */
    protected void incrementNumEventsLogged()
    {
        // Avoid overflow
        if(_numEvtsLogged.longValue() == Long.MAX_VALUE)
        {
            _numEvtsLogged.set(0L);
        }

        _numEvtsLogged.incrementAndGet();
    }

    protected void resetNumRecsLogged()
    {
        _numRecsLogged.set(0L);
    }

    protected void resetNumEventsLogged()
    {
        _numEvtsLogged.set(0L);
    }

    /**
     * Convenience member for formatters and destination classes.
     *
     * The static method for calling this is
     * {@link AuditRecordFormatter#isFieldTypeSupported(HashMap, int)} .
     *
     * @param inFldTypeNos
     * @param inFlatFieldValue
     * @return whether the field type is supported
     */
    protected boolean isFieldTypeSupported(HashMap<Integer, String>  inFldTypeNos,
                                           int                       inFlatFieldValue)
    {
        return AuditRecordFormatter.isFieldTypeSupported(inFldTypeNos, inFlatFieldValue);
    }

    /**
     * Checks that a configuration is present and resets the counters. Subclasses may have their own
     * notions of what open or ready means.
     *
     */
    @Override
    public void open()
      throws WmAuditDestinationException
    {
        // open is only allowed after a successful configure.
        if(_cfg == null)
        {
            throw new WmAuditDestinationException("1002",
                                                  getClass());
        }

        // Every open restarts both totals at zero, so the counts cover only the current open
        // period.
        resetNumEventsLogged();
        resetNumRecsLogged();
    }

    /**
     * Close and other processing that is appropriate for the destination. Subclasses differ on how
     * they determine that they are open, and what it means to close successfully.
     *
     */
    @Override
    public abstract void close()
        throws WmAuditDestinationException;

    /**
     * Log the given event
     *
     */
    @Override
    public abstract void logEvent(WmAuditLogEvent logEvt)
        throws WmAuditDestinationException;
}
