package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.AesCbcP5Encryptor;

/**
 * A {@link FileMasterPassword} class that uses the
 * {@link AesCbcP5Encryptor} to store the internal password.            
 *
 */
	
public class AesCbcP5MasterPassword extends CryptBaseMasterPassword {

	/** Default name of the file that holds the encrypted master pw, etc. */
	private static final String DEFAULT_MPW_FILE = "config/acmpwd.dat";

	/** A constructor that uses the default file name. */
	public AesCbcP5MasterPassword() {
		
		// A relative path to the file that holds the encrypted masters.
		super( DEFAULT_MPW_FILE );
	}
		
	protected Encryptor getEncryptor() {
		
		// A new encryptor per call. CryptBaseMasterPassword.saveToFile casts this to
		// BaseEncryptor, so it must stay a BaseEncryptor subclass.
		return (Encryptor) new AesCbcP5Encryptor();
	}
		
}
