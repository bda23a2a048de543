package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.codec.encode.BASE64Encoder;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.masterpw.MasterPassword;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;
import com.talrero.sc.security.passman.masterpw.PasswordValidationException;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The most basic implementation of the {@link MasterPassword} interface.
 * Does not store passwords anywhere.  More or less serves as the superclass
 * for all other master password implementations.
 * 
 */
public abstract class BaseMasterPassword implements MasterPassword {

    /**
     * Since we need to make this class generic, it is possible for users
     * to create new MasterPassword implementation derived from it.  For that
     * reason we save off the resource bundle name and class loader,
     * to be reloaded and used in derived classes. Besides, they save overhead
     * when used in an {@link Exception} constructor.
     */
    protected static final String BUNDLE_NAME = ResourceHelper.getBundleName(BaseMasterPassword.class);
    /**
     * These are static and shared by every subclass, so exceptions built in subclasses resolve
     * against this class's bundle.
     */
    protected static final ClassLoader LOADER = ResourceHelper.getClassLoader(BaseMasterPassword.class);

    /**
     * Default value for <code>_oldPwCount</code>, the number of previous
     * master passwords to maintain for comparison.
     */
    private static final int DEFAULT_NO_REPEAT_COUNT = 1;
    /**
     * Default value for <code>_maxAttempts</code>, the max number of times
     * for the login module to attempt a sign-on.
     */
    private static final int DEFAULT_ATTEMPTS_LIMIT = 1;
    /**
     * The number of previous master passwords to maintain for comparison.
     */
    private int _oldPwCount = 2;
    /**
     * The max number of times for the login module to attempt a sign-on.
     */
    private int _maxAttempts = DEFAULT_ATTEMPTS_LIMIT;
    /**
     * The current master password.
     */
    protected WmSecureString _mpw;
    /**
     * The previous master passwords that we save off for comparison,
     * most recent first.
     * <br/>
     * Note that this has a length of at most <code>_oldPwCount</code>.
     *
     * @see #validateNewMaster
     */
    protected WmSecureString[] _prevMpws;
    /**
     * Access to log work (done with basename {@link #BUNDLE_NAME}).
     */
    protected Logger _logger;
    /**
     * ThreadLocal Random Object for superclass.
     */
    private static ThreadLocal<SecureRandom> tLocalRand = new ThreadLocal<SecureRandom>() {

        // Each thread gets its own generator, so no SecureRandom instance is shared between
        // threads.
        protected SecureRandom initialValue() {
            return new SecureRandom();
        }
    };

    private static SecureRandom getRandom() {
        return tLocalRand.get();
    }


    /***
     * @see #BaseMasterPassword(int, int)
     */
    protected BaseMasterPassword() {
        // With the defaults of 1 and 1, one previous master is kept and one login attempt is
        // allowed.
        this(DEFAULT_NO_REPEAT_COUNT, DEFAULT_ATTEMPTS_LIMIT);
    }

    /**
     * Initializes all the instance variables.
     *
     * @param inRepeatLimit  the number of times the password can be
     *                       repeated
     * @param inAttemptsLimit the number of times to attempt a sign-on
     */
    protected BaseMasterPassword(int inRepeatLimit, int inAttemptsLimit) {
        // The constructor stores the repeat limit as-is, with anything at or below 0 becoming 0. A
        // negative attempts limit becomes 1, but 0 is kept.
        _oldPwCount = (inRepeatLimit <= 0) ? 0 : inRepeatLimit;
        _maxAttempts = (inAttemptsLimit < 0) ? DEFAULT_ATTEMPTS_LIMIT : inAttemptsLimit;
        _mpw = null;
        // Start with an empty history, not null, so that the loops over _prevMpws need no null
        // guard.
        _prevMpws = new WmSecureString[0];
        _logger = Logger.getLogger("OPM.Master Password", BUNDLE_NAME);
    }

    /*=========================================================================
        Start of public methods
      =========================================================================*/

    /**
     * Get the current master password.
     *
     * @return the password.
     * @throws MasterPasswordException if an error occurs on retrieving
     * the password.
     * @see com.talrero.sc.security.passman.masterpw.MasterPassword#retrieve()
     */
    public WmSecureString retrieve()
            throws MasterPasswordException {
        // In this implementation, the simple return is the same as a re-load
        return retrieve(false);
    }

