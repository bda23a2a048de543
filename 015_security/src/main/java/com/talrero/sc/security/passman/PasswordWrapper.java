package com.talrero.sc.security.passman;

import com.talrero.sc.l10n.LocalizedException;
import com.talrero.sc.WmSecureString;

import java.io.Serializable;

/**
 * This class wraps a password and contains other relevant values
 * that make up a password once it is encrypted. Specifically,
 * it is the encrypted password, its algorithm, and the salt and
 * iteration count (if an algorithm supports either or both of these).
 * 
 */
public class PasswordWrapper implements Serializable
{
	/**
	 * Constructor errors are localized from this bundle, loaded through this class's loader.
	 */
	static final String BUNDLE_NAME = "com.talrero.sc.security.passman.impl.messages";	
	/** Serial version UID */
	static final long serialVersionUID = 360734364547696200L;
	
	/** Line separator used in dump reports */
	private static final String NL = System.getProperty("line.separator");

	/** The password encrypted according to the specifications of this wrapper */
	private String _pw;
	/** The encryption code identifying the encryptor used to encrypt the password */
	private String _encryptorId;
	/** The salt that was used to encrypt the password if the encryptor was configured
	 *  to use salt.
	 */
	private String _saltString;
	/** The iteration count that was used to encrypt the password if the encryptor was configured
	 *  to iterate.
	 */
	private int _iterationCount;
	
	/**
	 * Constructor that uses a default iteration count of 0.
	 * 
	 * @param inPw The encrypted password
	 * 
	 * @param inCode The encryption code that identifies the encryption algorithm
	 * used to encrypt 
	 * 
	 * @throws IllegalArgumentException if the encryption code is null or empty
	 */
	public PasswordWrapper(WmSecureString inPw, String inCode) throws IllegalArgumentException
	{
		// A null salt and an iteration count of 0 mean no salt and no iterations were used.
		this(inPw, inCode, null, 0);
	}

	/**
	 * Constructor that uses a default iteration count of 0.
	 * 
	 * @param inPw The encrypted password
	 * 
	 * @param inCode The encryption code that identifies the encryption algorithm
	 * used to encrypt 
	 * 
	 * @throws IllegalArgumentException if the encryption code is null or empty
	 */
	public PasswordWrapper(String inPw, String inCode) throws IllegalArgumentException
	{
		this(inPw, inCode, null, 0);
	}

	/**
	 * Constructor
	 * 
	 * @param inPw The encrypted password
	 * 
	 * @param inCode The encryption code that identifies the encryption algorithm
	 * used to encrypt 
	 *
	 * @param inSalt If the algorithm uses salt, this is the salt used to encrypt
	 * as a hexadecimal string representation. Should be null if salt was not used in
	 * generating the password.
	 *
	 * @param inIters If the algorithm iterates, this is the count of the iterations
	 * used when encrypting the password. 0 if no iterations were used.
	 * 
	 * @throws IllegalArgumentException if the encryption code is null or empty
	 */
	public PasswordWrapper(WmSecureString inPw, String inCode, String inSalt, int inIters)
	  throws IllegalArgumentException
	{
		// A null secure string gives a null password. Otherwise the wrapper keeps the password as
		// a plain String.
		this((inPw == null ? null : inPw.toString()), inCode, inSalt, inIters);
	}

	/**
	 * Constructor
	 * 
	 * @param inPw The encrypted password
	 * 
	 * @param inCode The encryption code that identifies the encryption algorithm
	 * used to encrypt 
	 *
	 * @param inSalt If the algorithm uses salt, this is the salt used to encrypt
	 * as a hexadecimal string representation. Should be null if salt was not used in
	 * generating the password.
	 *
	 * @param inIters If the algorithm iterates, this is the count of the iterations
	 * used when encrypting the password. 0 if no iterations were used.
	 * 
	 * @throws IllegalArgumentException if the encryption code is null or empty
	 */
	public PasswordWrapper(String inPw, String inCode, String inSalt, int inIters)
		throws IllegalArgumentException
	{
		_pw = inPw;
		// This throws for a null or empty code before the salt and count are set, so no half-built
		// wrapper escapes.
		setEncryptionCode(inCode);
		setSaltString(inSalt);
		setIterationCount(inIters);
	}
	
