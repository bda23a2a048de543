package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.io.FileName;
import com.talrero.sc.io.FileUtil;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

/**
 * Base class for all file-based implementations of the Master Password component.
 * Handles saving and restoring the master password (actually, it operates on an
 * array of objects) to a file.
 * The nature of the file and the objects themselves is left up to concrete
 * implementations of this class.
 */

public abstract class FileMasterPassword extends BaseMasterPassword
    {
    /**
     * Resolved against the process working directory unless setFileName replaces it.
     */
    private static final String DEFAULT_MPW_FILE = "config/mpw.dat"; //$NON-NLS-1$

    /**
     * Prefix for the temporary work file written next to the real file.
     */
    private static final String TEMP_FILE_NAME_PREFIX = "WORK-"; //$NON-NLS-1$

    /**
     * loadObjects reads the backup under this suffix when the main file fails, and removeBackup
     * deletes it after a successful save.
     */
    private static final String BACKUP_FILE_SUFFIX = ".bak"; //$NON-NLS-1$

    /**
     * reset adds a millisecond timestamp after this suffix, so successive resets do not collide.
     */
    private static final String BAD_FILE_SUFFIX = ".bad"; //$NON-NLS-1$

    /**
     * What file-based repository are we tied to? The default is here.
     */
    private String _fileName = DEFAULT_MPW_FILE;

    /**
     * Guards reading and writing of the file.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();


    /**
     * Get our file name.
     *
     * @return Our file name.
     */
    public synchronized String getFileName()
        {
        return _fileName;
        }


    /**
     * Set our file name.
     *
     * @param inFileName The file we should be using.
     */
    public synchronized void setFileName( String inFileName )
        {
        _logger.log( Level.FINE,
                "mpw.setFile", //$NON-NLS-1$
                inFileName );

        // Null or empty names are logged and then ignored, leaving the previous file name in use.
        if ( inFileName != null && inFileName.length() > 0 )
            {
            _fileName = FileName.normalize( inFileName );
            }
        }


    /**
     * Initialize ourselves from a file.
     *
     * NOTE: For an explanation of a call to this method see
     * {@link #store(WmSecureString)}.
     *
     * @see com.talrero.sc.security.passman.masterpw.MasterPassword#retrieve(boolean)
     */
    public synchronized WmSecureString retrieve( boolean inForceFlag )
         throws MasterPasswordException
         {
         // By default, if we have already retrieved the master password
         // from the persitence store, then do NOT automatically attempt
         // the persitence store a second time.
         //
         // However, the optional 'inForceFlag' when set to 'true', will
         // force an attempt to refreshthe master password from the persitence store.
         //
         _logger.log( Level.FINE, "mpw.getMaster" ); //$NON-NLS-1$
         // loadFromFile must leave _mpw set. The default retryLoadFromFile just rethrows, so one
         // failed load fails the call.
         if ( _mpw == null || inForceFlag )
            {
            // either we don't have the master password in memory, or
            // do not care what is in memory - therefore go out to
            // the supplied file and load the master password
            try
               {
               // first try
               loadFromFile();
               }
            catch ( MasterPasswordException mpe )
               {
               // second try
               retryLoadFromFile( mpe );
               }
            }

            // Each call hands back a new wrapper rather than the cached field itself.
            return new WmSecureString( _mpw );
         }


    /**
     * Save the given string to our file.
     *
     * NOTE: When storing a new master password while an older master
     * password is currently active, the previous master password is
     * saved off before the new one replaces it.
     */
    public synchronized void store( WmSecureString inPw )
        throws MasterPasswordException
        {
        // Validation runs before anything changes, so a rejected password leaves _mpw and the file
        // untouched.
        _logger.log( Level.FINE,
                "mpw.saveMaster" ); //$NON-NLS-1$

        // make sure the given parameter is all proper and
        // make sure the MasterPassword object is ready to
        // accept a new master password
        validateNewMaster( inPw );

        // save the old one if we have one
        if ( _mpw != null )
            {
            // This must precede the assignment below, or the old value would be lost before it
            // could be saved.
            saveOldMaster( _mpw );
            }

        // sure it could be null to begin with, therefore
        // copy over the new one anyway
        _mpw = new WmSecureString( inPw );

        // make sure the new one is saved
        saveToFile();
        }


    /**
     * Reset ourselves.
     */
    public synchronized void reset()
        throws MasterPasswordException
        {
        // first, let our parent do his thing
        super.reset();

        // next, rename our current file(s) to something that
        // will indicate we have had a reset
        String nowString = String.valueOf( new Date().getTime() );
        // For example config/mpw.dat.bad.<epoch millis>; the old file is moved aside, not deleted.
        String badFileName = _fileName + BAD_FILE_SUFFIX + "." + nowString; //$NON-NLS-1$
        // super.reset() has already run. After this rename no main file exists at _fileName until
        // the next save.
        renameCurrentFile( badFileName );

        // null our local varable
        _mpw = null;

        // because it is now null, retrieve it again
        retrieve();
        }


    /**
     * Read our array.
     *
     * @return The objects we read.
     * @throws MasterPasswordException Thrown if we hit problems.
     */
    protected Object[] loadObjects()
        throws MasterPasswordException
        {
        // The backup is tried only when reading the main file threw. A main-file failure is
        // logged, never thrown.
        Object[] returnArray = null;

        // if the main file cannot be read, fall back
        // on the backup file as well

        String targetName = _fileName;
        try
           {
           returnArray = loadObjects( targetName );
           }
        catch ( MasterPasswordException mpe )
           {
           _logger.log(Level.WARNING,
                    "mpw.except", //$NON-NLS-1$
                    new String[]{
                    "loadObjects(" + targetName + ")", //$NON-NLS-1$ //$NON-NLS-2$
                    mpe.getClass().getName(),
                    mpe.getMessage() });
           returnArray = null;
           }


		// try the backup file
        targetName = _fileName + BACKUP_FILE_SUFFIX;
		// loadObjects(String) never returns null, so returnArray is null here only after an
		// exception.
		if ( returnArray == null )
			{
			try
				{
				returnArray = loadObjects( targetName );
				}
			catch ( MasterPasswordException mpe )
                {
                _logger.log(Level.WARNING,
                    "mpw.except", //$NON-NLS-1$
                    new String[]{
                    "loadObjects(" + targetName + ")", //$NON-NLS-1$ //$NON-NLS-2$
                    mpe.getClass().getName(),
                    mpe.getMessage() });
                // Only the backup's exception reaches the caller; the main-file exception survives
                // only in the log.
                throw mpe;
				}
			}

        // return what has been read
        return returnArray;
        }


    /**
     * Read the given source file and return its internal array of
     * saved objects.
     *
     * @param inFileName The file we should read.
     * @return The objects we read.
     * @exception MasterPasswordException Thrown if we have any problems.
     */
    protected Object[] loadObjects( String inFileName )
        throws MasterPasswordException
        {
        _logger.log( Level.FINE,
                "mpw.loadMaster", //$NON-NLS-1$
                inFileName );

        // validate that the file exists
        final Path mpwPath = FileSystems.getDefault().getPath( inFileName ).normalize();
        final File mpwFile = mpwPath.toFile();
        // A zero-length file counts as unreadable, so a truncated main file sends loadObjects to
        // the backup.
        if ( ! mpwFile.exists() || mpwFile.length() == 0 )
            {
            throw new MasterPasswordException( "mpwe.badFile", //$NON-NLS-1$
                    BUNDLE_NAME,
                    inFileName,
                    LOADER );
            }

        // read the file and build a mutiple-entry array
        ArrayList<Object> returnList = new ArrayList<>();

        // The lock is taken before the try, and finally releases it even when opening the stream
        // or reading the header throws. It only excludes saveObjects on this same instance.
        this.lock.readLock().lock();
        try(final InputStream is = Files.newInputStream( mpwPath, StandardOpenOption.READ ); final ObjectInputStream ois = new ObjectInputStream( is )) {
            // notice the loop has no exit condition; it will
            // simply read and read and read and blow up on
            // EOFException when at the end of the file
            while ( true )
               {
               // Objects come back in the order objects2Bytes wrote them. Reaching end of stream
               // is the only normal way out.
               Object nextObj = ois.readObject();
               returnList.add( nextObj );
               }
        } catch(final EOFException ignore) {
            // This is how the loop ends;
            // ignore and continue
        } catch ( Exception e ) {
            // Corrupt data, unknown classes and I/O errors are all wrapped, and the partial list
            // is discarded.
            throw new MasterPasswordException( "mpwe.wrapped", //$NON-NLS-1$
                    BUNDLE_NAME,
                    e,
                    LOADER );
        } finally {
            this.lock.readLock().unlock();
        }

        return returnList.toArray( new Object[returnList.size()] );
        }


    /**
     * Save the given objects to our file.
     *
     * @param inArray The objects to save.
     * @exception MasterPasswordException Thrown if we hit
     *            any problems during save.
     */
    protected void saveObjects( Object[] inArray )
            throws MasterPasswordException
        {
        final Path mpwPath = FileSystems.getDefault().getPath( this._fileName ).normalize();
        final File mpwFile = mpwPath.toFile();
        // be in 'write' mode w/o timeout
        this.lock.writeLock().lock();
        // This stays false unless some strategy succeeds. The backup is then kept for loadObjects
        // to fall back on.
        boolean rc = false;
        try {
            // if directories not yet in place, create them
            ensureDirectories( mpwFile );

            // backup the current file
            saveBackup( mpwFile );

            // dump objects to "work" file alongside real file
            final Path workPath = saveObjectsToTempFile( inArray, mpwPath );
            // Strategies run from strongest to weakest: atomic move, plain replace, delete then
            // rename, and finally overwrite in place.
            rc = moveTempToReal( workPath, mpwPath );

            // if no luck with the transfer, try a replace
            if ( !rc ) {
                rc = fallBackReplace( workPath, mpwPath );
            }

            // if no luck with the replace, try a rename
            if ( !rc ) {
                rc = fallBackRename( workPath, mpwFile );
            }

            // If no luck with the above three, try an overwrite.
            if ( !rc ) {
                // fallBackWrite either returns true or throws, so the chain never ends with rc
                // false and no exception.
                rc = fallBackWrite( mpwPath, inArray );
            }
        } finally {
            // The nested finally releases the write lock even if removing the backup throws.
            try {
                if ( rc ) {
                    removeBackup( this._fileName );
                }
            } finally {
                this.lock.writeLock().unlock();
            }
        }
        }


    /**
     * Save the given objects to the temp file.
     *
     * @param inArray The objects to save.
     * @exception MasterPasswordException Thrown if we hit
     *            any problems during save.
     */
    protected Path saveObjectsToTempFile( final Object[] inArray, final Path inMpwPath )
            throws MasterPasswordException
        {
        // create the file path based on the given file name
        final Path workPath = createWorkFilePath( this._fileName, inMpwPath );
        // If directories not yet in place, create them - just in case.
        ensureDirectories( workPath.toFile() );

        // create the creation-mode to use here
        final OpenOption[] opts = new OpenOption[] {
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE,
                StandardOpenOption.SYNC,
                StandardOpenOption.TRUNCATE_EXISTING};

        // write the objects to the file
        try( final FileChannel fc = FileChannel.open( workPath, opts )) {
            // An earlier failed save may have left a work file behind; TRUNCATE_EXISTING and the
            // truncate below start it from empty.
            objects2Channel( inArray, fc );
        }
        catch ( Exception e )
            {
            throw new MasterPasswordException( "mpwe.wrapped", //$NON-NLS-1$
                    BUNDLE_NAME,
                    e,
                    LOADER );
            }

        return workPath;
        }


    /**
     * Save the given objects to the given channel.
     *
     * @param inArray The objects to save.
     * @param inChannel The channel to which we save them.
     * @exception IOException Thrown if we hit
     *            any problems during save.
     */
    private void objects2Channel( final Object[] inArray, final FileChannel inChannel )
        throws IOException
        {
        // truncate the target channel
        inChannel.truncate( 0 );

        // serialize the array of objects to a buffer
        final byte[] dataBytes = objects2Bytes( inArray );
        // wrap already gives position 0 and limit length. Setting the position to the end and
        // flipping ends in the same state: the whole array ready to write.
        final ByteBuffer buff = ByteBuffer.wrap( dataBytes );
        buff.position( dataBytes.length );
        buff.flip();

        // write the buffer to the channel
        inChannel.write( buff );
        // Together with SYNC, this puts content and metadata on disk before the file is moved into
        // place.
        inChannel.force( true );
        }


    /**
     * Serialize the given array of objects to an array of bytes.
     *
     * @param inArray The objects to serialize.
     * @return The resulting array of bytes.
     */
    private byte[] objects2Bytes( final Object[] inArray )
        {
        // Stays null if serialization fails. The caller's wrap then throws, and its catch turns
        // that into MasterPasswordException.
        byte[] returnBytes = null;

        try( final ByteArrayOutputStream baos = new ByteArrayOutputStream(); final ObjectOutputStream oos = new ObjectOutputStream( baos ) ) {
            // Each element is written as its own top-level object behind one stream header,
            // matching loadObjects' read-until-EOF loop.
            for ( final Object nextObject : inArray ) {
                oos.writeObject( nextObject );
            }

            // serialize the array of objects
            oos.flush();

            // save serialized list into something returnable
            // by our method
            returnBytes = baos.toByteArray();
        }
        catch ( IOException ioe )
            {
            _logger.log(Level.SEVERE,
                        "Problem serializing objects; caught: " + ioe, ioe); //$NON-NLS-1$
            }

        return returnBytes;
        }


    /**
     * Attempts to move the temporary file to the real file. If moving the temporary file fails
     * the method sleeps for 100mS and then attempts to move the temporary file again
     * before returning the status of the NIO2 call.
     */
    protected boolean moveTempToReal( final Path inFromPath, final Path inTargetPath ) {
        // make a second attempt to transfer the file
        // (after a short 1/10 second sleep).
        boolean rc = transfer( inFromPath, inTargetPath );
        if ( ! rc )
            {
            // Exactly one retry, after a single 100 ms pause.
            final long napMs = 100;

            Object[] params = new Object[] { inFromPath.toString(), inTargetPath.toString(), napMs };
            LocalizedMessage msg = new LocalizedMessage( "mpwe.retryTransfer", //$NON-NLS-1$
                    params, BUNDLE_NAME, LOADER );
            _logger.log( Level.WARNING, msg.getMessage() );

            try
                {
                Thread.sleep( napMs );
                }
            catch ( InterruptedException ie )
                {
                // An interrupt only cuts the pause short; the second transfer still runs.
                params = new Object[] { napMs };
                msg = new LocalizedMessage( "mpwe.napInterrupt", //$NON-NLS-1$
                        params, BUNDLE_NAME, LOADER );
                _logger.log( Level.WARNING, msg.getMessage() );
                Thread.currentThread().interrupt();
                }

            // second try
            rc = transfer( inFromPath, inTargetPath );
            }

        return rc;
    }


    /**
     * Attempts to move the temporary file to the real file.
     */
    protected boolean transfer( final Path inFromPath, final Path inTargetPath ) {
        boolean rc = false;
        try {
            // use NIO2 to move the file
            Files.move( inFromPath, inTargetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
            rc = true;
        }
        catch ( Exception e ) {
            final String[] params = new String[] { inFromPath.toFile().getAbsolutePath(),
                                                    inTargetPath.toFile().getAbsolutePath(),
                                                    e.getClass().getName(),
                                                    e.getLocalizedMessage() };
            this._logger.log( Level.WARNING,
                             "mpw.moveFileExcept", //$NON-NLS-1$
                             params );
            rc = false;
        }
        return rc;
    }


    /**
     * Attempts to move the temporary file to the real file (when an atomic
     * move is not sufficient).
     */
    protected boolean fallBackReplace( final Path inFromPath, final Path inTargetPath ) {
        // use NIO2 to move the file
        boolean rc = false;
        try {
            // Without ATOMIC_MOVE the replace may not be atomic, but it still lands on the real
            // name.
            Files.move( inFromPath, inTargetPath, StandardCopyOption.REPLACE_EXISTING );
            rc = true;
        }
        catch ( Exception e ) {
            final String[] params = new String[] { inFromPath.toFile().getAbsolutePath(),
                                                   inTargetPath.toFile().getAbsolutePath(),
                                                   e.getClass().getName(),
                                                   e.getLocalizedMessage() };
            this._logger.log( Level.WARNING,
                              "mpw.replaceeFileExcept", //$NON-NLS-1$
                              params );
            rc = false;
        }
        return rc;
    }

    /**
     * If problems so far ... resort to doing our best to rename the file.
     */
    protected boolean fallBackRename( final Path inFromPath, final File inToFile ) {
        try {
            // get rid of the destination before trying to move source to it
            inToFile.delete();

            final boolean rc = inFromPath.toFile().renameTo( inToFile );
            if ( !rc ) {
                final String[] params = new String[] { inFromPath.toFile().getAbsolutePath(),
                                                        inToFile.getAbsolutePath() };
                this._logger.log( Level.SEVERE,
                                 "mpw.renameFail", //$NON-NLS-1$
                                 params );

            }
            return rc;
        }
        catch ( Exception e ) {
            final String[] params = new String[] { inFromPath.toFile().getAbsolutePath(),
                                                    inToFile.getAbsolutePath(),
                                                    e.getClass().getName(),
                                                    e.getLocalizedMessage() };
            this._logger.log( Level.WARNING,
                             "mpwe.renameFileExcept", //$NON-NLS-1$
                             params );
            return false;
        }
    }


    /**
     * If problems so far, try to write the given objects into the target file.
     * This is a method of last resort.
     */
    protected boolean fallBackWrite( final Path inToPath, final Object[] inArray ) {
        boolean rc = false;
        // create the creation-mode to use here
        final OpenOption[] opts = new OpenOption[] { StandardOpenOption.WRITE,
                StandardOpenOption.CREATE,
                StandardOpenOption.SYNC,
                StandardOpenOption.TRUNCATE_EXISTING };

        // write the objects to the file
        try ( final FileChannel fc = FileChannel.open( inToPath, opts )) {
            objects2Channel( inArray, fc );
            rc = true;
        } catch ( Exception e ) {
             // Unlike the other fallbacks this throws rather than returning false, because no step
             // remains after it.
             rc = false;
            // This is the last try!
            throw new MasterPasswordException( "mpwe.wrapped", //$NON-NLS-1$,
                       BUNDLE_NAME,
                       e,
                       LOADER );
        }
        return rc;
    }


    /**
     * Create the temporary file path to use.  Make sure it is LOCAL to where the original
     * file is.  Prefix the file name so that its FILE EXTENSION, if applicable,
     * will remain the same.
     */
    private Path createWorkFilePath( final String inFileName, final Path inPath ) {
        // config/mpw.dat gives config/WORK-mpw.dat. The same directory keeps both files on one
        // file system, which an atomic move needs.
        final String shortName = inPath.getFileName().toString();
        final Path parentPath = inPath.getParent();

        final String workFileName = TEMP_FILE_NAME_PREFIX + shortName;

        // A bare file name has no parent, so the work file goes in the working directory too.
        return parentPath == null ? FileSystems.getDefault().getPath( workFileName ) : parentPath.resolve( workFileName );
    }


    /**
     * If the given file doesn't yet exist (in terms of the file system),
     * actively create whatever directories are required in order for
     * the given File to exist.
     *
     * @param inFile The File we should ensure is backed up
     *               by an actual file.
     */
    private void ensureDirectories( final File inFile ) {
        if ( inFile != null && ! inFile.exists() ) {
            // A file that does not exist is never a directory, so in practice the parent directory
            // is created. mkdirs' result is ignored, and a missing directory surfaces at the later
            // open.
            final File targetDir = inFile.isDirectory() ? inFile : inFile.getParentFile();
            if ( targetDir != null ) {
                try {
                    targetDir.mkdirs();
                }
                catch ( SecurityException se ) {
                    // This method declares no throws clause, so MasterPasswordException must be
                    // unchecked.
                    throw new MasterPasswordException( "mpwe.wrapped", //$NON-NLS-1$,
                               BUNDLE_NAME,
                               se,
                               LOADER );
                }
            }
        }
    }


    /**
     * What to do if we hit the first exception.  By default,
     * just throw the exception.  Subclasses might do
     * something smarter such as second attempts after
     * allowing the system to breath.
     *
     * @param inExcept The exception thrown on our first try.
     * @throws MasterPasswordException The exception to throw.
     */
    protected void retryLoadFromFile( final MasterPasswordException inExcept )
        throws MasterPasswordException
        {
        // Subclasses override this to add a second attempt; by default the first failure is final.
        throw inExcept;
        }


    /**
     * Subclasses must provide something specific to
     * do to read the file.
     *
     * @throws MasterPasswordException Thrown if any
     *         problem occur reading the file.
     */
    protected abstract void loadFromFile()
        throws MasterPasswordException;


    /**
     * Subclasses must provide something specific to
     * do to write the file.
     *
     * @throws MasterPasswordException Thrown if any
     *         problem occur writing the file.
     */
    protected abstract void saveToFile()
        throws MasterPasswordException;


    /**
     * Saves the given file (with an added backup extension)
     * for the purpose of saving the active file from being
     * damaged.
     */
    private void saveBackup( final File inFile )
            throws MasterPasswordException
        {
        try {
            FileUtil.backup( inFile );
        }
        catch ( IOException ioe ) {
            // Only the text of the IOException is carried on, not the exception as a cause.
            throw new MasterPasswordException( "mpwe.wrapped", //$NON-NLS-1$,
                                               BUNDLE_NAME,
                                               ioe.toString(),
                                               LOADER );
        }

        return;
        }


    /**
     * Rename the current file.
     *
     * @param inFileName The name to which we should
     *                   rename the current file.
     */
    private void renameCurrentFile( final String inFileName )
        {
        if ( inFileName != null )
            {
            final File srcFile = new File( this._fileName );
            final File destFile = new File( inFileName );
            // Skipped when there is no current file or the target is the same file. renameTo's
            // result is ignored, so reset continues even if the file stays in place.
            if ( srcFile.exists() && !srcFile.equals( destFile ) )
                {
                srcFile.renameTo( destFile );
                }
            }
        }


    /**
     * Remove the backup of the given file.
     *
     * @param inFileName The file whose backup
     *                   should be removed.
     */
    private void removeBackup( final String inFileName )
            throws MasterPasswordException
        {
        final String bakFileName = inFileName + BACKUP_FILE_SUFFIX;
        final File bakFile = new File( bakFileName );
        // The delete's result is ignored; a missing backup is not an error.
        bakFile.delete();

        return;
        }

    }
