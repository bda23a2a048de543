package com.talrero.sc.security.encryption.impl;

import com.talrero.sc.WmSecureString;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class JcePbe256Cipher implements CipherWrapper {

    private static final String CIPHER = "PBEWithHmacSHA256AndAES_256";
    private static final int KEY_LEN = 256;
    private WmSecureString master;

    public JcePbe256Cipher(WmSecureString inMaster) {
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
     * Return true if the local security policy allows 256 bit keys for
     * PBEWithHmacSHA256AndAES_256.
     * @return true if 256 bit keys are allowed
     * @throws NoSuchAlgorithmException
     */
	public static boolean isUseAllowed() throws NoSuchAlgorithmException {
		int maxkeyLen = Cipher.getMaxAllowedKeyLength(CIPHER);
		return maxkeyLen >= KEY_LEN;
	}
	
    /**
     * Encrypt the given bytes
     * @param inRawData is an array of raw bytes
     * @param inParams should include salt - byte[], cipher iterations - Integer
     * @return Encrypted byte array
     * @throws GeneralSecurityException
     */
	@Override
    public byte[] encrypt(byte[] inRawData, Object... inParams)
            throws GeneralSecurityException {
        return convert(Cipher.ENCRYPT_MODE, inRawData, (byte[]) inParams[0], (Integer) inParams[1]);
    }

    /**
     * Decrypt the given bytes
     * @param inEncryptedData is an array of encrypted bytes
     * @param inParams should include salt - byte[], cipher iterations - Integer
     * @return Decrypted byte array
     * @throws GeneralSecurityException
     */
	@Override
    public byte[] decrypt(byte[] inEncryptedData, Object... inParams)
            throws GeneralSecurityException {
        return convert(Cipher.DECRYPT_MODE, inEncryptedData, (byte[]) inParams[0], (Integer) inParams[1]);
    }

    /**
     * This can be use for encryption and decryption depending on the cipher mode
     * @param mode
     * @param inDataBytes
     * @param inSaltBytes
     * @param inIterations
     * @return
     * @throws GeneralSecurityException
     */
    private byte[] convert(int mode, byte[] inDataBytes, byte[] inSaltBytes, int inIterations)
            throws GeneralSecurityException {
            Cipher cipher = getCipher(mode, inSaltBytes, inIterations);
            return cipher.doFinal(inDataBytes);
    }

    /**
     * Generate the cipher system; the salt also serves as the initialization vector
     * @param mode
     * @param inSaltBytes
     * @param inIterations
     * @return
     * @throws GeneralSecurityException
     */
    private Cipher getCipher(int mode, byte[] inSaltBytes, int inIterations)
            throws GeneralSecurityException {
            IvParameterSpec   ivParamSpec;

        ivParamSpec = new IvParameterSpec(inSaltBytes);

        PBEKeySpec theSpec = new PBEKeySpec(master.getChars(), inSaltBytes, inIterations, KEY_LEN);
        SecretKeyFactory theFactory = SecretKeyFactory.getInstance(CIPHER);
        SecretKey theKey = theFactory.generateSecret(theSpec);

        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(inSaltBytes, inIterations, ivParamSpec);

        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, theKey, pbeParamSpec);
        return cipher;
    }

}
