package com.talrero.sc.security.encryption.impl;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.encryption.AesCbcPkcs5Encryptor;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesEncryptionHelper {
	
    private static final Class<?> CLASS_FOR_L10N = AesCbcPkcs5Encryptor.class;
    private static final String BUNDLE_NAME = 
    		ResourceHelper.getBundleName(CLASS_FOR_L10N);
    private static final ClassLoader LOADER =
    		ResourceHelper.getClassLoader(CLASS_FOR_L10N);
    
    protected static final String ALG_NAME = "AES";
    private static final String KEY_HASH_ALGORITHM = "SHA-1";

    static final String ENCODING = "UTF-8";
    static final int IV_PW_BYTES_COUNT = 16; // 16 bytes (128 bits)
    
    private String cipherName;

    /**
     * Constructor.
     * @param inCipherName see {@link Cipher#getInstance(String)}.
     * @throws IllegalArgumentException
     */
    AesEncryptionHelper(String inCipherName) throws IllegalArgumentException {
        setCipherName(inCipherName);
    }

    private void setCipherName(String inCipherName) throws IllegalArgumentException {
        if (inCipherName != null && inCipherName.startsWith("AES")) {
            validateCipherString(inCipherName);
            cipherName = inCipherName;
        } else {
            LocalizedMessage msg = newMessage("encryption.badAesCipherName",
                    new Object[] {inCipherName});
            throw new IllegalArgumentException(msg.getMessage());
        }
    }
    
    private void validateCipherString(String inCipherName) {
        try {
            Cipher.getInstance(inCipherName);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            LocalizedMessage msg = newMessage(
                    "encryption.invalidCipherName",
                    new Object[] {inCipherName, e.getClass().getName(), e.getLocalizedMessage()});
            throw new IllegalArgumentException(msg.getMessage());
        }
    }
    
    /**
     * Encrypt the given bytes
     * @param inRawBytes is the byte array to encrypt.
     * @param inInitVectorBytes is the initialization vector to use in the encryption process.
     * @param inKey is the key to use in the encryption process.
     * @return An array of encrypted bytes
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
    public byte[] encrypt(byte[] inRawBytes, byte[] inInitVectorBytes, WmSecureString inKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        return convert(Cipher.ENCRYPT_MODE, inRawBytes, inInitVectorBytes, inKey.toString());
    }

    /**
     * Decrypt the given bytes
     * @param inEncryptedBytes is an array of encrypted bytes
     * @param inInitVectorBytes is the initialization vector to use in the decryption process.
     * @param inKey is the key to use in the decryption process.
     * @return Decrypted byte array
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException
     */
    public byte[] decrypt(byte[] inEncryptedBytes, byte[] inInitVectorBytes, WmSecureString inKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        return convert(Cipher.DECRYPT_MODE, inEncryptedBytes, inInitVectorBytes, inKey.toString());
    }
    
    protected byte[] convert(int mode, byte[] data, byte[] inIvBytes, String password)
            throws GeneralSecurityException, UnsupportedEncodingException {
    	
        byte[] pwBytes = normalizePwForSpec(password);
        Cipher cipher = getCipher(mode, pwBytes, inIvBytes);
        return cipher.doFinal(data);
        
    }

	/**
     * Generate the cipher system
     * @param inMode
     * @param inKey
     * @param inIvBytes
     * @return
     * @throws GeneralSecurityException
     */
    protected Cipher getCipher(int inMode, byte[] inKey, byte[] inIvBytes)
            throws GeneralSecurityException {

        IvParameterSpec ivParamSpec = new IvParameterSpec(inIvBytes);
        SecretKeySpec skeySpec = new SecretKeySpec(inKey, ALG_NAME);
        // Creation of a specific Cipher
        Cipher cipher =  Cipher.getInstance(cipherName);
        cipher.init(inMode, skeySpec, ivParamSpec);
        return cipher;
    }

    /**
     * Password length must be either 128, 192 or 256 bits for AES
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
    
    LocalizedMessage newMessage(String inMsgKey, Object[] inSubstitutions) {
    	return new LocalizedMessage(inMsgKey, inSubstitutions, BUNDLE_NAME, LOADER);
    }
}
