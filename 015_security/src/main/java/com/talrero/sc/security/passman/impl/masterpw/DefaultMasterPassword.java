package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.encryption.DefaultEncryptor;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;

import java.util.logging.Level;

/**
 * A {@link FileMasterPassword} class that stores the master passwords
 * encrypted with the {@link DefaultEncryptor}.
 * 
 */

public class DefaultMasterPassword extends FileMasterPassword {

	/** Default name of the file that holds the encrypted master pw, etc. */
	private static final String DEFAULT_MPW_FILE = "config/dMpwd.dat";
	/**
	 * The total includes the current master, so 4 keeps 3 previous masters.
	 */
	private static final int DEFAULT_REPETITION_COUNT = 4; // Recall that this is _oldPwCount+1

	/** Who handles the en/decryption? */
	private Encryptor _encryptor;


	/** A constructor that uses the default file name. */
	public DefaultMasterPassword() {

		super();
		// The file name is fixed here and is not taken from a constructor argument.
		setFileName( DEFAULT_MPW_FILE );
		_encryptor = new DefaultEncryptor();
	}

	public void setRepeatLimit(String inCountStr) {

		// Unparseable text gives 4, so 3 previous masters are kept.
		int count = super.parseRepetitionCount( inCountStr, DEFAULT_REPETITION_COUNT );
		super.setRepetitionCount( count );
	}

	protected Encryptor getEncryptor() {
		return _encryptor;
	}


	protected void retryLoadFromFile( MasterPasswordException inExcept )
			throws MasterPasswordException {

		_logger.log ( Level.FINE, "mpw.loadFailRetry"				);
			// Seeds a default master, writes it, and rereads the file to confirm that it loads.
			_mpw = new WmSecureString("manage");
		saveToFile();
		loadFromFile();			// Will throw an exception if it doesn't work
	}


	protected void loadFromFile() throws MasterPasswordException {

		_logger.log ( Level.FINE, "mpw.loadFile"					);

		Object[] fileContents = null;
		try {
			fileContents = loadObjects();
		} catch ( Exception e ) {
			throw new MasterPasswordException( "mpwe.wrapped", BUNDLE_NAME, e, LOADER );
		}
		// Element 0 must be the wrapper array, as written by saveToFile. No extra key is passed.
		decryptPasswords( (PasswordWrapper[]) fileContents[0],_encryptor,null);
	}


	protected void saveToFile() throws MasterPasswordException {

		// No extra key is used. This must match the null key in loadFromFile.
		PasswordWrapper[] encPw = encryptPasswords( _encryptor,null);
		try {
			saveObjects( new Object[] { encPw } );
		} catch ( Exception e ) {
			throw new MasterPasswordException( "mpwe.wrapped", BUNDLE_NAME, e, LOADER );
	}
	}
}
