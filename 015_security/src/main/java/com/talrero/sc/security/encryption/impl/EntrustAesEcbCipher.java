package com.talrero.sc.security.encryption.impl;

import com.entrust.toolkit.security.provider.Initializer;
import com.talrero.sc.WmSecureString;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EntrustAesEcbCipher implements CipherWrapper {

    protected static final String ALG_NAME = "AES";
    private static final String CIPHER = "AES/ECB/PKCS5PADDING";
    private static final String KEY_HASH_ALGORITHM = "SHA-256";
    private static final int PASSWORD_HASH_BYTES_COUNT = 256;
	private static final String ENCODING = "UTF-8";
	private static final String PROVIDER = "Entrust";
    private WmSecureString master;

    /**
     * Registers the Entrust and IAIK providers if either is missing.
     * @param inMaster
     */
    public EntrustAesEcbCipher(WmSecureString inMaster) {
        if (Security.getProvider(PROVIDER) == null
			|| Security.getProvider("IAIK") == null) {
			Initializer.getInstance().setProviders(4);
        }
		master = inMaster;
    }
    
	@Override
    public WmSecureString getMasterPassword() {
        return master;
    }
	
	/**
	 * Return the name of the cipher
	 */
	@Override
	public String getCipherName() {
		return CIPHER;
	}
	
    /**
     * Return true if AES/ECB/PKCS5Padding may be used.
     * Note unlimited key strength policy is NOT required.
     * @return Returns true always
     * @throws NoSuchAlgorithmException
     */
    public static boolean isUseAllowed() throws NoSuchAlgorithmException {
        return true;
    }

    /**
     * Encrypt the given bytes
     * @param inRawBytes is an array of raw bytes
     * @param inParams is not used
     * @return An array of encrypted bytes
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
	@Override
    public byte[] encrypt(byte[] inRawBytes, Object... inParams)
            throws GeneralSecurityException, UnsupportedEncodingException {
        return convert(Cipher.ENCRYPT_MODE, inRawBytes);
    }

    /**
     * Decrypt the given bytes
     * @param inEncryptedBytes is an array of encrypted bytes
     * @param inParams is not used
     * @return Decrypted byte array 
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
	@Override
    public byte[] decrypt(byte[] inEncryptedBytes, Object... inParams)
            throws GeneralSecurityException, UnsupportedEncodingException {
        return convert(Cipher.DECRYPT_MODE, inEncryptedBytes);
    }

    private byte[] convert(int mode, byte[] data)
            throws GeneralSecurityException, UnsupportedEncodingException {
    	byte[] masterBytes = normalizePwForSpec(master.toString());
    	Cipher cipher = getCipher(mode, masterBytes);
    	return cipher.doFinal(data);
    }

    /**
     * Generate the cipher system
     * @param mode
     * @param inKey
     * @return
     * @throws GeneralSecurityException
     */
    protected Cipher getCipher(int mode, byte[] inKey) throws GeneralSecurityException {
        SecretKeySpec skeySpec = new SecretKeySpec(inKey, ALG_NAME);
        // Creation of a specific Cipher
        Cipher cipher =  Cipher.getInstance(CIPHER, PROVIDER);
        cipher.init(mode, skeySpec);
        return cipher;
    }

    /**
     * Password length must be either 128, 192 or 256 bits for AES
     * @param inKey
     * @return
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
    private byte[] normalizePwForSpec(String inKey) throws GeneralSecurityException, UnsupportedEncodingException {
        MessageDigest digester = MessageDigest.getInstance(KEY_HASH_ALGORITHM);
        digester.reset();
        digester.update(inKey.getBytes(ENCODING));
        byte[] rawBytes = digester.digest();
        byte[] returnBytes = rawBytes;
        if (rawBytes.length > PASSWORD_HASH_BYTES_COUNT) {
            returnBytes = new byte[PASSWORD_HASH_BYTES_COUNT];
            System.arraycopy(rawBytes, 0, returnBytes, 0, PASSWORD_HASH_BYTES_COUNT);
        }
        return returnBytes;
    }
}