    /**
     * Get the current master password.  Called with a 'reload = true' if
     * there is a client-side cache that keeps the passwords around, we
     * want to maintain on-the-fly updates made to the password.<br/>
     * This may be overridden by subclasses.
     *
     * @param inReload <code>true</code> if we want to re-access the
     *                 password rather than returning a cached value.
     * @return The current password
     * @throws MasterPasswordException if an error occurs which prevents
     * us from returning a good password.
     * @see com.talrero.sc.security.passman.masterpw.MasterPassword#retrieve(boolean)
     */
    public abstract WmSecureString retrieve(boolean inReload)
            throws MasterPasswordException;

    /**
     * Sets a new master password. Subclasses have ways to save the updated
     * value persistently.
     *
     * @param inPw the password to save
     * @throws MasterPasswordException if an error occurs which prevents
     * compliance
     * @see com.talrero.sc.security.passman.masterpw.MasterPassword#store(WmSecureString)
     */
    public abstract void store(WmSecureString inPw) throws MasterPasswordException;


    /**
     * Clears only the history. The current master in _mpw is untouched.
     */
    public synchronized void reset() throws MasterPasswordException {
        _prevMpws = new WmSecureString[0];
    }

    /**
     * If we're going to maintain in-memory caches of master passwords,
     * we need a way to determine how many of them there are.
     * Because the current master password is always there by default, this
     * actually returns <code>getMaxPreviousMasters() + 1</code>
     *
     * @return the number of master passwords there are
     */
    public synchronized int getRepetitionCount() {
        // For example, with 3 previous masters kept this returns 4.
        return _oldPwCount + 1;
    }

    protected abstract Encryptor getEncryptor();

    /**
     * Sets the number of master passwords to use for validation purposes.
     * We only save off {@link #getMaxPreviousMasters()} previous master
     * passwords.
     *
     * @param inCount the number of passwords to save off. This number should
     * be equal to or greater than 1
     */
    protected synchronized void setRepetitionCount(int inCount) {
        _logger.log(Level.FINE, "mpw.setRepeat", String.valueOf(inCount));
        // Unlike the constructor, this takes the total including the current master. For example,
        // 4 keeps 3 previous, and 1, 0 or a negative value keeps none.
        _oldPwCount = Math.max(inCount - 1, 0);
    }

    public synchronized void setRepetitionCount(String inCountStr) {
        _logger.log(Level.FINE, "mpw.setRepeat", String.valueOf(inCountStr));
        // Unparseable text yields 1, which keeps no previous masters.
        setRepetitionCount(this.parseRepetitionCount(inCountStr));
    }

    /**
     * Tells the client how many login attempts are allowed before the
     * login fails.
     *
     * @return the login attempts limit
     */
    public synchronized int getLoginAttemptsLimit() {
        return _maxAttempts;
    }

    /**
     * Returns false when there is no encryptor. An encryptor failure is rethrown with the
     * encryptor's code attached.
     */
    public boolean isUseAllowed() throws MasterPasswordException {
        boolean rc = false;
        Encryptor enc = getEncryptor();
        if (enc != null) {
            try {
                rc = enc.isUseAllowed();
            } catch (EncryptionException ee) {
                Object[] parms = {enc.getCode()};
                throw new MasterPasswordException("mpw.noCipher", BUNDLE_NAME, parms, ee, LOADER);
            }
        }
        return rc;
    }

    /**
     * Sets the number of login attempts a user is allowed before the
     * login module automatically fails on the password attempt.
     *
     * @param inCount the number of attempts to allow. This number will be
     * bound to the range 0 .. Integer.MAX_VALUE
     */
    protected synchronized void setLoginAttemptsLimit(int inCount) {
        _logger.log(Level.FINE, "mpw.setAttempts", String.valueOf(inCount));
        // Negative values become 0. There is no upper bound beyond int.
        _maxAttempts = Math.max(inCount, 0);
    }

