package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.EncryptorImpl;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;

import java.util.logging.Level;

/**
 * MasterPasswordImpl - persists and retrieves the master password to a file.
 * This class uses the implementation independent (I) Encryptor to encrypt [at
 * save] and decrypt [at load] the master password. No password is used to
 * encrypt the file containing the encrypted master password.
 */
public class MasterPasswordImpl extends FileMasterPassword {
    /** Name of the default file; can be overridden by setFileName */
    private static final String DEFAULT_MPW_FILE = "config/mpwdI.dat";
    /**
     * By default, save and load are attempted once, with no repetition.
     */
    private static final int DEFAULT_REPETITION_COUNT = 1;

    /** Instance of object used for encrypting/decrypting */
    private Encryptor _encryptor;

    /**
     * Default constructor, sets the file name used to save/load the master
     * password, uses implementation independent algorithms for
     * encrypting/decrypting
     */
    public MasterPasswordImpl() {
        super();
        super.setFileName(DEFAULT_MPW_FILE);
        // A single EncryptorImpl instance is created here and reused for every save and load of
        // this object.
        _encryptor = new EncryptorImpl();
    }

    /**
     * Returns encryptor used to encrypt passwords in this class.
     *
     * @return The one encryptor instance used by this class
     */
    protected Encryptor getEncryptor() {
        return _encryptor;
    }

    /**
     * Set limit for the number of times save/load is retried. If parsing fails,
     * uses a built-in default value.
     *
     * @param inCountStr The repeat limit
     */
    public void setRepeatLimit(String inCountStr) {
        int count = super.parseRepetitionCount(inCountStr, DEFAULT_REPETITION_COUNT);
        super.setRepetitionCount(count);
    }

    /**
     * Resets the master password to the default, saves it and loads the file
     * again.
     *
     * @param inExcept Exception of the failed load
     */
    protected void retryLoadFromFile(MasterPasswordException inExcept) throws MasterPasswordException {
        _logger.log(Level.FINE, "mpw.loadFailRetry");

        // The in-memory password is replaced by the fixed built-in default. inExcept is not used,
        // and any failure from the save or the load propagates.
        _mpw = new WmSecureString("manage");
        // The save must come before the load so that the load reads the file that was just
        // written.
        saveToFile();
        loadFromFile();
    }

    /**
     * Loads the (encrypted) master password contained in the file, then
     * decrypt, put into local member variable
     */
    protected void loadFromFile() throws MasterPasswordException {
        _logger.log(Level.FINE, "mpw.loadFile");
        Object[] fileContents = null;

        try {
            fileContents = loadObjects();
        } catch (Exception e) {
            // Any load failure, including a missing or unreadable file, is wrapped in a
            // MasterPasswordException.
            throw new MasterPasswordException("mpwe.wrapped", BUNDLE_NAME, e, LOADER);
        }

        // decrypt the password using the encryptor with null master password
        decryptPasswords((PasswordWrapper[]) fileContents[0], _encryptor, null);
    }

    /**
     * Encrypt the internally-held password, then store in a file
     */
    protected void saveToFile() throws MasterPasswordException {
        // Encrypt password using encryptor + null password
        PasswordWrapper[] encPw = encryptPasswords(_encryptor, null);

        // Save the encrypted password to disk. If can't save throw exception
        try {
            // The file holds exactly one element, which loadFromFile reads back as
            // fileContents[0].
            saveObjects(new Object[] { encPw });
        } catch (Exception e) {
            throw new MasterPasswordException("mpwe.wrapped", BUNDLE_NAME, e, LOADER);
        }
    }
}
