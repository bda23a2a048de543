package com.talrero.sc.security.passman.impl.encryption.entrust;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.encryption.impl.EntrustPbeCipher;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;
import com.talrero.sc.security.passman.impl.encryption.BaseEncryptor;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

/**
 * An {@link Encryptor} class that uses Entrust's PBE cipher.<br/>
 * <b>Note:</b> Constants are used in many places, including a hard-wired
 * default iteration count in this class definition.
 */
public class EntrustEncryptor extends BaseEncryptor {

	/** The internal ID for the default encoding */
	private final String ENC_CODE = "EntrustPbePlus";

	/** 
	 * Default value for <code>_iterationCount</code>. 
	 */
	private final int DEFAULT_ITERATION_COUNT = 2048;

	/** The number of iterations Entrust will perform */ 
	private int _iterationCount = DEFAULT_ITERATION_COUNT;
	

	/*===============================================================
	   Start of public methods
	  ===============================================================*/

	/** Create a new encryptor. */
	public EntrustEncryptor() {
		// Delegates with a null salt, which the salt-taking constructor ignores.
		this( null );
	}

	/**
	 * Creates a new encryptor. The given salt is ignored, as Entrust's
	 * implementation adds its own salt.
	 *
	 * @param inSalt ignored, could be <code>null</code>.
	 */
	public EntrustEncryptor( byte[] inSalt ) {
		try {
			// The code is what getCode() stamps into every PasswordWrapper this class produces. A
			// failure here is only logged, so the object is still constructed.
			setCode(ENC_CODE);
		} catch ( EncryptionException ee ) {
			_logger.log ( Level.SEVERE, "enc.never", ENC_CODE			    );
		}
	}

	/**
	 * Entrust's implementation adds its own salt, so this is not used.
	 * @return a 0-length byte[]
	 */
	public byte[] getSalt() {
		// A fresh empty array on each call. It also serves as the fallback salt in
		// extractSaltBytes.
		return new byte[0];
	}

	/**
	 * Entrust's implementation adds its own salt, so this is not used.
	 * @param inSalt
	 */
	public void setSalt( byte[] inSalt ) {
		// Do nothing
	}

	/**
	 * Entrust's implementation adds its own salt, so this is not implemented.
	 * @return A 0-length string.
	 */
	public String getEncodedSalt() {
		return "";
	}

	/**
	 * Entrust's implementation adds its own salt, so this is not implemented.
	 */
	public void setEncodedSalt( String inSalt ) {
		// Do nothing		
	}

	/**
	 * The iteration count used in the PBE implementation.
	 * @return the default (currently 2048), or the value
	 * used with the most recent call to {@link #setIterationCount}.
	 */
	public int getIterationCount() {
		return _iterationCount;
	}

	
	/**
	 * Unparseable input, including null, and non-positive values all fall back to 2048. For
	 * example, "abc", "0" and "-5" each give 2048, while "4096" is kept.
	 */
	public void setIterationCount( String inIters ) {
		try {
			_iterationCount = Integer.parseInt( inIters );
		} catch ( NumberFormatException e ) {
			Object parms[] = {
					ENC_CODE,
					inIters,
					String.valueOf( DEFAULT_ITERATION_COUNT )
			};
			_logger.log ( Level.FINE, "ence.badIterStr", parms );
			_iterationCount = DEFAULT_ITERATION_COUNT;
		}
		
		// This runs after parsing, so a value that parsed but is zero or negative is also
		// replaced.
		if ( _iterationCount <= 0 ) {
			Object[] parms = {
					ENC_CODE,
					String.valueOf( _iterationCount ), 
					String.valueOf( DEFAULT_ITERATION_COUNT )
			};
			_logger.log ( Level.FINE, "ence.badIterCount", parms );
			_iterationCount = DEFAULT_ITERATION_COUNT;
		}
	}

