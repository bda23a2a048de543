package com.talrero.sc.security.passman.impl.encryption;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;

import java.util.logging.Level;

/**
 * A simple password encryption class that "encrypts" nothing.
 * <code>Encryptor</code> that provides no encryption of any kind.  
 */
public class EncryptorImpl extends BaseEncryptor {
	
	// ======================================================================
	// Fields
	// ======================================================================

	/** The encryption code for the encryptor. */
	private static final String DEFAULT_ENC_CODE = "None";

	// ====================================================================== 
	// Constructors
	// ====================================================================== 

	/**
	 * Creates a new <code>EncryptorImpl</code> object.
	 */
	public EncryptorImpl() {
		super();
		
		// Set the code for this encryptor.
		try {
			setCode(DEFAULT_ENC_CODE);
		} catch (EncryptionException ee) {
			_logger.log(Level.SEVERE, "enc.never", DEFAULT_ENC_CODE);
		}
		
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

		// Create and return the wrapper with the plain password.
		return new PasswordWrapper(inBuff.toString(), getCode());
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
			// Pull out the password from the wrapper.
			String encodedPw = inWrapper.getPassword();
			
			// Create the secure string from it unchanged.
			returnBuff = new WmSecureString(encodedPw);
		}

		return returnBuff;
	}

	/**
	 * Returns 'True' to indicate that this encryption technique
	 * always works.
	 *
	 * @return True.
	 */
	public boolean isUseAllowed() {
		// Always allowed to be used.
		return true;
	}

	/**
	 * The name of the cipher used by the <code>Encryptor</code>.
	 * 
	 * @return name of the cipher used by the encryptor
	 */
	public String getCipherName() {
		// No cipher is being used.
		return "None";
	}

}
