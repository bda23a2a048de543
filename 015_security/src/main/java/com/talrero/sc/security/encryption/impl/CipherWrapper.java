package com.talrero.sc.security.encryption.impl;

import com.talrero.sc.WmSecureString;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Cipher wrapper class allows us to choose which cipher engine
 * to use to generate cipher text.
 */
public interface CipherWrapper {

	/** 
	 * Get the master password
	 * @return Secure string
	 */
	public WmSecureString getMasterPassword();
		
	/**
	 * Generate a byte array of encrypted bytes
	 * @param inRawData
	 * @param inParams
	 * @return
	 * @throws GeneralSecurityException
	 * @throws UnsupportedEncodingException
	 */
	public byte[] encrypt(byte[] inRawData, Object...inParams) 
			throws GeneralSecurityException, UnsupportedEncodingException;
	
	/**
	 * Generate a byte array of decrypted bytes
	 * @param inEncryptedData
	 * @param inParams
	 * @return
	 * @throws GeneralSecurityException
	 * @throws UnsupportedEncodingException
	 */
	public byte[] decrypt(byte[] inEncryptedData, Object...inParams) 
		throws GeneralSecurityException, UnsupportedEncodingException;

	/**
	 * Get the cipher name
	 * @return name of the cipher
	 */
	public String getCipherName();
	
}
