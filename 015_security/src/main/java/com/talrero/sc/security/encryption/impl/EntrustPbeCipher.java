package com.talrero.sc.security.encryption.impl;

import com.entrust.toolkit.security.provider.Initializer;
import com.talrero.sc.WmSecureString;

import iaik.security.cipher.PBEKeyBMP;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.PBEParameterSpec;

public class EntrustPbeCipher implements CipherWrapper {

    private static final String CIPHER = "PbeWithSHAAnd3_KeyTripleDES_CBC";
	private static final String PROVIDER = "Entrust";
    private WmSecureString master;

    /**
     * Registers the Entrust and IAIK providers if either is missing.
     * @param inMaster
     */
    public EntrustPbeCipher(WmSecureString inMaster) {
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
     * Return true if PbeWithSHAAnd3_KeyTripleDES_CBC may be used.  Note unlimited key strength policy is NOT required.
     * @return Returns true always
     * @throws NoSuchAlgorithmException
     */
    public static boolean isUseAllowed() throws NoSuchAlgorithmException {
        return true;
    }

    /**
     * Encrypt the given bytes
     * @param inRawBytes is an array of raw bytes
     * @param inParams should include salt - byte[], cipher iterations - int
     * @return An array of encrypted bytes
     * @throws GeneralSecurityException
     */
	@Override
    public byte[] encrypt(byte[] inRawBytes, Object... inParams)
            throws GeneralSecurityException {
        return convert(Cipher.ENCRYPT_MODE, inRawBytes, (byte[]) inParams[0], 
				(Integer) inParams[1]);
    }

    /**
     * Decrypt the given bytes
     * @param inEncryptedBytes is an array of encrypted bytes
     * @param inParams should include salt - byte[], cipher iterations - int
     * @return Decrypted byte array 
     * @throws GeneralSecurityException
     */
	@Override
    public byte[] decrypt(byte[] inEncryptedBytes, Object... inParams)
            throws GeneralSecurityException {
        return convert(Cipher.DECRYPT_MODE, inEncryptedBytes, (byte[]) inParams[0], 
				(Integer) inParams[1]);
    }

    protected byte[] convert(int mode, byte[] data, byte[] inSalt, int inIters)
            throws GeneralSecurityException {
        byte[] converted = new byte[0];
		Cipher cipher = getCipher(mode, inSalt, inIters);
		converted = cipher.doFinal(data);
        return converted;
    }

    /**
     * Generate the cipher system
     * @param mode
     * @param inSalt
     * @param inIters
     * @return
     * @throws GeneralSecurityException
     */
    private Cipher getCipher(int mode, byte[] inSalt, int inIters) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER, PROVIDER);
		PBEKeyBMP pbeKey = new PBEKeyBMP(master.getChars());
        PBEParameterSpec _pbeParamSpec = new PBEParameterSpec(inSalt, inIters);
		cipher.init(mode, pbeKey, _pbeParamSpec);      
		return cipher;
    }
}
