package com.talrero.sc.security.passman.impl.encryption;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.codec.encode.BASE64Encoder;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;
import com.talrero.sc.security.passman.encryption.Encryptor;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

/**
 * Base class providing the logger, encoder and random generator shared by the
 * encryption classes.
 */
public abstract class BaseEncryptor implements Encryptor {
	
	// ======================================================================
	// Fields
	// ======================================================================
	
	/** Bundle name. */
	protected static final String BUNDLE_NAME
			= ResourceHelper.getBundleName(BaseEncryptor.class);
		
	/** Classloader. */
	protected static final ClassLoader LOADER
			= ResourceHelper.getClassLoader(BaseEncryptor.class);
	
	/** Encoding for converting String to bytes. */
	protected static final String ENCODING = "UTF-8";

	/** Encoding code. */
	private String _encCode;
	
	/** The logger to be used by the Encryptor objects*/
	protected Logger _logger
		= Logger.getLogger("OPM.Encryptor", BUNDLE_NAME);
	
	/** Pseudo Random Number Generator. */
	SecureRandom random;
	
	/** Base64 encoder */
	protected transient BASE64Encoder base64Encoder;

	
	// ======================================================================
	// Constructors
	// ======================================================================
	
	/**
	 * Creates a new <code>BaseEncryptor</code> object.
	 *
	 */
	public BaseEncryptor() {
		super();

		this.base64Encoder = new BASE64Encoder();
		this.random = initPrng();
	}
	

	// ====================================================================== 
	// Public methods
	// ======================================================================

	/**
	 * Return the identifying code for this encryption technique.
	 */
	public String getCode() {
		return _encCode;
	}

	/**
	 * Sets the encryption code for the encryptor.
	 */
	protected void setCode(String inCode) throws EncryptionException {
		if ((inCode == null) || (inCode.length() == 0)) {
			throw new EncryptionException("ence.badEncCode", BUNDLE_NAME, inCode, LOADER);
		}
		this._encCode = inCode;
		return;
	}

	/**
	 * Encrypt the <code>WmSecureString</code> specified.
	 */
	public abstract PasswordWrapper encrypt(WmSecureString inBuff,
			WmSecureString inMaster) throws EncryptionException;

	/**
	 * Decrypt the wrapped <code>WmSecureString</code> specified.
	 */
	public abstract WmSecureString decrypt(PasswordWrapper inWrapper,
		WmSecureString inMaster) throws EncryptionException;
	
	/**
	 * Creates and fills an array of random bytes of the length parameter 
	 * specified.
	 * 
	 * @param inLen the number of random bytes to create and fill.
	 * 
	 * @return a byte array filled with random bytes.
	 */
	public byte[] randomBytes(int inLen) {
		// Create the byte array.
		byte[] returnBytes = new byte[inLen];
		
		// Fill the array with random bytes.
		random.nextBytes(returnBytes);
		
		return returnBytes;
	}	
	
	// ======================================================================
	// Protected methods
	// ======================================================================
	
	/**
	 * Dumps the given byte array into the provided <code>StringBuffer</code>.
	 * 
	 * @param inBuff configured buffer to be used for output.
	 * 
	 * @param inBytes bytes to be dumped. 
	 */
	protected final void dumpBytes(StringBuffer inBuff, byte[] inBytes) {
		// Determine if there is any output.
		if (inBytes == null) {
			inBuff.append("...null bytes array!\n");
		} else {
			// Iterate through the byte array and display.
			inBuff.append("...bytes: ");
			for (int ndx = 0; ndx < inBytes.length; ndx++) {
				// Prepend a comma delimiter?
				if (ndx > 0) {
					inBuff.append(",");
				}
			
				inBuff.append(inBytes[ndx]);
			}
			inBuff.append("\n");
		}
	}
	
	/**
	 * Converts the byte array to an equivalent string.
	 * 
	 * @param inBytes the byte array to be converted.
	 * 
	 * @return a string containing the converted bytes.
	 */
	protected String bytesToString(byte [] inBytes) {
		// Base64 encode the bytes back to a string.
		return new String(base64Encoder.encodeFromBytes(inBytes));
	}

	/**
	 * Converts the string to an equivalent byte array of bytes.
	 * 
	 * @param inStr the string to be converted.
	 * 
	 * @return a byte array of the converted string.
	 */
	protected byte[] stringToBytes(String inStr) {
		// Base64 decode the string into bytes.
		return base64Encoder.decodeToBytes(inStr.toCharArray());
	}
	
	/**
	 * Extracts salt bytes hidden in the wrapper or the passed in defaults
	 * that would be used if the wrapper doesn't contain its own salt.
	 * 
	 * @param inWrapper the wrapper where the salt could be hidden.
	 * 
	 * @param inDefault the default salt to be used if the wrapper doesn't
	 * contain the actual salt to be used.
	 * 
	 * @return a byte array of the salt bytes.
	 */
	protected byte[] extractSaltBytes(PasswordWrapper inWrapper,
		byte[] inDefault) {
		// If the wrapper contains salt, convert it to bytes, otherwise
		// return the default salt.
	    String saltStr = inWrapper.getSaltString();
	    return (saltStr == null) ? inDefault : stringToBytes(saltStr);
	}

	/**
	 * Extracts the iteration count hidden in the wrapper or the passed in
	 * defaults that would be used if the wrapper doesn't contain its own
	 * iteration count.
	 * 
	 * @param inWrapper the wrapper where the iteration count could be hidden.
	 * 
	 * @param inDefault the default count to be used if the wrapper doesn't
	 * contain the actual count to be used.
	 * 
	 * @return the iteration count to be used.
	 */
	protected int extractIterationCount(PasswordWrapper inWrapper,
		int inDefault) {
		// If the wrapper contains the iteration count, access it, otherwise
		// return the default count.
		int wrapperCount = inWrapper.getIterationCount();
	    return (wrapperCount <= 0) ? inDefault : wrapperCount;
	}
	
	/**
	 * Helper method for generating new <code>LocalizedMessage</code> objects.
	 */
	protected LocalizedMessage newMessage(String inKey, Object[] inParams) {
		return new LocalizedMessage(inKey, inParams, BUNDLE_NAME, LOADER);
	}

	
	// ======================================================================
	// Private methods
	// ======================================================================
	
	/**
	 * Initialize the random generator, preferring <code>SHA1PRNG</code>.
	 */
	private SecureRandom initPrng() {
		SecureRandom returnRandom = null; 
		
		try {
			// Attempt to get the SHA1PRNG generator.
			returnRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException nsae) {
			// Not available, fall back to the default generator.
			returnRandom = new SecureRandom();
		}
		return returnRandom;
	}
}