	/**
	 * Returns the encrypted password
	 * 
	 * @return The encrypted password
	 */
	public String getPassword()
	{
		return _pw;
	}

	/**
	 * Sets the password to be encrypted with the caveat that the
	 * password is already encrypted.
	 * 
	 * @param inPw The encrypted password
	 * 
	 */
	protected void setPassword(String inPw)
	{
		_pw = inPw;
	}
	
	/**
	 * Returns the encryption code identifying password encryption
	 * parameters for the password.
	 * 
	 * @return A code describing the algorithm to use.
	 */
	public String getEncryptionCode()
	{
		return _encryptorId;
	}

	/**
	 * Sets the encryption code to use when encrypting the
	 * password along with other parameters that the encrypter
	 * may use.
	 * 
	 * @param inCode A code describing the password encryption
	 * parameters.
	 * 
	 * @throws IllegalArgumentException if the code is null or empty
	 */
	protected void setEncryptionCode(String inCode)
		throws IllegalArgumentException
	{
		if ( (inCode == null) || (inCode.length() == 0) )
		{
			// The exception message is null; the localized reason travels as the cause.
			LocalizedException le = new LocalizedException("wrapper.badEncryptionCode",
			  null, null, BUNDLE_NAME, getClass().getClassLoader());
			throw new IllegalArgumentException(null, le);
		}
		
		_encryptorId = inCode;
	}
	
	/**
	 * If the algorithm uses salt, this is the salt used to encrypt
	 * the password.
	 * 
	 * @return The salt used to encrypt or null if an algorithm that
	 *         uses salt was not configured.
	 */
	public String getSaltString()
	{
		return _saltString;
	}

	/**
	 * If the algorithm uses salt, this is the salt used to encrypt
	 * the password.
	 * 
	 * @param inSalt The salt used to encrypt the password or null if
	 *               salt was not used.
	 */
	protected void setSaltString(String inSalt)
	{
		_saltString = inSalt;
	}
	
	/**
	 * If the algorithm iterates, this is the number of iterations used
	 * when the password was encrypted.
	 * 
	 * @return The number of iterations.
	 */
	public int getIterationCount()
	{
		return _iterationCount;
	}
	
	/**
	 * If the algorithm iterates, this is the number of iterations used
	 * when the password was encrypted.
	 * 
	 * @param inIters The number of iterations.
	 */
	protected void setIterationCount(int inIters)
	{
		_iterationCount = inIters;
	}
	
