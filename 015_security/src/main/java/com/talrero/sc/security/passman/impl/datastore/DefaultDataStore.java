package com.talrero.sc.security.passman.impl.datastore;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.datastore.DataStorageException;
import com.talrero.sc.security.passman.datastore.DataStore;
import com.talrero.sc.security.passman.datastore.DataStoreTransactionException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Implementation of <code>DataStore</code> which stores its data in a file on the local
 * disk drive.
 * <p>
 * As long as access to the default file is restricted to valid available users, this
 * provides a straight-forward way to store passwords persistently.
 */
public class DefaultDataStore implements DataStore {

    private static final String BUNDLE_NAME = ResourceHelper.getBundleName(DefaultDataStore.class);

    private static final ClassLoader LOADER = ResourceHelper.getClassLoader(DefaultDataStore.class);

    //
    // constants
    //
    // default value for data store file
    private static final String DEFAULT_FILE_NAME = "config/defaultPassStore.dat";
    // prefix for work files
    private static final String TEMP_FILE_NAME_PREFIX = "WORK-";

    // location where data is stored
    private String _fileName = DEFAULT_FILE_NAME;

    // local cache of store
    private HashMap<String, PasswordWrapper> _data;
    // backup store for transactions
    private HashMap<String, PasswordWrapper> _buData;

    // local debug logger
    private Logger _logger;
    
    // guard the file access.
    private final ReadWriteLock fileLock = new ReentrantReadWriteLock();

    //
    // constructor
    //
    public DefaultDataStore() {
        // Messages such as "ds.getHandle" are keys resolved in BUNDLE_NAME, not literal text.
        _logger = Logger.getLogger("OPM.Datastore", BUNDLE_NAME);
    }


    /**
     * @return String fileName = where password data is kept
     */
    public String getFileName() {
        return _fileName;
    }


