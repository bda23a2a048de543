package com.talrero.sc.security.passman.impl.encryption;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.encryption.impl.JcePbe256Cipher;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

/**
 * Implementation of <code>Encryptor</code> that wraps the {@link
 * com.talrero.sc.security.encryption.impl.JcePbe256Cipher} in order to
 * provide password encryption.
 */
public class Jce256Encryptor extends BaseEncryptor {
    /** The encryption code for the encryptor. */
    public static final String ENC_CODE = "PbeSha256Aes256";

    /** The number of iterations for the password-based encryption. */
    private final int DEFAULT_ITERATION_COUNT = 2048;

    private int iterationCount = DEFAULT_ITERATION_COUNT;

    // ======================================================================
    // Constructors
    // ======================================================================

    /**
     * Creates a new <code>Jce256Encryptor</code> object.
     */
    public Jce256Encryptor() {
        this(null, ENC_CODE);
    }

    /**
     * Constructor to create a <code>Jce256Encryptor</code> object with a
     * specific non-default salt.
     * 
     * @param inSalt
     *            the salt.
     */
    public Jce256Encryptor(byte[] inSalt) {
        this(inSalt, ENC_CODE);
    }

    /**
     * Constructor to create a <code>Jce256Encryptor</code> object with a
     * specific non-default encryption code and salt.
     * 
     * @param inSalt
     *            the salt.
     * 
     * @param inEncryptorCode
     *            the encryption code.
     */
    protected Jce256Encryptor(byte[] inSalt, String inEncryptorCode) {
        super();

        // Set the code for this encryptor.
        try {
            setCode(inEncryptorCode);
        } catch (EncryptionException ee) {
            _logger.log(Level.SEVERE, "enc.never", inEncryptorCode);
        }

        return;
    }

    // ======================================================================
    // Public Methods
    // ======================================================================

    /**
     * The salt bytes for use in encrypting and decrypting.
     * 
     * @return the salt bytes.
     */
    public byte[] getSalt() {
        return new byte[0];
    }

    /**
     * Sets the salt bytes for use in encrypting and decrypting.
     * 
     * @param inSalt
     *            the salt bytes.
     */
    public void setSalt(byte[] inSalt) {
        return;
    }

    /**
     * The salt bytes string for use in encrypting and decrypting.
     * 
     * @return the salt bytes string.
     */
    public String getEncodedSalt() {
        return "";
    }

    /**
     * Sets the salt bytes string for use in encrypting and decrypting.
     * 
     * @param inSalt
     *            the salt bytes string.
     */
    public void setEncodedSalt(String inSalt) {
        return;
    }

    /**
     * The iteration count for use in encrypting and decrypting.
     * 
     * @return the iteration count.
     */
    public int getIterationCount() {
        return iterationCount;
    }

    /**
     * Sets the iteration count.
     * <p>
     * The passed in value is a string. Try to convert it to a integer. If the
     * string doesn't create a positive integer, then use the default count.
     * 
     * @param inIters
     *            the iteration count for the password execution.
     */
    public void setIterationCount(String inIters) {
        // Convert to an integer.
        try {
            iterationCount = Integer.parseInt(inIters);
        } catch (NumberFormatException nfe) {
            // String not parsable to a number. Use the default.
            Object[] params = { ENC_CODE, inIters, String.valueOf(DEFAULT_ITERATION_COUNT) };
            _logger.log(Level.FINE, "ence.badIterStr", params);
            iterationCount = DEFAULT_ITERATION_COUNT;
        }

        if (iterationCount <= 0) {
            // Iteration count is negative or zero. Need to be greater than
            // that. Use the default count.
            Object[] params = { ENC_CODE, String.valueOf(iterationCount), String.valueOf(DEFAULT_ITERATION_COUNT) };
            _logger.log(Level.FINE, "ence.badIterCount", params);
            iterationCount = DEFAULT_ITERATION_COUNT;
        }
    }