    /**
     * Tells the class how many copies of a master password to store for
     * comparison.
     *
     * @return the maximum value {@link #_oldPwCount}
     */
    protected int getMaxPreviousMasters() {
        return _oldPwCount;
    }

    /**
     * A convenience method that parses a <code>String</code> for a
     * repetition count value -- how many master passwords to save around.
     *
     * @param inCountStr the string to parse
     * @return the repetition count value represented by that string,
     * or 1 if the parsing fails.
     */
    protected int parseRepetitionCount(String inCountStr) {
        return parseRepetitionCount(inCountStr, DEFAULT_NO_REPEAT_COUNT);
    }

    /**
     * A null or unparseable string returns inDefault. Negative numbers pass through unchanged, and
     * the setters do the bounding.
     */
    protected int parseRepetitionCount(String inCountStr, int inDefault) {
        _logger.log(Level.FINE, "mpw.parseRepeat", inCountStr);
        int parsedCount = inDefault;
        try {
            parsedCount = Integer.parseInt(inCountStr);
        } catch (NumberFormatException nfe) {
            _logger.log(Level.WARNING, "mpw.badRepeat", inCountStr);
            parsedCount = inDefault;
        }
        return parsedCount;
    }

    /**
     * A convenience method that parses a <code>String</code> for a
     * login attempts limit value -- how many times the login will be
     * attempted before it is failed on.
     *
     * @param inCountStr the string to parse
     * @return the limit value represented by that string
     * or 1 if the parsing fails.
     */
    protected int parseLoginAttemptsLimit(String inCountStr) {
        return parseLoginAttemptsLimit(inCountStr, DEFAULT_ATTEMPTS_LIMIT);
    }

    /**
     * A null or unparseable string returns inDefault. Negative numbers pass through unchanged, and
     * setLoginAttemptsLimit bounds them.
     */
    protected int parseLoginAttemptsLimit(String inCountStr, int inDefault) {
        _logger.log(Level.FINE, "mpw.parseAttempts", inCountStr);
        int parsedCount = inDefault;
        try {
            parsedCount = Integer.parseInt(inCountStr);
        } catch (NumberFormatException nfe) {
            _logger.log(Level.WARNING, "mpw.badAttempts", inCountStr);
            parsedCount = inDefault;
        }
        return parsedCount;
    }

    /**
     * Validates that a password is ok according to the rules that we may be
     * enforcing -- not blank, not the same as the current or previous
     * {@link #getMaxPreviousMasters()} passwords.
     *
     * @param inPw the candidate password
     * @return <code>true</code> if the password is valid, <code>false</code>
     * if we couldn't perform the validation.
     * @throws PasswordValidationException if an error occurs which counts as
     * not finding a good password
     * @throws MasterPasswordException on other errors
     * @see com.talrero.sc.security.passman.masterpw.MasterPassword#validateNewMaster(WmSecureString)
     */
    public synchronized boolean validateNewMaster(WmSecureString inPw)
            throws PasswordValidationException, MasterPasswordException {
        _logger.log(Level.FINE, "mpw.validate");
        boolean rc = true;
        // See if the password is blank -- pretty universal test
        if (inPw == null || inPw.length() == 0) {
            // A blank candidate is always rejected, before any load or comparison.
            throw new PasswordValidationException("mpwe.badNewMaster",
                    BUNDLE_NAME, LOADER);
        }
        // Need the saved master password for instance comparison
        if (_mpw == null) {
            // The current master is loaded lazily on first validation, because a comparison is
            // impossible without it.
            _mpw = retrieve();
        }
        if (_mpw == null || _mpw.length() == 0) {
            // With no current master the result is false, meaning the check could not be done, and
            // the history check is skipped.
            _logger.log(Level.WARNING, "mpw.noPrev");
            rc = false;
        } else if (inPw.equals(_mpw)) {
            // Reusing the current master is an outright rejection, not a false result.
            throw new PasswordValidationException("mpwe.masterNotCurrent",
                    BUNDLE_NAME, LOADER);
        }
        // Compare to n entered previous passwords
        if (rc && getMaxPreviousMasters() > 0) {
            // History is consulted only when at least one previous master is kept.
            rc = validateAgainstPreviousMasters(inPw);
        }
        _logger.log(Level.FINE, "mpw.goodValidate");
        return rc;
    }

