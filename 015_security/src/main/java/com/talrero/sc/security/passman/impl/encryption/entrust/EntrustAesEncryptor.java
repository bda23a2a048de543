package com.talrero.sc.security.passman.impl.encryption.entrust;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.encryption.impl.EntrustAesCipher;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;
import com.talrero.sc.security.passman.impl.encryption.BaseEncryptor;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

/**
 * This class represents the EntrustAes encryption scheme.
 */
public class EntrustAesEncryptor extends BaseEncryptor
{
    /**
     * Default scheme code. Every error message uses this constant, even when a subclass
     * constructor passes another code to setCode.
     */
    public static final String ENC_CODE = "EntrustAes";

    /*
     * Iteration count stored in every password wrapper
     */
    private final int DEFAULT_ITERATION_COUNT = 1;


    public EntrustAesEncryptor()
    {
        // A null salt is fine because a fresh IV is generated on each encryption.
        this(null, ENC_CODE);
    }

    /**
     * Constructor that accepts a salt.
     * 
     * @param salt Salt; not used, as a random IV is generated for every encryption.
     */
    public EntrustAesEncryptor(byte[] salt)
    {
        this(salt, ENC_CODE);
    }

    /**
     * Creates an encryptor with the given encryptor code.
     * 
     * @param inSalt Salt; not used, as a random IV is generated for every encryption.
     * @param inEncCode EncryptorCode to internalize
     */
    protected EntrustAesEncryptor(byte[] inSalt, String inEncCode)
    {
        // A rejected code is only logged, so building the encryptor never fails here.
        try
        {
            // setCode makes sure the given code is valid, throwing
            // an exception if not
            setCode(inEncCode);
        }
        catch (EncryptionException ee)
        {
            // Should never see this
            _logger.log(Level.SEVERE,"enc.never", inEncCode);
        }
    }

    /**
     * This empty array becomes the default IV when a wrapper carries none.
     */
    public byte[] getSalt()
    {
        // All Entrust encryptors use dynamic salt
        return new byte[0];
    }

    public void setSalt(byte[] inSalt)
    {
        // All Entrust encryptors use dynamic salt
    }

    public String getEncodedSalt()
    {
        // All Entrust encryptors use dynamic salt
        return "";
    }

    public void setEncodedSalt(String inSalt)
    {
        // All Entrust encryptors use dynamic salt
    }

    @Override
    public PasswordWrapper encrypt(WmSecureString inBuff, WmSecureString inMaster)
        throws EncryptionException
    {
        if (inBuff == null)
        {
            throw new EncryptionException("ence.encryptNullStr", BUNDLE_NAME, ENC_CODE,
                LOADER);
        }
        if (inMaster == null)
        {
            throw new EncryptionException("ence.encryptNullKey", BUNDLE_NAME, ENC_CODE,
                LOADER);
        }

        // A new 16-byte IV on every call makes equal plaintexts encrypt differently. The wrapper's
        // salt field carries it to decrypt.
        byte[] ivBytes = randomBytes(16);
        String ivStr = bytesToString(ivBytes);

        EntrustAesCipher cipher = new EntrustAesCipher(inMaster);
        
        byte[] encryptedBytes = null;
        try
        {
            // The IV is passed as the only element of the cipher's parameter array.
            encryptedBytes = cipher.encrypt(inBuff.toByteArray(), new Object[] { ivBytes });
        }
        catch (GeneralSecurityException | UnsupportedEncodingException e)
        {
            final String[] params =
                new String[] { "EntrustAesEncryptor#encrypt", e.getClass().getName(), e.getMessage() };
            _logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage());
            throw new EncryptionException("ence.wrapped", BUNDLE_NAME, e, LOADER);
        }

        char[] encryptedChars = base64Encoder.encodeFromBytes(encryptedBytes);

        // The iteration count written is always 1. Decrypt ignores it.
        PasswordWrapper returnVal = new PasswordWrapper(new WmSecureString(encryptedChars),
            getCode(), ivStr, DEFAULT_ITERATION_COUNT);
        return returnVal;
    }

    @Override
    public WmSecureString decrypt(PasswordWrapper inWrapper, WmSecureString inMaster)
        throws EncryptionException
    {
        // The key is checked before the wrapper, the reverse of encrypt. If both are null, the key
        // error is the one reported.
        if (inMaster == null)
        {
            throw new EncryptionException("ence.decryptNullKey", BUNDLE_NAME, ENC_CODE,
                LOADER);
        }

        if (inWrapper == null)
        {
            throw new EncryptionException("ence.decryptNullWrapper", BUNDLE_NAME, ENC_CODE,
                LOADER);
        }

        String encryptedString = inWrapper.getPassword();
        byte[] data = base64Encoder.decodeToBytes(encryptedString.toCharArray());

        // The IV comes from the wrapper's salt field. Without one, the empty array from getSalt is
        // used.
        byte[] ivBytes = extractIvBytes(inWrapper);

        byte[] decryptedBytes = new byte[0];

        // Null or empty decoded data skips the cipher and returns an empty string, so no key check
        // happens for it.
        if (data != null && data.length > 0)
        {
            EntrustAesCipher cipher = new EntrustAesCipher(inMaster);
            try
            {
                decryptedBytes = cipher.decrypt(data, new Object[] { ivBytes });
            }
            catch (GeneralSecurityException | UnsupportedEncodingException e)
            {
                final String[] params =
                    new String[] { "EntrustAesEncryptor#decrypt", e.getClass().getName(), e.getMessage() };
                _logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage());
                throw new EncryptionException("ence.wrapped", BUNDLE_NAME, e, LOADER);
            }
        }
        return new WmSecureString(decryptedBytes);
    }

    @Override
    public boolean isUseAllowed() throws EncryptionException
    {
        boolean rc = false;

        try
        {
            // A missing algorithm comes out as an EncryptionException, not as false.
            rc = EntrustAesCipher.isUseAllowed();
        }
        catch (NoSuchAlgorithmException nsae)
        {
            Object[] parms = { ENC_CODE, getCipherName() };
            throw new EncryptionException("encryption.noCipher", BUNDLE_NAME, parms, nsae,
                LOADER);
        }
        return rc;
    }

    @Override
    public String getCipherName()
    {
        // The cipher is built with a placeholder key only to ask it for its name.
        return new EntrustAesCipher(new WmSecureString("dummy")).getCipherName();
    }


    /**
     * Utility method to extract a byte array representing an initialization vector 
     * value from the given PasswordWrapper, using the salt of this encryptor as the
     * default value.
     *
     * @param inWrapper PasswordWrapper from which to extract a IV value
     *              
     * @return byte-array representing the IV value contained in the given wrapper.
     *            
     * @see BaseEncryptor#extractSaltBytes(PasswordWrapper, byte[])
     */
    private byte[] extractIvBytes(PasswordWrapper inWrapper)
    {
        return extractSaltBytes(inWrapper, this.getSalt());
    }
}
