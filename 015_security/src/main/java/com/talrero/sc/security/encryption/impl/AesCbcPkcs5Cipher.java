package com.talrero.sc.security.encryption.impl;

import com.talrero.sc.WmSecureString;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcPkcs5Cipher implements CipherWrapper {

    protected static final String ALG_NAME = "AES";
    private static final String KEY_HASH_ALGORITHM = "SHA-1";
    private static final String ENCODING = "UTF-8";
    private static final int IV_PW_BYTES_COUNT = 16;
	private static final String CIPHER = "AES/CBC/PKCS5PADDING";
    private WmSecureString master;

    public AesCbcPkcs5Cipher(WmSecureString inMaster) {
        master = inMaster;
    }

	@Override
    public WmSecureString getMasterPassword() {
        return master;
    }

    @Override
	public String getCipherName() {
		return CIPHER;
	}

    /**
     * Return true if AES/CBC/PKCS5Padding may be used.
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
     * @param inParams should include initialization vector - byte[]
     * @return An array of encrypted bytes
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
	@Override
    public byte[] encrypt(byte[] inRawBytes, Object... inParams)
            throws GeneralSecurityException, UnsupportedEncodingException {
        return convert(Cipher.ENCRYPT_MODE, inRawBytes, (byte[]) inParams[0]);
    }

    /**
     * Decrypt the given bytes
     * @param inEncryptedBytes is an array of encrypted bytes
     * @param inParams should include initialization vector - byte[]
     * @return Decrypted byte array
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
	@Override
    public byte[] decrypt(byte[] inEncryptedBytes, Object... inParams)
            throws GeneralSecurityException, UnsupportedEncodingException {
        return convert(Cipher.DECRYPT_MODE, inEncryptedBytes, (byte[]) inParams[0]);
    }

    private byte[] convert(int mode, byte[] data, byte[] inIvBytes)
            throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] masterBytes = normalizePwForSpec(master.toString());
        Cipher cipher = getCipher(mode, masterBytes, inIvBytes);
        return cipher.doFinal(data);
    }

	/**
     * Generate the cipher system
     * @param mode
     * @param inKey
     * @param inIvBytes
     * @return
     * @throws GeneralSecurityException
     */
    protected Cipher getCipher(int mode, byte[] inKey, byte[] inIvBytes)
            throws GeneralSecurityException {

        IvParameterSpec ivParamSpec = new IvParameterSpec(inIvBytes);
        SecretKeySpec skeySpec = new SecretKeySpec(inKey, ALG_NAME);
        // Creation of a specific Cipher
        Cipher cipher =  Cipher.getInstance(CIPHER);
        cipher.init(mode, skeySpec, ivParamSpec);
        return cipher;
    }

    /**
     * Password length must be either 128, 192 or 256 bits for AES/CBC/PKCS5Padding
     * @param inKey
     * @return
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
    private byte[] normalizePwForSpec(String inKey) throws GeneralSecurityException, UnsupportedEncodingException{
        MessageDigest digester = MessageDigest.getInstance(KEY_HASH_ALGORITHM);
        digester.reset();
        digester.update(inKey.getBytes(ENCODING));
        byte[] rawBytes = digester.digest();
        byte[] returnBytes = rawBytes;
        if (rawBytes.length > IV_PW_BYTES_COUNT) {
            returnBytes = new byte[IV_PW_BYTES_COUNT];
            System.arraycopy(rawBytes, 0, returnBytes, 0, IV_PW_BYTES_COUNT);
        }
        return returnBytes;
    }
}
