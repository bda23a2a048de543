package com.talrero.sc.security.passman.impl.masterpw.entrust;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.BaseEncryptor;
import com.talrero.sc.security.passman.impl.encryption.entrust.Ent2JceEncryptor;
import com.talrero.sc.security.passman.impl.masterpw.FileMasterPassword;
import com.talrero.sc.security.passman.impl.masterpw.Obfuscator;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

/**
 * Ent2JceMasterPassword - persists and retrieves the master password to a file.
 * This class uses a randomly generated key to obfuscate the encrypted master
 * password. The obfuscation provides no real security -- serves only to hide
 * the cleartext of the password.
 */
public class Ent2JceMasterPassword extends FileMasterPassword {
    /** Name of the default file; can be overridden by setFileName */
    private static final String DEFAULT_MPW_FILE = "config/empwd.dat";
    /** Encoding used to convert the password to and from bytes */
    private static final String INTERNAL_ENCODING = "UTF8";
    /** Number of times to try before giving up on loading/saving */
    private static final int DEFAULT_REPETITION_COUNT = 4;

    /** The password used to obfuscate */
    protected WmSecureString _password = null;

    /**
     * Default constructor, sets the file name used to save/load the master
     * password
     */
    public Ent2JceMasterPassword() {
        super();
        // This default file name is the same one used by EntrustMasterPassword.
        setFileName(DEFAULT_MPW_FILE);
    }

    /**
     * Set limit for the number of times save/load is retried. If parsing fails,
     * uses a built-in default value.
     *
     * @param count The repeat limit
     */
    public void setRepeatLimit(String count) {
        // DEFAULT_REPETITION_COUNT (4) is used when count cannot be parsed.
        int ct = parseRepetitionCount(count, DEFAULT_REPETITION_COUNT);
        super.setRepetitionCount(ct);
    }

    /**
     * Stores the new pw (in memory) and obscures it to disk.
     *
     * @param inPw New password going in
     * @throws MasterPasswordException If the save-to-file fails
     */
    public void store(WmSecureString inPw) throws MasterPasswordException {
        // Drop the key so a new one is created; keep the old one for a failed save
        WmSecureString savedKey = _password;
        // With the key cleared, getPassword() creates a fresh random key on the next save.
        _password = null;

        try {
            super.store(inPw);
        } catch (Throwable t) {
            // Restore the key used to encrypt the master pw, throw exception
            _password = savedKey;

            _logger.severe("mpw.store");

            // Every Throwable, including Errors, is rethrown as a MasterPasswordException after
            // the previous key is restored.
            throw new MasterPasswordException("mpwe.wrapped", BUNDLE_NAME, t, LOADER);
        }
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
        // and failures from the save or the load propagate.
        _mpw = new WmSecureString("manage");
        saveToFile();
        loadFromFile();
    }

    /**
     * Loads the encrypted master password contained in the file, decrypts the
     * password, and saves it into a local member variable.
     */
    protected void loadFromFile() throws MasterPasswordException {
        _logger.log(Level.FINE, "mpw.loadFile");
        Object[] contents = null;

        try {
            contents = loadObjects();
        } catch (Exception e) {
            throw new MasterPasswordException("mpwe.wrapped", BUNDLE_NAME, e, LOADER);
        }

        // The third element holds the key bytes that saveToFile stored alongside the encrypted
        // wrappers.
        Obfuscator.Triad<PasswordWrapper[], byte[], byte[]> result = Obfuscator.unDoIt(contents);
        Encryptor localEncryptor = getEncryptor();

        try {
            // Every Java platform must support UTF-8. If the conversion ever failed, _password
            // would keep its previous value and the failure would only be logged.
            _password = new WmSecureString(result.getThird(), INTERNAL_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            _logger.log(Level.FINE, "mpw.noEncoder", INTERNAL_ENCODING);
        }

        // decrypt the password using the encryptor with the stored password
        decryptPasswords(result.getFirst(), localEncryptor, _password);
    }


    /**
     * Creates a random key (to encrypt the pw), encrypts the pw, the key,
     * and some random array, then stores the result in a file.
     */
    protected void saveToFile() throws MasterPasswordException {
        // Any override of getEncryptor must return a BaseEncryptor, or this cast fails.
        BaseEncryptor localEncryptor = (BaseEncryptor)getEncryptor();

        // Encrypt password using encryptor + the (possibly new) password
        PasswordWrapper[] encPw = encryptPasswords(localEncryptor, getPassword());

        // Create 16 random salt bytes
        byte[] saltBytes = localEncryptor.randomBytes(16);

        // Get (or create) a password key; type is string compatible with encoder
        byte[] pwd = null;
        try {
            pwd = getPassword().toByteArray(INTERNAL_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            _logger.log(Level.WARNING, "mpw.noEncoder", INTERNAL_ENCODING);
        }

        // Setup the objects to save
        Object[] objectsToSave = Obfuscator.doIt(encPw, saltBytes, pwd);

        // Save the encrypted password to disk. If can't save throw exception
        try {
            saveObjects(objectsToSave);
        } catch (Exception e) {
            throw new MasterPasswordException("mpwe.wrapped", BUNDLE_NAME, e, LOADER);
        }
    }

    /**
     * Gets the password used to encrypt the master password, creating a random
     * one if none is set.
     *
     * @return The most recent password.
     */
    protected WmSecureString getPassword() {
        // The key is created lazily and kept until store clears it or loadFromFile replaces it.
        if (_password == null) {
            char[] b64Chars = randomChars();
            _password = new WmSecureString(b64Chars);
        }

        return _password;
    }

    protected Encryptor getEncryptor() {
        // A new encryptor instance is returned on each call.
        return new Ent2JceEncryptor();
    }
}
