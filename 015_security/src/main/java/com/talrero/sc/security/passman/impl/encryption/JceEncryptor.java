package com.talrero.sc.security.passman.impl.encryption;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.encryption.impl.JcePbeCipher;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

/**
 * The JCE (Java Cryptography Extension) encryption scheme, using a password-based
 * cipher with a configurable iteration count and a random salt per encryption.
 */
public class JceEncryptor extends BaseEncryptor
{
    
    /**
     * Default scheme code. Every error message and log parameter uses this constant, even when a
     * subclass constructor passes another code to setCode.
     */
    public static final String ENC_CODE = "PbeSha1Etc";
    
    /**
     * Starting count, and the fallback setIterationCount uses for input it cannot parse or that is
     * not positive.
     */
    private final int DEFAULT_ITERATION_COUNT = 2048;
    
    /**
     * Number of iterations
     */
    private int iterationCount = DEFAULT_ITERATION_COUNT;
    
    public JceEncryptor()
    {
        // A null salt is fine because the salt argument is ignored; see getSalt.
        this(null, ENC_CODE);
    }
    
    public JceEncryptor(byte[] salt)
    {
        this(salt, ENC_CODE);
    }
    
    /**
     * Creates an encryptor with the given encryptor code.
     *
     * @param inSalt Salt; not used, as a random salt is generated for every encryption.
     * @param inEncCode EncryptorCode to use (config. or data file)
     */
    protected JceEncryptor(byte[] inSalt, String inEncCode)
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
     * This empty array becomes the default salt when a wrapper carries none.
     */
    public byte[] getSalt()
    {
        // All JCE Pbe encryptors use dynamic salt
        return new byte[0];
    }
    
    public void setSalt(byte[] inSalt)
    {
        // All JCE Pbe encryptors use dynamic salt
    }
    
    public String getEncodedSalt()
    {
        // All JCE Pbe encryptors use dynamic salt
        return "";
    }
    
    public void setEncodedSalt(String inSalt)
    {
        // All JCE Pbe encryptors use dynamic salt
    }
    
    public int getIterationCount()
    {
        return this.iterationCount;
    }
    
    /**
     * Takes the count as text. "4096" gives 4096. "abc" or null gives 2048, because
     * Integer.parseInt throws NumberFormatException. "0" and "-5" parse but are then reset to
     * 2048.
     */
    public void setIterationCount(String inIters)
    {
        try
        {
            this.iterationCount = Integer.parseInt(inIters);
        }
        catch (NumberFormatException e)
        {
            final Object[] params = {ENC_CODE,inIters,String.valueOf(DEFAULT_ITERATION_COUNT)};
            _logger.log(Level.FINE, "ence.badIterStr", params);
            iterationCount =  DEFAULT_ITERATION_COUNT;
        }
        // Checked after parsing because Integer.parseInt accepts zero and negative numbers.
        if (this.iterationCount <= 0)
        {
            final Object[] params = {ENC_CODE,String.valueOf(iterationCount),String.valueOf(DEFAULT_ITERATION_COUNT)};
            _logger.log(Level.FINE, "ence.badIterCount", params);
            this.iterationCount =  DEFAULT_ITERATION_COUNT;
        }
    }

