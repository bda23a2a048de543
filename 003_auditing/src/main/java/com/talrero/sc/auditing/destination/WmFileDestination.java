/*
 * Writes every audit record of an event as one delimited line to a single file taken from the
 * destination's URI path, and switches to a new file once the current one reaches the size
 * threshold. open picks the first file through determineLogFilePath, while rollover closes the
 * writer and opens a path from buildFilePath; both end in openLogFile(String), which sets
 * _targetFile, _targetWriter and _isOpen and then asks the pruner thread, if present, to prune.
 * open, close and logEvent are synchronized on the instance, so a rollover started inside logEvent
 * runs under the same lock.
 */
package com.talrero.sc.auditing.destination;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.auditing.WmAuditTypeManager;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.destination.WmTransientDestinationException;
import com.talrero.sc.auditing.api.logger.WmAuditLoggerException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.io.BufferedWriter;
import java.io.File;

public class WmFileDestination extends WmFileSystemDestination
{
    protected File _targetFile = null;
    protected BufferedWriter _targetWriter = null;
    /**
     * Path of the file now being written; an empty string means no file is open, which
     * getActualDestinationUri depends on.
     */
    private String _currentPath = "";

    /**
     * Constructor.
     *
     * @param inDestination
     *            Description of the destination.
     * @param inAuditServerId
     *            The auditServerId for which we'll be logging.
     * @throws WmAuditException
     *             If an error occurs.
     */
    public WmFileDestination(IWmDestinationConfig inDestination,
            String inAuditServerId) throws WmAuditException {
        // The public constructor always enables pruning; the protected one lets a subclass switch
        // it off.
        this(inDestination, inAuditServerId, true); // inAllowPruning
    }

    protected WmFileDestination(IWmDestinationConfig inDestination,
            String inAuditServerId, boolean inAllowPruning) throws WmAuditException {
        super(inDestination, inAuditServerId, inAllowPruning);
        // Rejects a configuration whose URI is not a file before any file is opened.
        if (!_cfg.isFile()) {
            // Expected file for uri "{0}".
            throw new WmAuditLoggerException("1301", getClass());
        }
    }
    
    public synchronized void open() throws WmAuditDestinationException {
        if (!this.isOpen()) {
            super.open();
            _pjl.getLogger().debug("1305", new Object[] {_cfg.getName(), _cfg.getUri()});

            String path = _cfg.getUriPath();
            // Only the first file comes from determineLogFilePath; files opened by a rollover get
            // their path from buildFilePath instead.
            _currentPath = determineLogFilePath(path);
            this.openLogFile(_currentPath);
        }
    }
    
    protected File getTargetFile() {
        String path = _cfg.getUriPath();
        return new File(path);
    }
    
    public synchronized void close() throws WmAuditDestinationException {
        if (this.isOpen()) {
            _pjl.getLogger().debug("1306", _cfg.getName());
            super.close();
            this.closeLogFile();
            
            // Stops the pruner thread and clears the field; the null check covers a destination
            // that has no pruner.
            if (_prunerThread != null) {
                _prunerThread.exit();
            }
            _prunerThread = null;
        }
    }
    
    protected void rollover() {
        // closeLogFile sets _isOpen to false and empties _currentPath, so the reopen must follow
        // at once to put the destination back in the open state.
        closeLogFile();
        openLogFile();
    }
    
    private void openLogFile() {
        String path = _cfg.getUriPath();
        _currentPath = buildFilePath(path);
        this.openLogFile(_currentPath);
    }
    
    private void openLogFile(String inFilePath) {
        _targetFile = new File(inFilePath);
        _targetWriter = openFile(_targetFile);
        // Setting the flag here is what restores the open state after closeLogFile during a
        // rollover.
        _isOpen = true;
        _pjl.getLogger().debug("1303", new Object[] {_cfg.getName(), inFilePath});
        
        if (_prunerThread != null) {
            // The pruner is given the configured URI path, not the path of the file just opened.
            _prunerThread.prune(_cfg.getUriPath());
        }
    }
    
    private void closeLogFile() {
        closeFile(_targetWriter);
        this._isOpen = false;
        _pjl.getLogger().debug("1304", new Object[] {_cfg.getName(), _currentPath});
        _currentPath = "";
    }
    
    public String getActualDestinationUri() {
        // For a current path of "logs/audit.log" this returns "file:logs/audit.log"; while closed
        // the empty path is returned unchanged.
        return _currentPath.length() > 0 ? 
                "file:" + _currentPath : _currentPath;
    }

    /**
     * Logging several events at once is not supported by this destination.
     *
     * @param inAuditEvents    the audit events to log
     * @exception UnsupportedOperationException
     *   always.
     */
    public void logEvents(com.talrero.sc.auditing.logger.WmAuditLogEvent[] inAuditEvents)
    throws com.talrero.sc.auditing.api.destination.WmAuditDestinationException {
        String bundleBase = ResourceHelper.getBundleName(this.getClass());
        ClassLoader loader =ResourceHelper.getClassLoader(this.getClass());
        LocalizedMessage msg = new LocalizedMessage("1308", bundleBase, loader);
        throw new UnsupportedOperationException(msg.getMessage());

    }

    /**
     * Log a single audit event.
     * <br><br>
     *
     * This method accepts an audit event, unwraps it, and writes each
     * record as one line to the target file.
     *
     * @param inEvent    the audit event to log
     * @exception WmAuditDestinationException
     *   if the event cannot be logged.
     */
    public synchronized void logEvent(com.talrero.sc.auditing.logger.WmAuditLogEvent inEvent)
    throws com.talrero.sc.auditing.api.destination.WmAuditDestinationException {
        if (this.isOpen() == false) {
            // Destination {0} is not open.
            throw new WmAuditDestinationException("1001", _cfg.getName(), this.getClass());
        }
        
        IWmAuditRecord[] recs = inEvent.getAuditRecords();
        IWmAuditField[] internalFlds = getInternalAuditFields(inEvent);
        int numRecsProcessedThisEvent = 0;
        try {
            for (IWmAuditRecord rec : recs) {
                IWmAuditRecordType art = WmAuditTypeManager.getInstance().getAuditRecordType(rec.getTypeName());
                // The size is checked before each record, so a file can pass the threshold by at
                // most one line, and the records of one event may be split across two files.
                rolloverIfSizeMerits();
                String loggedRec = this.formatDelimit(rec, art, internalFlds);
                _targetWriter.write(loggedRec);
                _targetWriter.newLine();
                // Flushing after every line makes the file length read by rolloverIfSizeMerits
                // include this record; buffered bytes would not be counted.
                _targetWriter.flush();
                numRecsProcessedThisEvent++;
                incrementNumRecsLogged(1);
            }
        } catch (Throwable t) {
            // Unable to log event to {0}.
            WmAuditDestinationException ade = new WmTransientDestinationException("1302", 
                    _targetFile.getPath(), t, this.getClass());
            // Any Throwable, Errors included, is wrapped as a transient exception carrying how
            // many of this event's records were already written.
            ade.setNumRecordsProcessed(numRecsProcessedThisEvent);
            throw ade;
        }
        
        // The event counts as logged only if every one of its records was written.
        this.incrementNumEventsLogged();

    }
    
    private void rolloverIfSizeMerits() {
        // File.length returns 0 for a file that does not exist, so a missing file never triggers a
        // rollover.
        long fileSize = _targetFile.length();
        if (fileSize >= _sizeThreshold) {
            this.rollover();
        }
    }
}