    /**
     * Compares the candidate password to the set of saved-off passwords
     * we are saving for validation.
     *
     * @param inPw the password to validate
     * @return <code>true</code> if it's okay, <code>false</code> if we can't
     * do it
     * @throws PasswordValidationException if the validation shows it can't be
     * used
     * @throws MasterPasswordException on other faults
     */
    private boolean validateAgainstPreviousMasters(WmSecureString inPw)
            throws PasswordValidationException, MasterPasswordException {
        boolean rc = true;
        // Compare the candidate password with the old ones
        if (_prevMpws != null && inPw.length() > 0) {
            for (int ndx = 0; ndx < _prevMpws.length; ndx++) {
                // Any match with a stored previous master rejects the candidate by throwing; there
                // is no false return for this case.
                if (_prevMpws[ndx] != null && _prevMpws[ndx].equals(inPw)) {
                    throw new PasswordValidationException("mpwe.masterNotPrev",
                            BUNDLE_NAME, LOADER);
                }
            }
        }
        return rc;
    }

    /**
     * Performs the logic that saves off password for comparisons for
     * later {@link #validateNewMaster} operations. This is meant to be
     * called from the {@link #store} implementation.
     *
     * @param inPw the password to save off
     */
    protected void saveOldMaster(WmSecureString inPw) {
        _logger.log(Level.FINE, "mpw.saveOld");
        // The newest entry always goes to slot 0. The array grows by one until it reaches
        // getMaxPreviousMasters(), then shifts and drops the oldest. For example, with a limit of
        // 3, [B,A] plus C gives [C,B,A], and then adding D gives [D,C,B].
        if (getMaxPreviousMasters() <= 0) {
            _prevMpws = new WmSecureString[0];
            return;
        } else if (_prevMpws == null || _prevMpws.length == 0) {
            _prevMpws = new WmSecureString[1];
        } else if (_prevMpws.length >= getMaxPreviousMasters()) {
            // Shift the array and push the oldest entries off the bottom
            if (_prevMpws.length > getMaxPreviousMasters()) {
                WmSecureString temp[] = new WmSecureString[getMaxPreviousMasters()];
                System.arraycopy(_prevMpws, 0, temp, 0, temp.length);
                _prevMpws = temp;
            }
            System.arraycopy(_prevMpws, 0, _prevMpws, 1, _prevMpws.length - 1);
        } else {
            // Allocate a new array, shift the old stuff up.
            WmSecureString temp[] = new WmSecureString[_prevMpws.length + 1];
            System.arraycopy(_prevMpws, 0, temp, 1, _prevMpws.length);
            _prevMpws = temp;
        }
        // Either way, put the given password in the first slot
        _prevMpws[0] = inPw;
    }

    /**
     * Converts the current master, plus the previous ones maintained in
     * {@link #_prevMpws} to an encrypted format and returns them. Note that
     * we store the current master in the first elt, so the array we return
     * is actually <code>_prevMpws.length + 1</code> in size.
     *
     * @param inEncryptor the Encryptor to use
     * @param inKey a value to be incorporated into the encryption of
     * each password
     * @return an array of {@link PasswordWrapper} elements, with the current
     * master at element 0, and then going backwards in time.
     * @see #decryptPasswords
     */
    protected PasswordWrapper[] encryptPasswords(Encryptor inEncryptor, WmSecureString inKey) {
        _logger.log(Level.FINE, "mpw.encryptOld");
        // A null history yields just the current master.
        int pwCount = (_prevMpws == null) ? 1 : (_prevMpws.length + 1);
        PasswordWrapper[] returnArray = new PasswordWrapper[pwCount];
        // Slot 0 is always the current master, followed by the previous ones from newest to
        // oldest. decryptPasswords relies on this order. A failed encryption leaves a null
        // element.
        returnArray[0] = encryptMaster(_mpw, inEncryptor, inKey);
        for (int ndx = 1; ndx < returnArray.length; ndx++) {
            returnArray[ndx] = encryptMaster(_prevMpws[ndx - 1], inEncryptor, inKey);
        }
        return returnArray;
    }