    @Override
    public PasswordWrapper encrypt(WmSecureString inBuff, WmSecureString inMaster)
        throws EncryptionException
    {
        if (inBuff == null)
        {
            throw new EncryptionException("ence.encryptNullStr", BUNDLE_NAME, ENC_CODE, LOADER);
        }
        if (inMaster == null)
        {
            throw new EncryptionException("ence.encryptNullKey", BUNDLE_NAME, ENC_CODE, LOADER);
        }
        // A new 16-byte salt on every call makes equal plaintexts encrypt differently. It is kept
        // as text in the wrapper so decrypt can recover it.
        byte[] saltBytes = randomBytes(16);
        String saltStr = bytesToString(saltBytes);
        
        // Fetch the configured iteration count
        int iters = getIterationCount();
        JcePbeCipher cipher = new JcePbeCipher(inMaster);
        byte[] encryptedBytes = null;

        try
        {
            encryptedBytes = cipher.encrypt(inBuff.toByteArray(), saltBytes, iters);
        }
        catch (GeneralSecurityException gse)
        {
            final String[] params =
                new String[] { "JceEncryptor#encrypt", gse.getClass().getName(), gse.getMessage() };
            // The supplier delays building the message until SEVERE logging is enabled.
            _logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage()); 
            // The original exception is kept as the cause.
            throw new EncryptionException("ence.wrapped", BUNDLE_NAME, gse, LOADER);
        }
        char[] encryptedChars = base64Encoder.encodeFromBytes(encryptedBytes);
        // The wrapper records getCode() rather than ENC_CODE, along with the salt and count used
        // here. Changing the configured count later does not affect decrypting this value.
        return new PasswordWrapper(new WmSecureString(encryptedChars),
            getCode(), saltStr, iters);
    }

    @Override
    public WmSecureString decrypt(PasswordWrapper inWrapper, WmSecureString inMaster)
        throws EncryptionException
    {
        // The key is checked before the wrapper, the reverse of encrypt. If both are null, the key
        // error is the one reported.
        if (inMaster == null)
        {
            throw new EncryptionException("ence.decryptNullKey", BUNDLE_NAME, ENC_CODE, LOADER);
        }
        if (inWrapper == null)
        {
            throw new EncryptionException("ence.decryptNullWrapper", BUNDLE_NAME, ENC_CODE, LOADER);
        }
        String encryptedString = inWrapper.getPassword();
        byte[] data = base64Encoder.decodeToBytes(encryptedString.toCharArray());
        
        // Salt and count come from the wrapper. If it lacks them, the empty salt and the currently
        // configured count are used instead.
        byte[] saltBytes = extractSaltBytes(inWrapper);
        int iters = extractIterationCount(inWrapper);
        
        byte[] decryptedBytes = new byte[0];
        // Null or empty decoded data skips the cipher and returns an empty string, so no key check
        // happens for it.
        if (data != null && data.length > 0)
        {
            JcePbeCipher cipher = new JcePbeCipher(inMaster);
            try
            {
                decryptedBytes = cipher.decrypt(data, saltBytes, iters);
            }
            catch (GeneralSecurityException gse)
            {
                final String[] params =
                    new String[] { "JceEncryptor#decrypt", gse.getClass().getName(), gse.getMessage() };
                _logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage());
                throw new EncryptionException("ence.wrapped", BUNDLE_NAME, gse, LOADER);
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
            rc = JcePbeCipher.isUseAllowed();
        }
        catch ( NoSuchAlgorithmException nsae )
        {
            Object[] parms = { ENC_CODE, getCipherName() };
            throw new EncryptionException( 
                    "encryption.noCipher", 
                    BUNDLE_NAME, 
                    parms, 
                    nsae, 
                    LOADER);    
        }
        return rc;
    }

    @Override
    public String getCipherName()
    {
        // The cipher is built with a placeholder key only to ask it for its name.
        return new JcePbeCipher(new WmSecureString("dummy")).getCipherName();
    }

    /**
     * Utility method to extract a byte array representing a salt value from the 
     * given PasswordWrapper, using the salt of this encryptor as the default value.
     *
     * @param inWrapper PasswordWrapper from which to extract a salt value
     *              
     * @return byte-array representing the salt value contained in the given wrapper.
     *            
     * @see BaseEncryptor#extractSaltBytes(PasswordWrapper, byte[])
     */
    private byte[] extractSaltBytes(PasswordWrapper inWrapper)
    {
        return extractSaltBytes(inWrapper, this.getSalt());
    }
    
    /**
     * Utility method to extract an iteration count value from the 
     * given PasswordWrapper, using the iteration count of this encryptor
     * as the default value.
     *
     * @param inWrapper PasswordWrapper from which to extract an iteration count value
     *              
     * @return the iteration count contained in the given wrapper.
     *            
     * @see BaseEncryptor#extractIterationCount(PasswordWrapper, int)
     */
    private int extractIterationCount(PasswordWrapper inWrapper)
    {
        return extractIterationCount(inWrapper, this.getIterationCount());
    }

}
