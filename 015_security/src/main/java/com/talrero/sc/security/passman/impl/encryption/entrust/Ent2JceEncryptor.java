package com.talrero.sc.security.passman.impl.encryption.entrust;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.encryption.impl.EntrustPbeCipher;
import com.talrero.sc.security.encryption.impl.JcePbeCipher;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;
import com.talrero.sc.security.passman.impl.encryption.BaseEncryptor;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

/**
 * Encryptor for the EntrustPbePlus scheme. Encrypts with the Entrust PBE cipher;
 * decrypts with the JCE PBE cipher first and falls back to the Entrust PBE cipher.
 */
public class Ent2JceEncryptor extends BaseEncryptor
{ 
    /**
     * CIPHER and ALT_CIPHER are used only as parameters of the fallback warning.
     */
    private final String CIPHER = "JcePbe";       // name of the cipher for encryption
    private final String ALT_CIPHER = "EntrustPbeCipher";  // cipher to fall back on
    /**
     * This is an instance constant with no constructor taking a code, so this encryptor's code
     * cannot be changed by a subclass.
     */
    private final String ENC_CODE = "EntrustPbePlus";  // the internal code to describe the encryptor
    /**
     * Fallback setIterationCount uses for input it cannot parse or that is not positive.
     */
    private final int DEFAULT_ITERATION_COUNT = 2048;
    
    private int _iterationCount = DEFAULT_ITERATION_COUNT;
    

    public Ent2JceEncryptor()
    {
        // A null salt is fine because the salt argument is ignored.
        this(null);
    }

    /**
     * Constructor that accepts a salt.
     * 
     * @param salt Salt; not used, as a random salt is generated for every encryption.
     */
    
    public Ent2JceEncryptor(byte[] salt)
    {
        // The code is always EntrustPbePlus. If setCode rejects it, that is only logged and
        // construction still completes.
        try
        {
            // setCode makes sure the given code is valid, throwing
            // an exception if not
            setCode(ENC_CODE);
        }
        catch (EncryptionException ee)
        {
            // Should never see this
            _logger.log(Level.SEVERE,"enc.never", ENC_CODE);
        }
    }

    /**
     * This empty array becomes the default salt when a wrapper carries none.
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

    public int getIterationCount()
    {
        return _iterationCount;
    }

    /**
     * "4096" is kept. "abc" or null gives 2048, because Integer.parseInt throws
     * NumberFormatException. "0" and "-5" parse but are then reset to 2048.
     */
    public void setIterationCount(String inIters)
    {
        try
        {
            _iterationCount = Integer.parseInt(inIters);
        }
        catch (NumberFormatException e)
        {
            final Object[] params = {ENC_CODE,inIters,String.valueOf(DEFAULT_ITERATION_COUNT)};
            _logger.log(Level.FINE, "ence.badIterStr", params);
            _iterationCount =  DEFAULT_ITERATION_COUNT;
        }
        // Checked after parsing because Integer.parseInt accepts zero and negative numbers.
        if (_iterationCount <= 0)
        {
            final Object[] params = {ENC_CODE,String.valueOf(_iterationCount),String.valueOf(DEFAULT_ITERATION_COUNT)};
            _logger.log(Level.FINE, "ence.badIterCount", params);
            _iterationCount =  DEFAULT_ITERATION_COUNT;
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
        // A new 16-byte salt on every call makes equal plaintexts encrypt differently. The wrapper
        // carries it so decrypt can recover it.
        byte[] saltBytes = randomBytes(16);
        
        // Fetch the configured iteration count
        int iters = getIterationCount();
        // Encryption always uses the Entrust cipher. Decrypt tries the JCE cipher first and only
        // then the Entrust one.
        EntrustPbeCipher cipher = new EntrustPbeCipher(inMaster);
        
        byte[] encryptedBytes = null;

        try
        {
            encryptedBytes = cipher.encrypt(inBuff.toByteArray(), saltBytes, iters);
        }
        catch (GeneralSecurityException gse)
        {
            final String[] params =
                new String[] { "Ent2JceEncryptor#encrypt", gse.getClass().getName(), gse.getMessage() };
            _logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage()); 
            throw new EncryptionException("ence.wrapped", BUNDLE_NAME, gse, LOADER);
        }

        char[] encryptedChars = base64Encoder.encodeFromBytes(encryptedBytes);
        String encryptedString = new String(encryptedChars);
        
        String saltStr = bytesToString(saltBytes);
        
        // The wrapper records the salt and count used here, so changing the configured count later
        // does not affect decrypting this value.
        return new PasswordWrapper(encryptedString, getCode(), saltStr, iters);
    }
    
    @Override
    public WmSecureString decrypt(PasswordWrapper inWrapper, WmSecureString inMaster)
        throws EncryptionException
    {
        // The key is checked before the wrapper, the reverse of encrypt.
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
        
        byte[] returnBytes = new byte[0];

        // Null or empty decoded data skips both ciphers and returns an empty string.
        if (data != null && data.length > 0)
        {
            try
            {
                // The internal decrypt ignores the message argument.
                returnBytes = decrypt(data, inMaster, saltBytes, iters, "error decrypting");
            }
            catch (GeneralSecurityException gse)
            {
                final String[] params =
                    new String[] { "Ent2JceEncryptor#decrypt", gse.getClass().getName(), gse.getMessage() };
                _logger.log(Level.SEVERE, () -> newMessage("enc.except", params).getMessage()); 
                throw new EncryptionException("ence.wrapped", BUNDLE_NAME, gse, LOADER);
            }
        }
        return new WmSecureString(returnBytes);
    }

    /**
     * Internal decryption method. Tries the JCE PBE cipher first and falls back
     * to the Entrust PBE cipher. The error message argument is not used.
     */
    protected byte[] decrypt(byte[] data, WmSecureString inMaster, byte[] inSalt,
        int inIters, String errorMsg)
        throws EncryptionException, GeneralSecurityException
    {
        byte[] returnBytes = new byte[0];
        
        // Use the JcePbeCipher first; if it fails, fall back to the EntrustPbeCipher.
        JcePbeCipher cipher = new JcePbeCipher(inMaster);
        try
        {
            returnBytes = cipher.decrypt(data, inSalt, inIters);
        }
        catch (GeneralSecurityException ee)
        {
            // log at warning level that the jce scheme has failed.
            _logger.log(Level.WARNING, "ence.jceFail", 
                new String[]{CIPHER, ALT_CIPHER});
            
            // The fallback uses the same key, salt and count. If it also fails, its exception goes
            // to the caller.
            EntrustPbeCipher altCipher = new EntrustPbeCipher(inMaster);
            returnBytes = altCipher.decrypt(data, inSalt, inIters);
        }
        
        return returnBytes;
    }
    
    
    @Override
    public boolean isUseAllowed() throws EncryptionException
    {
        boolean rc = false;
        
        try 
        {
            // Only the Entrust cipher is checked, although decrypt may also use the JCE cipher.
            rc = EntrustPbeCipher.isUseAllowed();
        }
        catch ( NoSuchAlgorithmException nsae )
        {
            Object[] parms = { getCode(), getCipherName() };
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
        return new EntrustPbeCipher(new WmSecureString("dummy")).getCipherName();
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
        return extractIterationCount(inWrapper, getIterationCount());
    }
}