    /**
     * The inverse of {@link #encryptPasswords(Encryptor,WmSecureString)}, takes the array of
     * {@link PasswordWrapper} objects we maintain and sets up
     * {@link #_mpw} and {@link #_prevMpws}.
     *
     * @param inArray an array of {@link PasswordWrapper} elements, with the current
     * master at element 0, and then going backwards in time. There must be
     * at least 1 elt.
     * @param inEncryptor the Encryptor to use
     * @param inKey a value to be incorporated into the encryption of
     * each password
     * @throws MasterPasswordException if there is an error that prevents proper
     * completion of the operation.
     */
    protected void decryptPasswords(PasswordWrapper[] inArray,
                                    Encryptor inEncryptor, WmSecureString inKey)
            throws MasterPasswordException {
        _logger.log(Level.FINE, "mpw.decryptOld");
        // Make sure we have one element at least.
        if (inArray == null || inArray.length < 1) {
            // At least the current master must be present. An empty array is rejected before _mpw
            // is touched.
            throw new PasswordValidationException("mpwe.nullArray",
                    BUNDLE_NAME, LOADER);
        }
        // Pop the current master for our password
        _mpw = decryptMaster(inArray[0], inEncryptor, inKey);
        // Process n previous -- bound to _oldPwCount
        int prevMpwCount = Math.min(inArray.length - 1, getMaxPreviousMasters());
        // Stored entries beyond the current limit are dropped. For example, 5 stored previous
        // masters with a limit of 3 keep the newest 3. Failed decrypts leave null entries.
        _prevMpws = new WmSecureString[prevMpwCount];
        for (int ndx = 0; ndx < _prevMpws.length; ndx++) {
            _prevMpws[ndx] = decryptMaster(inArray[ndx + 1], inEncryptor, inKey);
        }
    }

    /*=========================================================================
        Start of protected and private helper methods
      =========================================================================*/

    /**
     * Generates 32 random bytes, Base64-encoded, for encrypting
     * a password.
     *
     * @return the new value
     */
    protected char[] randomChars() {
        SecureRandom random = getRandom();
        // 32 random bytes encode to 44 Base64 characters.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        BASE64Encoder base64Encoder = new BASE64Encoder();
        return base64Encoder.encodeFromBytes(bytes);
    }

    /**
     * Encrypts a master password (current or history).
     *
     * @param inBuff the buffer to encrypt.
     * @param inEncryptor what we use to invoke our implementation
     * @param inKey another element to incorporate into the process
     * @return the encrypted password wrapper, or null if we couldn't encrypt
     * the password.
     */
    private PasswordWrapper encryptMaster(WmSecureString inBuff, Encryptor inEncryptor, WmSecureString inKey) {
        PasswordWrapper returnWrap = null;
        // Encrypt the master
        try {
            // On failure this returns null instead of throwing, so one bad entry does not abort
            // the whole array.
            returnWrap = inEncryptor.encrypt(inBuff, inKey);
        } catch (EncryptionException e) {
            _logger.log(Level.WARNING, "mpw.except",
                    new String[]{
                            "BaseMasterPassword.encryptMaster",
                            e.getClass().getName(), e.getMessage()
                    });
            returnWrap = null;
        }
        return returnWrap;
    }

    /**
     * Decrypts a master password (current or history).
     *
     * @param inWrap the wrapper to decrypt.
     * @param inEncryptor what we use to invoke our implementation
     * @param inKey another element to incorporate into the process
     * @return the decrypted password, or null if we couldn't decrypt
     * the password
     */
    private WmSecureString decryptMaster(PasswordWrapper inWrap, Encryptor inEncryptor, WmSecureString inKey) {
        WmSecureString returnStr = null;
        // Decrypt the master
        try {
            // On failure this returns null instead of throwing, so the caller must tolerate null
            // entries.
            returnStr = inEncryptor.decrypt(inWrap, inKey);
        } catch (EncryptionException e) {
            _logger.log(Level.WARNING, "mpw.except",
                    new String[]{"BaseMasterPassword.decryptMaster", e.getClass().getName(),
                            e.getMessage()
                    });
            returnStr = null;
        }
        return returnStr;
    }
}