	/**
	 *
	 * @param inObj The instance to compare against
	 * @return true If inObj is an instance of this same class
	 * and the encryption code, password, salt string, and iteration count all
	 * match.
	 */
	@Override
	public boolean equals(Object inObj)
	{
		boolean rc = false;
		
		if (inObj != null)
		{
			// We only care if the other object is the same class.
			if (inObj.getClass() == this.getClass())
			{
				PasswordWrapper inWrap = (PasswordWrapper) inObj;
				if (compareEncryptorCodes(this, inWrap) &&
						comparePasswords(this, inWrap) &&
						compareSalt(this, inWrap) &&
						compareIterations(this, inWrap))
				{
					rc = true;
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * Convenience method for comparing the encryptor codes of two wrappers.
	 * 
	 * @param inFirst The first wrapper
	 * @param inSecond The second wrapper
	 * @return true if the encryptor codes match
	 */
	protected static boolean compareEncryptorCodes(PasswordWrapper inFirst, PasswordWrapper inSecond)
	{
		return compareObjects(inFirst.getEncryptionCode(), inSecond.getEncryptionCode());
	}

	/**
	 * Convenience method for comparing the passwords of two wrappers.
	 * 
	 * @param inFirst The first wrapper
	 * @param inSecond The second wrapper
	 * @return true if the passwords match
	 */
	protected static boolean comparePasswords(PasswordWrapper inFirst, PasswordWrapper inSecond)
	{
		return compareObjects(inFirst.getPassword(), inSecond.getPassword());
	}

	/**
	 * Convenience method for comparing the salt strings of two wrappers. Two
	 * wrappers could have algorithms with identical ciphers, identical salt,
	 * and identical iteration counts and STILL result in different encrypted
	 * passwords. To ensure we catch this situation, password comparisions are
	 * also used to determine if two wrappers are equal.
	 * 
	 * @param inFirst the first wrapper
	 * 
	 * @param inSecond the second wrapper
	 * 
	 * @return true if the salt strings are <I>both</I> null or the objects
	 * match via their equals() method.
	 */
	protected static boolean compareSalt(PasswordWrapper inFirst, PasswordWrapper inSecond)
	{
		return compareObjects(inFirst.getSaltString(), inSecond.getSaltString());
	}
	
	/**
	 * Convenience method for comparing the iteration counts of two wrappers
	 * 
	 * @param inFirst The first wrapper
	 * @param inSecond The second wrapper
	 * @return true if the iteration counts are equal
	 */
	protected static boolean compareIterations(PasswordWrapper inFirst, PasswordWrapper inSecond)
	{
		return (inFirst.getIterationCount() == inSecond.getIterationCount());
	}
	
	/**
	 * Convenience method for comparing two objects.
	 * 
	 * @param inFirst The first object
	 * @param inSecond The second object
	 * @return true if the objects are both null or match via their equals()
	 * method.
	 */
	protected static boolean compareObjects(Object inFirst, Object inSecond)
	{
		boolean rc = false;
		
		// Two null fields count as equal. That lets wrappers without salt, or with null passwords,
		// compare equal.
		if (inFirst == null && inSecond == null)
		{
			rc = true;
		}
		else if (inFirst != null && inSecond != null)
		{
			rc = inFirst.equals(inSecond);
		}
		// else only one is null, so rc is false
		
		return rc;
	}
	
	/**
	 * Returns a hash code based on all the values of this wrapper.
	 * 
	 * @return the hash code
	 */
	@Override
	public int hashCode()
	{
		// This is built from the same four fields that equals compares, so equal wrappers hash
		// equal. Nulls append as "null": code "A", password "b", no salt and 0 iterations give
		// "Abnull0". Different splits such as "A"+"bc" and "Ab"+"c" can collide, but equals still
		// tells them apart.
		StringBuilder buff = new StringBuilder();
		// Concatenate everything into a string
		buff.append(_encryptorId)
		    .append(_pw)
		    .append(_saltString)
		    .append(String.valueOf(_iterationCount));
		
		return buff.toString().hashCode();
	}
	
	/**
	 * Generates a report of the contents of this wrapper into the
	 * given buffer.
	 * 
	 * @param inBuff The buffer to add to which will be modified in place.
	 */
	public void dump(StringBuffer inBuff)
	{
		// A null buffer is ignored, not an error.
		if (inBuff != null)
		{
			inBuff.append("Dumping password wrapper:\n");
			dumpContents(inBuff, "...");
		}
	}

	/**
	 * Generates a report of the contents of this wrapper. Used
	 * by dump(buff)
	 * 
	 * @param inBuff The buffer to add to which will be modified in place.
	 * @param inPrefix The prefix to use on each attribute's line
	 */
	protected void dumpContents(StringBuffer inBuff, String inPrefix)
	{
		if (inBuff != null)
		{
			inBuff.append(inPrefix)
				  .append("encryptor id: ")
				  .append(_encryptorId)
				  .append(NL);

			if (_pw == null)
			{
				inBuff.append(inPrefix)
					  .append("password is NULL!")
					  .append(NL);
			}
			else
			{
				// The stored password text is written into the report as is.
				inBuff.append(inPrefix)
					  .append("password: ")
					  .append(_pw)
					  .append(NL);
			}
			
			if (_saltString == null)
			{
				inBuff.append(inPrefix)
					  .append("salt is not set!")
					  .append(NL);
			}
			else
			{
				inBuff.append(inPrefix)
					  .append("salt: ")
					  .append(_saltString)
					  .append(NL);
			}
			
			inBuff.append(inPrefix)
				  .append("iteration count: ")
				  .append(_iterationCount)
				  .append(NL);
		}
	}
	
	/**
	 * Returns a copy of this object
	 * 
	 * @return a copy of this object
	 */
	@Override
	public Object clone()
	{
		// This builds through the four-argument constructor, so the encryption code is checked
		// again. The fields are immutable Strings and an int, so sharing them gives an independent
		// copy.
		return new PasswordWrapper(getPassword(), getEncryptionCode(), getSaltString(), getIterationCount());
	}
}
