package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.BaseEncryptor;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

/**
 * A {@link FileMasterPassword} class that encrypts the master passwords
 * with a randomly generated internal password, which is stored obfuscated
 * in the same file.
 * <br/>
 * Serves as the superclass for all crypt-based subclasses.
 */

public abstract class CryptBaseMasterPassword extends FileMasterPassword {

    /** The internal encoding to use */
    protected static final String INTERNAL_ENCODING = "UTF-8";
    /**
     * The total includes the current master, so 4 keeps 3 previous masters.
     */
    protected static final int DEFAULT_REPETITION_COUNT = 4; // Recall that this is _oldPwCount+1

    /**
     * The internal password that encrypts our cached master passwords.
     */
    private WmSecureString _password = null;


    /**
     * Creates an instance that uses the given file.
     * @param inFileName the name of the file to use, can be <code>null</code>
     */
    protected CryptBaseMasterPassword(String inFileName) {
        // The file name is set before any load or save can run.
        setFileName(inFileName);
    }


    synchronized public void setRepeatLimit(String count) {
        // Unparseable text gives 4, which setRepetitionCount turns into 3 kept previous masters.
        int ct = parseRepetitionCount(count, DEFAULT_REPETITION_COUNT);
        super.setRepetitionCount(ct);
    }
    /*=========================================================================
		Start of overridden public methods
	  =========================================================================*/
    /**
     * Store a new master password.  A fresh internal password is generated;
     * if storing fails, we revert back to the old one.
     *
     * @param inPw the password to save
     * @throws com.talrero.sc.security.passman.masterpw.MasterPasswordException if an error occurs which prevents
     * compliance
     * @see com.talrero.sc.security.passman.masterpw.MasterPassword#store(WmSecureString)
     */
    synchronized public void store(WmSecureString inPw)
            throws MasterPasswordException {
        // The old key is kept so that it can be restored if the store fails.
        WmSecureString savedKey = _password;        // As is
        // Clearing the key makes getPassword generate a new random one during this store's save.
        _password = null;                // Nullify to make it a fresh start
        try {
            super.store(inPw);
        } catch (Throwable t) {        // Catching all because we'll wrap and rethrow anyway
            _password = savedKey;
            _logger.severe("mpw.store");
            throw new MasterPasswordException("mpwe.wrapped", BUNDLE_NAME, t, LOADER);
        }
    }

    /*=========================================================================
        Start of overridden protected methods
      =========================================================================*/
    /**
     * Invoked if we throw an exception out of {@link #loadFromFile()}.
     * Treat it just like first-time working with the file -- attempt to
     * populate it with defaults.  If that doesn't work, then the exception
     * should be trapped upstream.
     *
     * @param inExcept the exception that we received.
     * @throws com.talrero.sc.security.passman.masterpw.MasterPasswordException as appropriate
     */
    protected void retryLoadFromFile(MasterPasswordException inExcept)
            throws MasterPasswordException {
        _logger.log(Level.FINE, "mpw.loadFailRetry");
        // Seeds a default master and writes a fresh file. The reload then proves the file can be
        // read back.
        _mpw = new WmSecureString("manage");
        saveToFile();
        loadFromFile();        // Will throw an exception if it doesn't work
    }

    /**
     * Method that populates our master password data with data from a file.
     *
     * @throws com.talrero.sc.security.passman.masterpw.MasterPasswordException on errors
     */
    protected void loadFromFile() throws MasterPasswordException {
        _logger.log(Level.FINE, "mpw.loadFile");
        Object[] contents = null;
        try {
            contents = loadObjects();
        } catch (Exception e) {
            throw new MasterPasswordException("mpwe.wrapped", BUNDLE_NAME, e, LOADER);
        }
        // Deobfuscate
        Obfuscator.Triad< PasswordWrapper[], byte[], byte[] > result = Obfuscator.unDoIt( contents );
        // The internal key is held as the third element of the triad.
        Encryptor localEncryptor = getEncryptor();
        try {
            // UTF-8 is a charset every Java platform supports. If this did fail, _password would
            // keep its previous value.
            _password = new WmSecureString( result.getThird(),INTERNAL_ENCODING);
        } catch ( UnsupportedEncodingException uee ) {
            _logger.log( Level.FINE, "mpw.noEncoder", INTERNAL_ENCODING );
        }

        // The masters are decrypted with the key just read from the same file.
        decryptPasswords(result.getFirst(),localEncryptor,_password);
    }

    /**
     * Method that saves our master password data to a file.
     *
     * @throws MasterPasswordException on errors
     */
    protected void saveToFile() throws MasterPasswordException {
        // This cast requires the encryptor to be a BaseEncryptor, because randomBytes is needed
        // below.
        BaseEncryptor localEncryptor = (BaseEncryptor) getEncryptor();
        // Obtain the securely-encrypted data
        PasswordWrapper[] encPw = encryptPasswords(localEncryptor, getPassword());
        // Some Encryptors use a random salt
        byte[] saltBytes = localEncryptor.randomBytes( 16 );

        byte[] pwd = null;
        try {
            // This is the same key that encrypted encPw, so a later load can decrypt with what it
            // reads.
            pwd = getPassword().toByteArray( INTERNAL_ENCODING );
        } catch ( UnsupportedEncodingException uee ) {
            _logger.log( Level.WARNING, "mpw.noEncoder", INTERNAL_ENCODING );
        }

        // Now need to perform the legacy obfuscation
        Object[] objectsToSave = Obfuscator.doIt( encPw, saltBytes,pwd );
        try {
            saveObjects( objectsToSave );
        } catch ( Exception e ) {
            throw new MasterPasswordException( "mpwe.wrapped", BUNDLE_NAME, e, LOADER );
        }
    }

    /**
     * Accesses the internal password that we obfuscate to encrypt the
     * real master passwords.  It is generated randomly when none is set.
     *
     * @return the current value
     */
    public WmSecureString getPassword() {
        // The key is created lazily from 32 random bytes, giving 44 Base64 characters, and kept
        // until store clears it.
        if ( _password == null ) {
            char[] b64Chars = randomChars();
            _password = new WmSecureString( b64Chars );
        }
        return _password;
    }
}