    /**
     * Sets the name of the file into which data - retrieved for a PassMan - will be
     * persisted.
     * <p>
     * It is crucially important to grant restrictive permissions to this file.
     * 
     * @param fileName the name of the data file
     */
    public void setFileName( String fileName) throws DataStorageException {
        // A whitespace-only name passes this check. Only null and "" are rejected.
        if ( fileName == null || fileName.length() == 0)
            throw new DataStorageException( "dse.badFileName", BUNDLE_NAME, fileName, LOADER);
        _fileName = fileName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talrero.sc.security.passman.datastore.DataStore#retrieve(java.lang.String)
     */
    @Override
    public synchronized PasswordWrapper retrieve( String inHandle) throws DataStorageException {
        // _data stays null until the first access loads it. A missing file yields an empty map,
        // never null.
        _logger.log( Level.FINE, "ds.getHandle", inHandle);
        // if not initialized...do it.
        if ( _data == null)
            _data = readFile();
        // do the work
        return _data.get( inHandle);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talrero.sc.security.passman.datastore.DataStore#store(java.lang.String,
     * com.talrero.sc.security.passman.PasswordWrapper)
     */
    @Override
    public synchronized void store( String inHandle, PasswordWrapper inWrapper) throws DataStorageException {
        _logger.log( Level.FINE, "ds.saveHandle", inHandle);
        // sanity checks
        if ( inHandle == null || inHandle.trim().length() == 0)
            throw new DataStorageException( "dse.nullHandle", BUNDLE_NAME, LOADER);
        if ( inWrapper == null)
            throw new DataStorageException( "dse.nullWrapper", BUNDLE_NAME, LOADER);
        // if the backing store has not yet been populated, do that
        if ( _data == null)
            _data = readFile();
        // add the new password
        _data.put( inHandle, inWrapper);
        // and saveToFile it.
        saveToFile( _data);
    }

    /**
     * Replaces the whole store with the given set of wrappers and persists it.
     */
    public synchronized void store( Map<String, PasswordWrapper> inWrappers) throws DataStorageException {
        // sanity checks
        if ( inWrappers == null || inWrappers.size() == 0)
            throw new DataStorageException( "dse.nullHandle", BUNDLE_NAME, LOADER);
        // if the backing store has not yet been populated, do that
        if ( _data == null)
            _data = new HashMap<>();
        else
            // drain the current set, in favor of the new
            _data.clear();
        // copy the set of passwords as-is, into the local store
        _data.putAll( inWrappers);
        // and saveToFile it.
        saveToFile( _data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talrero.sc.security.passman.datastore.DataStore#remove(java.lang.String)
     */
    @Override
    public synchronized PasswordWrapper remove( String inHandle) throws DataStorageException {
        _logger.log( Level.FINE, "ds.dropHandle", inHandle);
        // if the local cache has not been initialized...do it
        if ( _data == null)
            _data = readFile();
        // do the work
        PasswordWrapper returnObj = null;
        // A missing handle returns null, but the file is still rewritten.
        if ( _data.containsKey( inHandle))
            returnObj = _data.remove( inHandle);
        // write the updated data to disk
        saveToFile( _data);
        // and return whatever was there
        return returnObj;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talrero.sc.security.passman.datastore.DataStore#listHandles()
     */
    @Override
    public synchronized String[] listHandles() throws DataStorageException {
        _logger.log( Level.FINE, "ds.listHandles");
        // make sure there IS something to list
        if ( _data == null)
            _data = readFile();
        // create a list by capturing the set of keys
        return getKeys();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talrero.sc.security.passman.datastore.DataStore#beginTransaction()
     */
    @Override
    public synchronized void beginTransaction() throws DataStoreTransactionException {
        // normally, null
        if ( _buData != null)
            throw new DataStoreTransactionException( "dse.noTxnStart", BUNDLE_NAME, LOADER);
        // the data might be null (if it has not been read yet), so load it first
        if ( _data == null) {
            try {
                _data = readFile();
            } catch ( DataStorageException dse) {
                throw new DataStoreTransactionException( "dse.wrapped", BUNDLE_NAME, dse, LOADER);
            }
        }
        // have to push all of the wrappers into the backup
        _buData = new HashMap<>();
        copyData( _data, _buData);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talrero.sc.security.passman.datastore.DataStore#commitTransaction()
     */
    @Override
    public synchronized void commitTransaction() throws DataStoreTransactionException,
            DataStorageException {
        // sanity check:  null backup is an error
        if ( _buData == null)
            throw new DataStoreTransactionException( "dse.noTxnCommit", BUNDLE_NAME, LOADER);
        // just drain the backup map...the work is in place
        _buData = null;
        // now flush the data to the backing file store
        saveToFile( _data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talrero.sc.security.passman.datastore.DataStore#rollbackTransaction()
     */
    @Override
    public synchronized void rollbackTransaction() throws DataStoreTransactionException,
            DataStorageException {
        // sanity check:  null backup is an error
        if ( _buData == null)
            throw new DataStoreTransactionException( "dse.noTxnRollback", BUNDLE_NAME, LOADER);
        // restore the backup
        _data = _buData;
        // and drain the backup
        _buData = null;
        // make those changes permanent
        saveToFile( _data);
    }

    //
    // helpers
    //
    /**
     * Reads a persisted data store file and repopulates the local cache
     * of PasswordWrapper data.
     */
    @SuppressWarnings("resource")
    protected HashMap<String, PasswordWrapper> readFile() throws DataStorageException {
        _logger.log( Level.FINE, "ds.readFile", _fileName);
        // init the returned result object
        HashMap<String, PasswordWrapper> returnData = null;
        // get the path to the target file
        Path passPath = FileSystems.getDefault().getPath(_fileName).normalize();
        // acquire the read lock
        fileLock.readLock().lock();
        try {
            // if the file does not exist, no need to bother.
            if ( passPath.toFile().exists()) {
                // get the file reader
                try {
                  // The file must hold one serialization header followed by alternating key and
                  // wrapper objects, as written by wraps2Bytes.
                  try (InputStream is = Files.newInputStream( passPath, StandardOpenOption.READ); ObjectInputStream ois = new ObjectInputStream( is)) {
                    // get the list from a helper method
                    returnData = readMap( ois);
                  }
                } catch (Exception e) {
                    // Every failure, including a wrong object type or a missing class reported by
                    // readMap, surfaces here as "dse.cantReadFile".
                    throw new DataStorageException( "dse.cantReadFile", BUNDLE_NAME, new Object[]{_fileName}, e,
                            LOADER);
                }
            }
        }
        finally {
            fileLock.readLock().unlock();
        }
        _logger.log( Level.FINE, "ds.init");
        return returnData == null ? new HashMap<>() : returnData;
    }

    /**
     * Actually reads a repository object from a serialized input stream.
     * 
     * @param inSrcStream - stream from which to read
     * 
     */
    protected HashMap<String, PasswordWrapper> readMap( ObjectInputStream inSrcStream) throws IOException {
        // result
        HashMap<String, PasswordWrapper> returnData = new HashMap<>();
        // work objects
        String nextKey = null;
        PasswordWrapper nextWrap = null;
        // looping variable
        boolean stillReading = true;
        // loop & read from the stream (written by some call to saveToFile(...)
        while ( stillReading) {
            // EOF is the only normal end of the loop. If the stream ends after a key but before
            // its wrapper, that key is dropped.
            try {
                // read the key
                nextKey = (String)inSrcStream.readObject();
                // read the wrapper
                nextWrap = (PasswordWrapper)inSrcStream.readObject();
                // add to map
                returnData.put( nextKey, nextWrap);
            }
            catch ( ClassNotFoundException cnfe) {
                throw new DataStoreTransactionException( "dse.cantFindClass", BUNDLE_NAME, cnfe.getLocalizedMessage(), LOADER);
            }
            catch ( EOFException eofe) {
                // end of stream reached
                break;
            }
        }
        return returnData;
    }

    /**
     * Writes a map out to the specified stream, and leaves the cleanup
     * (closing the stream) to the caller.
     */
    protected void writeMap( Map<String, PasswordWrapper> inMap, ObjectOutputStream inDestStream) throws IOException {
        // This writes the same key/wrapper pair layout that readMap reads back.
        PasswordWrapper nextWrap;
        // write out each of the wrappers (keyed by handle)
        for (String nextKey : inMap.keySet()) {
            nextWrap = inMap.get( nextKey);
            inDestStream.writeObject( nextKey);
            inDestStream.writeObject( nextWrap);
        }
    }

    /**
     * Persists the passed collection of PasswordWrapper objects to the
     * backing file.
     * <p>
     * This method is protected so that it can be overridden
     * with a customized implementation, if desired.
     */
    protected void saveToFile( Map<String, PasswordWrapper> data) throws DataStorageException {
        _logger.log( Level.FINE, "ds.startSave", _fileName);//$NON-NLS-1$
        Path passPath = FileSystems.getDefault().getPath(_fileName).normalize();
        File passFile = passPath.toFile();
        
        // Acquire the writer lock.
        fileLock.writeLock().lock();
        // The order is: write the full data to the WORK- file with SYNC, delete the old data file,
        // then move the work file into place. Between the delete and a successful move, only the
        // work file holds the data. The write lock keeps this instance's readers out during that
        // window.
        try {
        	// Save to a temporary working file.
            Path workPath = saveToTempFile(data, passPath);
            
            // Try to delete the old data file.
            if ( passFile.exists()) {
            	// A failed delete is only logged. The later steps still truncate or replace the
            	// target.
            	attemptToDelete(passFile);
            } 
            else {
				// Ensure the directory where we are putting the data file.
				ensureDirectories(passFile);
            }
            
            // Try different ways to move the file.
			boolean rc = moveTempToReal(workPath, passPath);
			if (!rc) {
				// Files.move removes the work file, unlike the copy tried first.
				rc = fallBackReplace(workPath, passPath);
			}
			if (!rc) {
				// try to rename the work file the old-fashioned way.
				rc = fallBackRename(workPath.toFile(), passFile);
			}
			// Only this last step throws. The earlier ones just report false.
			if (!rc) {
				// last resort: write the data file directly.
				fallBackWrite(data, passPath);
			}
        }
        finally {
            fileLock.writeLock().unlock();
        }
        _logger.log( Level.FINE, "ds.endSave");//$NON-NLS-1$
    }

    /**
     * Attempt to delete the given file, issuing the appropriate message to the logger.
     * 
     * @param inFile File
     */
    protected void attemptToDelete( File inFile) {
        boolean deleteWorked = inFile.delete();
        _logger.log( Level.FINE, "dse.deletedDsFile", new Object[]{Boolean.valueOf(deleteWorked), inFile.getAbsolutePath()});
        if ( !deleteWorked) {
            _logger.log( Level.WARNING, "dse.deleteFailedDsFile", new Object[]{inFile.getAbsolutePath(), Boolean.valueOf( inFile.exists()), Boolean.valueOf( inFile.canWrite()), Boolean.valueOf( inFile.canRead()), Boolean.valueOf( inFile.canExecute())});
        }
    }

    /**
     * Write given data to a work file next to the data store file.
     * 
     * @param data Map<String, PasswordWrapper>
     * @return path of the work file
     * @throws DataStorageException
     */
    protected Path saveToTempFile( Map<String, PasswordWrapper> data, Path inDsPath) throws DataStorageException {
        // The work file sits beside the data file with a WORK- prefix. For example,
        // config/defaultPassStore.dat gives config/WORK-defaultPassStore.dat.
        Path workPath = createWorkFilePath(_fileName, inDsPath);
        // make sure the containing directory exists
        ensureDirectories(workPath.toFile());
        // create the work file
        OpenOption[] opts = new OpenOption[]{
        	StandardOpenOption.WRITE,		// allow write-access
        	StandardOpenOption.CREATE,		// create the file, of course
        	StandardOpenOption.SYNC,		// wait for all the data
        	StandardOpenOption.TRUNCATE_EXISTING 	// no weird appended thing
        };

        try {
          // TRUNCATE_EXISTING matters because a work file left by an earlier save may be longer
          // than the new data.
          try (FileChannel fc = FileChannel.open(workPath, opts)) {
            // parse out the work and write to the channel
            wraps2Channel( data, fc);
          }
        }
        catch (Exception e) {
            throw new DataStorageException( "dse.cantWriteFile", BUNDLE_NAME, new String[]{ workPath.toFile().getAbsolutePath()}, e, LOADER);
        }
        return workPath;
    }

    private void wraps2Channel( Map<String, PasswordWrapper> inWraps, FileChannel inChannel) throws IOException {
    	// zero the channel
    	inChannel.truncate( 0L);
    	
        // convert PasswordWrappers to byte[]
        byte[] dataBytes = wraps2Bytes( inWraps);
        // setup to perform binary write
        ByteBuffer buff = ByteBuffer.wrap( dataBytes);
        // These two calls leave position 0 and limit equal to the length. For 120 bytes, the
        // buffer covers bytes 0 to 119.
        buff.position( dataBytes.length);
        buff.flip();
        inChannel.write( buff);
        // force(true) flushes file metadata as well as content before the channel closes.
        inChannel.force( true);
    }

    /**
     * Write the <code>inWraps</code> {@link Map} to a byte array, and return it.
     * 
     * @param inWraps
     * @return contents of <code>Map</code>, as a <code>byte[]</code>
     */
    private byte[] wraps2Bytes( Map<String, PasswordWrapper> inWraps) {
        byte[] returnBytes = null;
        try {
          // allocate a buffer, to collect the data
          try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); ){
            // allocate an output stream, to write to the byte buffer
            try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
              // write out every wrapper
              for ( String nextHandle : inWraps.keySet()) {
                // The pair order (handle, then wrapper) is what readMap depends on.
                oos.writeObject( nextHandle);
                oos.writeObject( inWraps.get( nextHandle));
              }
              // force out any remaining data
              oos.flush();
              // convert the buffer to an array
              returnBytes = baos.toByteArray();
            }
          }
        }
        catch ( IOException ioe) {
            _logger.log( Level.WARNING, "Problem serializing data; caught: " + ioe, ioe);
            throw new UncheckedIOException( ioe);
        }
        return returnBytes;
    }
    
	/**
	 * Move work file to where it was supposed to be.
	 * 
	 * @return true if move worked - , false if not.
	 * @exception DataStorageException when this is a serious error.
	 */
	protected boolean moveTempToReal(Path inFromPath, Path inTargetPath) throws DataStorageException {
		boolean rc = transfer(inFromPath, inTargetPath);
		if (!rc) {
			// A failed copy is retried exactly once, after a 100 ms pause.
			long napMs = 100;
			Object[] params = {
				inFromPath.toString(), 
				inTargetPath.toString(),
				napMs
			};
			LocalizedMessage msg = new LocalizedMessage("dse.retryTransfer", params, BUNDLE_NAME, LOADER);
			_logger.log(Level.WARNING, msg.getMessage());
			// Try again.
			try {
				Thread.sleep(napMs);
			}
			catch (InterruptedException ie) {
				params = new Object[] { napMs };
				msg = new LocalizedMessage("dse.napInterrupt", params, BUNDLE_NAME, LOADER); 
				_logger.log(Level.WARNING, msg.getMessage());
				Thread.currentThread().interrupt();
			}
			rc = transfer( inFromPath, inTargetPath);
		}
		return rc;
	}
	
	/**
	 * Try to move the work file onto the data file, replacing any existing one.
	 */
	protected boolean fallBackReplace(Path inFromPath, Path inTargetPath) throws DataStorageException {
		boolean rc = false;
		if (inTargetPath.toFile().exists()) {
			attemptToDelete(inTargetPath.toFile());
		}
		try {
			// The target is deleted first, and REPLACE_EXISTING also covers a delete that did not
			// take effect.
			Files.move(inFromPath, inTargetPath, StandardCopyOption.REPLACE_EXISTING);
			rc = true;
		}
		catch (Exception e) {
			String[] params = {
				inFromPath.toFile().getAbsolutePath(), 
				inTargetPath.toFile().getAbsolutePath(), 
				e.getClass().getName(),
				e.getMessage()
			};										
			_logger.log(Level.WARNING, e, ()->newMessage("dse.cantReplaceeFile", params).getMessage());
			rc = false;
		}
		return rc ;
	}

	/**
	 * Copy the contents of one file into another.
	 * 
	 * @param inFromPath 
	 * @param inToPath
	 * @return true if the copy worked, false if not
	 * @throws DataStorageException
	 */
	protected boolean transfer(Path inFromPath, Path inToPath)
		throws DataStorageException {
		boolean rc = false;
		OpenOption[] fromOpts = {StandardOpenOption.READ};
		OpenOption[] toOpts = {
			StandardOpenOption.WRITE,
			StandardOpenOption.CREATE,
			StandardOpenOption.SYNC,
			StandardOpenOption.TRUNCATE_EXISTING
		};
		try {
		  try (FileChannel fromChan = FileChannel.open(inFromPath, fromOpts)) {
			try (FileChannel toChan = FileChannel.open(inToPath, toOpts))  {
				//transfer the whole fromChan buffer to toChan
				fromChan.transferTo(0L, fromChan.size(), toChan);
				toChan.force(false);
				rc = true;
			}
		  }
		} 
		catch (Exception e) {
			rc = false;
			String[] params = {
				 inFromPath.toFile().getAbsolutePath(), 
				 inToPath.toFile().getAbsolutePath(),
				 e.getClass().getName(),
				 e.getMessage()
			};					
			_logger.log(Level.WARNING, e, ()->newMessage("dse.cantMoveFile", params).getMessage());
		}
		return rc;
	}
	
	/**
	 * Try to move the work file to the data file by the old-fashioned way.
	 * 
	 * @return true if the rename worked, false if not
	 */
	protected boolean fallBackRename( File inFromFile, File inToFile) throws DataStorageException {
		if (inToFile.exists()) {
			// File.renameTo can fail when the target exists on some platforms, so the target is
			// deleted first.
			attemptToDelete(inToFile);
		}
		boolean rc = false;
		try {
			rc = inFromFile.renameTo(inToFile);
			if (!rc) {
				String[] params = { 
					inFromFile.getAbsolutePath(), 
					inToFile.getAbsolutePath() 
				};
				_logger.log(Level.SEVERE, "dse.renameFail", params); //$NON-NLS-1$
			}
		} 
		catch (Exception e) {
			String[] params = {					
				inFromFile.getAbsolutePath(), 
				inToFile.getAbsolutePath(),
				e.getClass().getName(),
				e.getMessage()
			};
			_logger.log(Level.WARNING, e, ()->newMessage("dse.renameFileExcept", params).getMessage());
			rc = false;
		}
		return rc;
	}
	
	/**
	 * Helper to adapt a LocalizedMessage which needs BUNDLE_NAME, LOADER.
	 * 
	 * @param inKey message key
	 * @param inParams params for message
	 * @return LocalizedMessage
	 */
	protected LocalizedMessage newMessage(String inKey, Object[] inParams) {
		return new LocalizedMessage(inKey, inParams, BUNDLE_NAME, LOADER);
	}


	/**
	 * Last resort: write the data file directly.
	 */
	protected void fallBackWrite(Map<String, PasswordWrapper> data, Path inToPath) throws DataStorageException {
		// This step bypasses the work file and serializes the data again, straight into the data
		// file.
		if (inToPath.toFile().exists()) {
			attemptToDelete(inToPath.toFile());
		}
		OpenOption[] opts = new OpenOption[]{
			StandardOpenOption.WRITE,		// allow write-access
			StandardOpenOption.CREATE,		// create the file, of course
			StandardOpenOption.SYNC,		// wait for all the data
			StandardOpenOption.TRUNCATE_EXISTING 	// no weird appended thing
		};

		try {
			try (FileChannel fc = FileChannel.open(inToPath, opts)) {
				// parse out the work and write to the channel
				wraps2Channel( data, fc);
			}
		}
		catch (Exception e) {
			throw new DataStorageException( "dse.cantWriteFile", BUNDLE_NAME, new String[]{ inToPath.toFile().getAbsolutePath()}, e, LOADER);
		}
	}


    private Path createWorkFilePath( String inFileName, Path inPath) {
        String shortName = inPath.getFileName().toString();
        // get the containing directory
        Path parentPath = inPath.getParent();
        // compute the name for the work file (prefix with WORK-)
        String workFileName = TEMP_FILE_NAME_PREFIX + shortName;
        // return proper object depending on if this file is pathed or not
        return parentPath == null ? FileSystems.getDefault().getPath(workFileName) : parentPath.resolve(workFileName);
    }

    /**
     * Helper method to ensure the parent of the given file exists - if not, create all
     * necessary intermediate directories, to make this happen.
     * 
     * @param inFile
     */
    private void ensureDirectories( File inFile) {
        // nothing to do for no file or an existing one
        if ( inFile == null || inFile.exists())
            return;
        // deal with having to walk backward into the directory tree
        File targetDir = inFile.isDirectory() ? inFile : inFile.getParentFile();
        // A bare file name has no parent directory to create.
        if ( targetDir == null || targetDir.exists())
            return;
        // if the file does not exist, and neither does it's parent, presume you need to
        // create the target directory.
        try {
            // A false result is only logged. The following open of the file then reports the
            // failure.
            boolean rc = targetDir.mkdirs();
            if ( rc)
              _logger.log( Level.FINE, "DefaultDataStore created directories for " + inFile.getAbsolutePath());
            else
              _logger.log( Level.WARNING, "DefaultDataStore is unable to create directories for " + inFile.getAbsolutePath());
        }
        catch ( SecurityException se) {
            // A SecurityException from mkdirs() is rethrown wrapped as
            // DataStoreTransactionException.
            throw new DataStoreTransactionException( "dse.wrapped", BUNDLE_NAME, se, LOADER);
        }
    }

    /**
     * Return the set of all valid handles (string keys), as a String array.
     * Null and blank keys are logged and skipped.
     */
    protected String[] getKeys() {
        ArrayList<String> returnKeys = new ArrayList<>();
        // dig out the set
        for (String nextKey : _data.keySet()) {
            // HashMap accepts a null key, so one can appear here and is logged and skipped.
            if ( nextKey == null)
                _logger.log( Level.SEVERE, "ds.dropNull");
            else if ( nextKey.trim().length() == 0)
                _logger.log( Level.SEVERE, "ds.dropEmpty");
            else
                returnKeys.add( nextKey);
        }
        return returnKeys.toArray( new String[0]);
    }

    /**
     * Populates inDest by converting the contents of inSrc (imposes dependence on
     * the clone() implementation of the PasswordWrapper objects.
     * 
     * @param inSrc
     * @param inDest
     */
    private void copyData( Map<String, PasswordWrapper> inSrc, Map<String, PasswordWrapper> inDest) {
        // work objects
        PasswordWrapper nextVal;
        for (String nextKey : inSrc.keySet()) {
            // get the next value
            nextVal = inSrc.get( nextKey);
            // and make a clone of it
            inDest.put( nextKey, (PasswordWrapper) nextVal.clone());
        }
    }


}
