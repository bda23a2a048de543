package com.talrero.sc.auditing.destination;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.auditing.WmAuditTypeManager;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDirectoyDestinationAdmin;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.destination.WmTransientDestinationException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes each audit record to its own file under the configured directory, one file per record
 * type name. The file for a type is opened the first time a record of that type arrives.
 */
public class WmDirectoryDestination extends WmFileSystemDestination
                                    implements IWmAuditDirectoyDestinationAdmin
{
                                            
        // one open log file per audit record type name
        private Hashtable<String, FileWrapper> _fileMap 
            = new Hashtable<String, FileWrapper>();
    
    /**
     * Constructor.
     *
     * @param inDestination      description of the destination
     * @param inAuditServerId    the auditServerId for which we'll be logging
     * @throws WmAuditDestinationException
     */
    public WmDirectoryDestination(IWmDestinationConfig inDestination,
                                  String inAuditServerId)
    throws WmAuditDestinationException {
        super(inDestination, inAuditServerId);
        // The configuration must describe a directory; any other kind fails construction with
        // 1401.
        if (!_cfg.isDirectory()) {
            throw new WmAuditDestinationException("1401", getClass());
        }
    }
        
    /**
     * Open the destination.
     * <br></br>
     * Opening a destination puts the destination into a state where it 
     * is ready to accept audit records.
     *
     * @exception WmAuditDestinationException
     *   if the destination cannot be opened.
     */
    public void open()
    throws WmAuditDestinationException  {
        // Calling open a second time does nothing. Log files are not opened here but lazily in
        // getFileWrapper.
        if (!this.isOpen()) {
            super.open();
            _pjl.getLogger().debug("1409", new Object[] {_cfg.getName(), _cfg.getUri()});
    
            String path = _cfg.getUriPath();
            if (path == null) {
                // Target file for destination "{0}" is null.
                throw new WmAuditDestinationException("1404", 
                                                      _cfg.getName(), 
                                                      this.getClass());
            }
        
            // An existing path must be a directory. A missing path is created together with any
            // missing parents.
            File f = new File(path);
            if (f.exists()) {
                if (!f.isDirectory()) {
                    // Expected directory for uri "{0}".
                    throw new WmAuditDestinationException("1402", f.getPath(), getClass());
                }
            } else if (!f.mkdirs()) {
                // Unable to create directories for path "{0}".
                throw new WmAuditDestinationException("1403", f.getPath(), getClass());
            }
            
            this._isOpen = true;
        }
    }
    
    /**
     * Close the destination.
     * <br></br>
     * Closing a destination takes the destination out of the open state.
     *
     * @exception WmAuditDestinationException
     *   if the destination cannot be closed.
     */
    public void close()
    throws WmAuditDestinationException {
        // If any file fails to close, closeAllOpenLogFiles throws 1405 before the map is cleared,
        // and the destination stays marked open.
        if (this.isOpen()) {
            _pjl.getLogger().debug("1410", _cfg.getName());
            super.close();
            this.closeAllOpenLogFiles();
            _fileMap.clear();
            this._isOpen = false;
        }    
    }
    
    /**
     * Perform a rollover; close and reopen the output streams.
     */
    protected void rollover() {
        // Every record type's file is closed and then reopened under a new path from
        // buildFilePath. The map keys stay the same. If any close fails, the exception skips the
        // reopen.
        closeAllOpenLogFiles();
        reopenLogFiles();
    }
    
    private void reopenLogFiles() {
        Enumeration<String>e = _fileMap.keys();
        while (e.hasMoreElements()) {
            String nextFileName = e.nextElement();
            FileWrapper fw = _fileMap.get(nextFileName);
            // The wrapper lock keeps a concurrent write from seeing the file and the writer half
            // swapped.
            synchronized (fw) {
                this.unSynchFileOpen(fw, nextFileName);
            }
            if (_prunerThread != null) {
                _prunerThread.prune(this.uriPlusFileName(nextFileName));
            }
        }
        
        _pjl.getLogger().debug("1406", new Object[] {_cfg.getName(), _cfg.getUriPath()});
    }
    
    /**
     * The caller must hold the lock on inWrapper. The old writer is not closed here, so it must
     * already be closed.
     */
    private void unSynchFileOpen(FileWrapper inWrapper, String inFileName) {
        // assumes exclusive access to fw while running!
        String p = buildFilePath(this.uriPlusFileName(inFileName));
        File f = new File(p);
        inWrapper.setFile(f);
        inWrapper.setWriter(openFile(f));
    }
    
    /**
     * The separator is always '/': key "audit" under uri path "/logs" gives "/logs/audit".
     */
    private String uriPlusFileName(String inFileName) {
        return _cfg.getUriPath() + '/' + inFileName;
    }
    
    /**
     * One failed close does not stop the others. Failures are counted and reported once, after
     * every file has been tried. Debug 1407 is logged only when all files closed.
     */
    private void closeAllOpenLogFiles() {
        int cnt = 0;
        Enumeration<String> e = _fileMap.keys();
        while (e.hasMoreElements()) {
            String fileKey = e.nextElement();
            if (!this.closeLogFile(fileKey)) {
                cnt++;
            }
        }
        
        if (cnt > 0) {
            // Error occurred when closing one or more files for destination {0}.
            throw new WmAuditDestinationException("1405", _cfg.getName(), this.getClass());
        }
        _pjl.getLogger().debug("1407", _cfg.getName());
    }
    
    /**
     * Returns true only when closeFile reports success. The wrapper lock keeps a write from
     * interleaving with the close.
     */
    private boolean closeLogFile(String inFileKey) {
        boolean rc = false;
        FileWrapper fw = _fileMap.get(inFileKey);
        synchronized (fw) {
            if (this.closeFile(fw.getWriter())) {
                rc = true;
            }
        }
        return rc;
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
        // Always throws, with localized message 1411. Callers must log one event at a time through
        // logEvent.
        String bundleBase = ResourceHelper.getBundleName(this.getClass());
        ClassLoader loader =ResourceHelper.getClassLoader(this.getClass());
        LocalizedMessage msg = new LocalizedMessage("1411", bundleBase, loader);
        throw new UnsupportedOperationException(msg.getMessage());

    }

    /**
     * Log a single audit event.
     * <br><br>
     *
     * This method accepts an audit event, unwraps it, and writes each
     * record to the file named after its record type.
     *
     * @param inEvent    the audit event to log
     * @exception WmAuditDestinationException
     *   if the event cannot be logged.
     */
    public synchronized void logEvent(com.talrero.sc.auditing.logger.WmAuditLogEvent inEvent)
    throws com.talrero.sc.auditing.api.destination.WmAuditDestinationException {
        // Checked again under each wrapper lock below, because close is not synchronized on this
        // object and can run between records.
        if (this.isOpen() == false) {
            // Destination {0} is not open.
            throw new WmAuditDestinationException("1001", _cfg.getName(), this.getClass());
        }
        
        IWmAuditRecord[] recs = inEvent.getAuditRecords();
        IWmAuditField[] internalFlds = getInternalAuditFields(inEvent);
        int numRecsProcessedThisEvent = 0;
        String recName = null;
        try {
            // Each record goes to the file for its type. The write, newline and flush happen per
            // record, so earlier records reach the file even if a later one fails.
            for (IWmAuditRecord rec : recs) {
                recName = rec.getTypeName();
                IWmAuditRecordType art = WmAuditTypeManager.getInstance().getAuditRecordType(rec.getTypeName());
                String fileName = this.extractFileName(art, rec);
                
                FileWrapper fw = this.getFileWrapper(fileName);
                synchronized (fw) {            
                    if (this.isOpen() == false) {
                        // Destination {0} is not open.
                        throw new WmAuditDestinationException("1001", _cfg.getName(), this.getClass());        
                    }
                    
                    // Size is checked before the write, so a file can pass the threshold by up to
                    // one record.
                    BufferedWriter bw = this.rolloverIfSizeMerits(fw, fileName);
                    String loggedRec = this.formatDelimit(rec, art, internalFlds);
                    bw.write(loggedRec);
                    bw.newLine();
                    bw.flush();
                    numRecsProcessedThisEvent++;
                    incrementNumRecsLogged(1);
                }
            }
        } catch (Throwable t) {
            // Unable to completely process event for destination "{0}" beginning with record "{1}".
            
            WmAuditDestinationException ade = new WmTransientDestinationException("1408", 
                    new Object[] {_cfg.getName(), recName}, t, this.getClass());
            ade.setNumRecordsProcessed(numRecsProcessedThisEvent);
            throw ade;
        }
        
        incrementNumEventsLogged();

    }
    
    /**
     * A registered type uses its own name. An unknown type falls back to the record's simple name
     * and logs warning 1307 for every such record.
     */
    private String extractFileName(IWmAuditRecordType inRecType, IWmAuditRecord inRec) {
        String returnName = null;
        if (inRecType != null) {
            returnName = inRecType.getName();
        } else {
            // Assume that the qualified name is of the form:
            // namespace : simpleName. We need just simpleName.
            returnName = inRec.getSimpleName();
            _pjl.getLogger().warn("1307", new Object[] {inRec.getTypeName(), _cfg.getName()});
        }
        
        return returnName;        
    }
    
    /**
     * Runs inside the synchronized logEvent, so two threads never create a wrapper for the same
     * name. The first file uses determineLogFilePath, while later rollovers use buildFilePath.
     * Pruning is given the base path without the generated file name.
     */
    private FileWrapper getFileWrapper(String inFileName) {
        FileWrapper returnWrapper = _fileMap.get(inFileName);
        if (returnWrapper == null) {
            String path = this.uriPlusFileName(inFileName);
            String actualPath = determineLogFilePath(path);
            File f = new File(actualPath);
            returnWrapper = new FileWrapper(f, openFile(f));
            _fileMap.put(inFileName, returnWrapper);
            if (_prunerThread != null) {
                _prunerThread.prune(path);
            }
        }
        return returnWrapper;
    }
    
    /**
     * When the threshold is reached, the old writer is closed before the new file is opened, then
     * the type's files are pruned.
     */
    private BufferedWriter rolloverIfSizeMerits(FileWrapper inWrapper, String inFileName) {
        BufferedWriter returnWriter = inWrapper.getWriter();
        // With threshold 1000 and a 998-byte file, no rollover happens, and a 50-byte record
        // brings the file to 1048 bytes. The next record then triggers the rollover.
        if (inWrapper.getFile().length() >= _sizeThreshold) {
            this.closeFile(returnWriter);
            this.unSynchFileOpen(inWrapper, inFileName);
            returnWriter = inWrapper.getWriter();
            if (_prunerThread != null) {
                _prunerThread.prune(this.uriPlusFileName(inFileName));
            }
        }
        return returnWriter;
    }
    
    /**
     * Holds the current file and writer for one record type. It is also the lock for writes and
     * rollovers of that type, and both fields are replaced on rollover.
     */
    class FileWrapper {
        File _file;
        BufferedWriter _writer;
        
        FileWrapper(File f, BufferedWriter w) {
            _file = f;
            _writer = w;
        }
        
        File getFile() { return _file; }
        void setFile(File f) { _file = f; }
        BufferedWriter getWriter() { return _writer; }
        void setWriter(BufferedWriter w) { _writer = w; }
    }
	
	/**
	 * Maps each record type key to the bare name of its current file, without the directory. Keys
	 * and values are paired by walking both enumerations in step while holding the map's lock, so
	 * the map is not modified in between.
	 */
	public Hashtable<String, String> getCurrentFileList() {
        Hashtable<String, String> fileList = new Hashtable<String, String>();
        synchronized (_fileMap) {
            Enumeration<String> fmke = _fileMap.keys();
            Enumeration<FileWrapper> fmve = _fileMap.elements();
            while (fmke.hasMoreElements()) {
                fileList.put(fmke.nextElement(), fmve.nextElement().getFile().getName());
            }
        }
        return fileList;

	}
	
	/**
	 * Returns null when no record of that type has been logged since the last open, because close
	 * clears the map.
	 */
	String getCurrentLogFile(String baseFileName) {
        // parameter passed in must match above function "key" used to store the filename in the hashtable
        FileWrapper fw = _fileMap.get(baseFileName);
        return (fw == null ? null : fw.getFile().getName());

	}
}