    /**
     * Encrypts the <code>WmSecureString</code> using the master password.
     * 
     * @param inBuff
     *            the <code>WmSecureString</code> to be encrypted.
     * 
     * @param inMaster
     *            the master password.
     * 
     * @return the <code>PasswordWrapper</code> containing the encrypted
     *         password.
     * 
     * @see #bytesToString(byte[])
     * @see com.talrero.sc.codec.encode.BASE64Encoder#encodeFromBytes(byte
     *      [])
     */
    public PasswordWrapper encrypt(WmSecureString inBuff, WmSecureString inMaster) throws EncryptionException {
        if (inBuff == null) {
            throw new EncryptionException("ence.encryptNullStr", BUNDLE_NAME, ENC_CODE, LOADER);
        }

        if (inMaster == null) {
            throw new EncryptionException("ence.encryptNullKey", BUNDLE_NAME, ENC_CODE, LOADER);
        }

        byte[] saltBytes = randomBytes(16);
        String saltStr = bytesToString(saltBytes);
        int iters = getIterationCount();

        // Create the encrypted bytes and convert to string for wrapping.
        JcePbe256Cipher cipher = new JcePbe256Cipher(inMaster);
        byte[] encryptedBytes = null;
        try {
            encryptedBytes = cipher.encrypt(inBuff.toByteArray(), saltBytes, iters);
        } catch (GeneralSecurityException gse) {
            Object[] params = new String[] { "JceEncryptor#encrypt", gse.getClass().getName(), gse.getMessage() };
            _logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage());
            throw new EncryptionException("ence.wrapped", BUNDLE_NAME, gse, LOADER);
        }

        // Convert bytes to chars
        char[] encryptedChars = base64Encoder.encodeFromBytes(encryptedBytes);

        // Wrap the string and return it.
        PasswordWrapper rc = new PasswordWrapper(new WmSecureString(encryptedChars), getCode(), saltStr, iters);

        return rc;
    }

    /**
     * Decrypts the <code>PasswordWrapper</code> using the master password.
     * 
     * @param inWrapper
     *            The <code>PasswordWrapper</code> object that contains the data
     *            to be decrypted.
     * 
     * @param inMaster
     *            the master password to be used in the decryption.
     * 
     * @return A <code>WmSecureString</code> containing the data that was
     *         previously encrypted and placed in the wrapper object.
     */
    public WmSecureString decrypt(PasswordWrapper inWrapper, WmSecureString inMaster) throws EncryptionException {
        if (inMaster == null) {
            throw new EncryptionException("ence.decryptNullKey", BUNDLE_NAME, ENC_CODE, LOADER);
        }

        if (inWrapper == null) {
            throw new EncryptionException("ence.decryptNullWrapper", BUNDLE_NAME, ENC_CODE, LOADER);
        }

        // Convert the encrypted string to bytes.
        String encryptedString = inWrapper.getPassword();
        byte[] data = base64Encoder.decodeToBytes(encryptedString.toCharArray());

        // Get the salt bytes. Extract from the wrapper if available.
        byte[] saltBytes = extractSaltBytes(inWrapper);
        int iters = extractIterationCount(inWrapper);

        // Decrypt the bytes.
        byte[] decryptedBytes = new byte[0];
        if ((data != null) && (data.length > 0)) {
            JcePbe256Cipher cipher = new JcePbe256Cipher(inMaster);
            try {
                decryptedBytes = cipher.decrypt(data, saltBytes, iters);
            } catch (GeneralSecurityException gse) {
                Object[] params = new String[] { "JceEncryptor#decrypt", gse.getClass().getName(), gse.getMessage() };
                _logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage());
                throw new EncryptionException("ence.wrapped", BUNDLE_NAME, gse, LOADER);
            }
        }

        // Return the secure string.
        return new WmSecureString(decryptedBytes);
    }

    /**
     * Returns whether the JCE cipher can be used.
     * 
     * @return True if the JCE cipher can be used.
     */
    public boolean isUseAllowed() throws EncryptionException {
        boolean rc = false;
        try {
            rc = JcePbe256Cipher.isUseAllowed();
        } catch (NoSuchAlgorithmException nsae) {
            Object[] parms = { ENC_CODE, getCipherName() };
            throw new EncryptionException("encryption.noCipher", BUNDLE_NAME, parms, nsae, LOADER);
        }
        return rc;
    }

    /**
     * The name of the cipher used by the <code>Encryptor</code>.
     * 
     * @return name of the cipher used by the encryptor.
     */
    public String getCipherName() {
        return new JcePbe256Cipher(new WmSecureString("dummy")).getCipherName();
    }

    // ======================================================================
    // Private Methods
    // ======================================================================

    private byte[] extractSaltBytes(PasswordWrapper inWrapper) {
        return extractSaltBytes(inWrapper, getSalt());
    }

    private int extractIterationCount(PasswordWrapper inWrapper) {
        return extractIterationCount(inWrapper, getIterationCount());
    }
}