	/**
	 * The actual encryption algorithm.
	 *
	 * @param inBuff the buffer to encrypt.
	 * @param inMaster the password to use directly with Entrust's Pbe Plus ID.
	 * @return the encrypted password wrapper.
	 * @throws EncryptionException if an encryption error occurs, or if
	 * either <code>inBuff</code> or <code>inMaster</code> is <code>null</code>.
	 */
	public PasswordWrapper encrypt( WmSecureString inBuff, WmSecureString inMaster )
		throws EncryptionException {

		// Check parms
		if ( inBuff == null ) {
			throw new EncryptionException( "ence.encryptNullStr",
										   BUNDLE_NAME, ENC_CODE, LOADER );
		}
		if ( inMaster == null ) {
			throw new EncryptionException( "ence.encryptNullKey", 
										   BUNDLE_NAME, ENC_CODE, LOADER );
		}					

		// Set up parms we need
		byte[] saltBytes = randomBytes( 16 );
		String saltStr = bytesToString( saltBytes );
		// The count is read once, so the value the cipher uses is the same value recorded in the
		// wrapper.
		int iters = getIterationCount();
				
		// Do the encryption
		EntrustPbeCipher cipher = new EntrustPbeCipher( inMaster );
		byte[] encryptedBytes = null;
		try {
			encryptedBytes = cipher.encrypt( inBuff.toByteArray(), saltBytes, iters );
		} catch ( GeneralSecurityException gse ) {
			final String parms[] = {
					"EntrustEncryptor#encrypt",
					gse.getClass().getName(),
					gse.getMessage()
			};
			_logger.log( Level.SEVERE, () -> newMessage ( "enc.except", parms ).getMessage() );
			// The failure is logged and then wrapped, so callers see only EncryptionException.
			throw new EncryptionException( "ence.wrapped", BUNDLE_NAME, gse, LOADER );
		}

		// Encode as Base64 and return wrapper
		char[] encryptedChars = base64Encoder.encodeFromBytes( encryptedBytes );
		String encryptedString = new String( encryptedChars );
		return new PasswordWrapper( encryptedString, getCode(), saltStr, iters );
	}
		
	
	/**
	 * Decrypting the encrypted string back to its original value.
	 *
	 * @param inWrapper the PasswordWrapper containing the encrypted password to
	 * decrypt
	 * @param inMaster the secret key to use directly with Entrust's Pbe Plus ID.
	 * @return the decrypted password, never <code>null</code>.
	 * @throws EncryptionException if an encryption error occurs, or if
	 * <code>inMaster</code> or <code>inWrapper</code> is <code>null</code>.
	 */
	public WmSecureString decrypt( PasswordWrapper inWrapper, WmSecureString inMaster )
		throws EncryptionException {

		// Check parms		
		if ( inMaster == null ) {
			throw new EncryptionException( "ence.decryptNullKey",
										   BUNDLE_NAME, ENC_CODE, LOADER );
		}
		if ( inWrapper == null ) {
			throw new EncryptionException( "ence.decryptNullWrapper",
										   BUNDLE_NAME, ENC_CODE, LOADER );
		}

		// Decode as Base64 and set up parms we need
		String encryptedString = inWrapper.getPassword();
		// The salt and count come from the wrapper. The instance settings are only fallbacks.
		byte[] data = base64Encoder.decodeToBytes( encryptedString.toCharArray() );
		byte[] saltBytes = extractSaltBytes( inWrapper );
		int iters = extractIterationCount( inWrapper );
		
		// Do the decryption
		byte[] decryptedBytes = new byte[0];
		// Empty or undecodable data skips the cipher and returns an empty secure string rather
		// than an error.
		if ( data != null && data.length > 0 ) {
			EntrustPbeCipher cipher = new EntrustPbeCipher( inMaster );
			try {
				decryptedBytes = cipher.decrypt( data, saltBytes, iters );
			} catch ( GeneralSecurityException gse ) {
				final String parms[] = {
						"EntrustEncryptor#decrypt",
						gse.getClass().getName(),
						gse.getMessage()
				};
				_logger.log( Level.SEVERE, () -> newMessage ( "enc.except", parms ).getMessage() );
				throw new EncryptionException( "ence.wrapped", BUNDLE_NAME, gse, LOADER );
			}
		}

		// Return the secure string
		return new WmSecureString( decryptedBytes );
		
	}		
		
	public boolean isUseAllowed() throws EncryptionException {		
		boolean rc = false;
		try {			
			rc = EntrustPbeCipher.isUseAllowed();
		} catch ( NoSuchAlgorithmException nsae ) {
			// The cipher name is included so the message identifies which algorithm was
			// unavailable.
			Object[] parms = {ENC_CODE, getCipherName()};
			throw new EncryptionException( "encryption.noCipher", BUNDLE_NAME, parms, nsae, LOADER );
		}
		return rc;
	}

	public String getCipherName() {
		// A throwaway cipher supplies the name. The placeholder master only satisfies the
		// constructor and is not used to encrypt anything.
		return (new EntrustPbeCipher( new WmSecureString("dummy") )).getCipherName();
	}



	/*========================================================
	   Start of private methods
	  ========================================================*/

	/** The salt (if any) that our superclass stored with the password */
	private byte[] extractSaltBytes( PasswordWrapper inWrapper ) {
		// The empty salt from getSalt() is passed as the fallback.
		return extractSaltBytes( inWrapper, getSalt() );
	}

	/** 
	 * The iteration count that our superclass stored with the
	 * password, or the default if none.
	 */
	private int extractIterationCount( PasswordWrapper inWrapper ) {
		// The current instance count is passed as the fallback when the wrapper holds none.
		return extractIterationCount( inWrapper, getIterationCount() );
	}
		

}
