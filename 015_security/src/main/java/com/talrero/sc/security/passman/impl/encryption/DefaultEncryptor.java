package com.talrero.sc.security.passman.impl.encryption;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.codec.encode.BASE64Encoder;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;

import java.util.logging.Level;

/**
 * A simple password encryption class.
 *
 * This is an implementation of the <code>Encryptor</code> that provides a very
 * basic implementation of obfuscating a password from view.
 */
public class DefaultEncryptor extends BaseEncryptor {
	
	// ======================================================================
	// Fields
	// ======================================================================

	/** The encryption code for the encryptor. */
	private static final String DEFAULT_ENC_CODE = "Base64";

	/** The <code>BASE64Encoder</code> to be used for encoding and decoding. */
	private transient BASE64Encoder _encoder;

	// ====================================================================== 
	// Constructors
	// ====================================================================== 

	/**
	 * Creates a new <code>DefaultEncryptor</code> object.
	 *
	 */
	public DefaultEncryptor() {
		super();
		
		// Set the code for this encryptor.
		try {
			setCode(DEFAULT_ENC_CODE);
		} catch (EncryptionException ee) {
			_logger.log(Level.SEVERE, "enc.never", DEFAULT_ENC_CODE);
		}
		
		_encoder = new BASE64Encoder();
		
		return;
	}

	
	// ====================================================================== 
	// Public methods
	// ======================================================================

	/**
	 * Encrypt the <code>WmSecureString</code> specified.
	 */
	public PasswordWrapper encrypt(WmSecureString inBuff,
		WmSecureString inMaster) throws EncryptionException {
		// Check for nulls
		if (inBuff == null) {
			throw new NullPointerException("encrypt(null,master)");
		}

		String returnStr = null;
		returnStr = _encoder.encode(inBuff.toString());
		return new PasswordWrapper(returnStr, getCode());
	}

	/**
	 * Decrypt the wrapped <code>WmSecureString</code> specified.
	 */
	public WmSecureString decrypt (PasswordWrapper inWrapper, WmSecureString inMaster)
		throws EncryptionException {
		// Create the return string.
		WmSecureString returnBuff = null;

		// Null wrapper results in an empty secure string.
		if (inWrapper == null) {
			returnBuff = new WmSecureString("");
		} else {
			// Pull out the encoded password from the wrapper.
			String encodedPw = inWrapper.getPassword();
			
			// Decode it and create the secure string from the result.
			returnBuff = new WmSecureString(_encoder.decode(encodedPw));
		}

		return returnBuff;
	}

	/**
	 * Returns 'True' to indicate that the default encryption technique
	 * always works.
	 *
	 * @return True.
	 */
	public boolean isUseAllowed() {
		// Default encryption is always allowed to be used.
		return true;
	}

	/**
	 * The name of the cipher used by the <code>Encryptor</code>.
	 * 
	 * @return name of the cipher used by the encryptor
	 */
	public String getCipherName() {
		// The cipher is the Base64 encoding.
		return "Base64";
	}
}
