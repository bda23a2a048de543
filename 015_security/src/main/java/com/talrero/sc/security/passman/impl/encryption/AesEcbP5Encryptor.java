package com.talrero.sc.security.passman.impl.encryption;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.encryption.impl.AesEcbPkcs5Cipher;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

/**
 * Implementation of <code>Encryptor</code> that wraps the {@link
 * com.talrero.sc.security.encryption.impl.AesEcbPkcs5Cipher}.
 */
public class AesEcbP5Encryptor extends BaseEncryptor {

	/** The encryption code for the encryptor. */
	public static final String ENC_CODE = "AesEcbPkcs5";

	/** The iteration count stored in the password wrapper. */
	private final int DEFAULT_ITERATION_COUNT = 1;

	// ======================================================================
	// Constructors
	// ======================================================================

	/**
	 * Creates a new <code>AesEcbP5Encryptor</code> object.
	 */
	public AesEcbP5Encryptor() {
		this(null, ENC_CODE);
	}

	/**
	 * Constructor to create an <code>AesEcbP5Encryptor</code> object with a
	 * specific non-default salt.
	 * 
	 * @param inSalt
	 *            the salt.
	 */
	public AesEcbP5Encryptor(byte[] inSalt) {
		this(inSalt, ENC_CODE);
	}

	/**
	 * Constructor to create an <code>AesEcbP5Encryptor</code> object with a
	 * specific non-default encryption code and salt.
	 * 
	 * @param inSalt
	 *            the salt.
	 * 
	 * @param inEncryptorCode
	 *            the encryption code.
	 */
	protected AesEcbP5Encryptor(byte[] inSalt, String inEncryptorCode) {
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
		// Not using salt, empty byte array
		return new byte[0];
	}

	/**
	 * Sets the salt bytes for use in encrypting and decrypting.
	 * 
	 * @param inSalt
	 *            the salt bytes.
	 */
	public void setSalt(byte[] inSalt) {
		// Not using salt, empty byte array
		return;
	}

	/**
	 * The salt bytes string for use in encrypting and decrypting.
	 * 
	 * @return the salt bytes string.
	 */
	public String getEncodedSalt() {
		// Not using salt, empty string
		return "";
	}

	/**
	 * Sets the salt bytes string for use in encrypting and decrypting.
	 * 
	 * @param inSalt
	 *            the salt bytes string.
	 */
	public void setEncodedSalt(String inSalt) {
		// Not using salt, empty string
		return;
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

		byte[] ivBytes = randomBytes(16);
		String ivStr = bytesToString(ivBytes);

		// Create the encrypted bytes and convert to string for wrapping.
		AesEcbPkcs5Cipher cipher = new AesEcbPkcs5Cipher(inMaster);
		byte[] encryptedBytes = null;
		try {
			encryptedBytes = cipher.encrypt(inBuff.toByteArray(), new Object[] { ivBytes });
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			Object[] params = new String[] { "AesEcbP5Encryptor#encrypt", e.getClass().getName(), e.getMessage() };
			_logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage());
			throw new EncryptionException("ence.wrapped", BUNDLE_NAME, e, LOADER);
		}

		// Convert bytes to chars
		char[] encryptedChars = base64Encoder.encodeFromBytes(encryptedBytes);

		// Wrap the string and return it.
		PasswordWrapper rc = new PasswordWrapper(new WmSecureString(encryptedChars), getCode(), ivStr,
				DEFAULT_ITERATION_COUNT);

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

		// Get the IV bytes. Extract from the wrapper if available.
		byte[] ivBytes = extractIvBytes(inWrapper);

		// Decrypt the bytes.
		byte[] decryptedBytes = new byte[0];
		if ((data != null) && (data.length > 0)) {
			AesEcbPkcs5Cipher cipher = new AesEcbPkcs5Cipher(inMaster);
			try {
				decryptedBytes = cipher.decrypt(data, new Object[] { ivBytes });
			} catch (GeneralSecurityException | UnsupportedEncodingException e) {
				Object[] params = new String[] { "AesEcbP5Encryptor#decrypt", e.getClass().getName(), e.getMessage() };
				_logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage());
				throw new EncryptionException("ence.wrapped", BUNDLE_NAME, e, LOADER);
			}
		}

		// Return the secure string.
		return new WmSecureString(decryptedBytes);
	}

	/**
	 * Returns whether the AES-ECB cipher can be used.
	 * 
	 * @return True if the AES-ECB cipher can be used.
	 */
	public boolean isUseAllowed() throws EncryptionException {
		boolean rc = false;
		try {
			rc = AesEcbPkcs5Cipher.isUseAllowed();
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
		return new AesEcbPkcs5Cipher(new WmSecureString("dummy")).getCipherName();
	}

	// ======================================================================
	// Private Methods
	// ======================================================================

	private byte[] extractIvBytes(PasswordWrapper inWrapper) {
		// The IV is stored in the wrapper's salt string.
		return extractSaltBytes(inWrapper, getSalt());
	}
}
