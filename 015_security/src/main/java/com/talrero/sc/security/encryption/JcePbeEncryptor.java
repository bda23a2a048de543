/*
 * Encrypts and decrypts WmSecureString values with a JcePbeCipher created from a master secret,
 * storing results as Base64 characters. Every call takes a salt and an iteration count that go
 * unchanged to the cipher; encrypt runs bytes through the cipher and then Base64, and decrypt
 * decodes first and decrypts after. Invalid input raises IllegalArgumentException with a localized
 * message naming this class.
 */
package com.talrero.sc.security.encryption;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.codec.encode.BASE64Encoder;
import com.talrero.sc.security.encryption.impl.JcePbeCipher;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

public class JcePbeEncryptor
{

  private static final String NAME = JcePbeEncryptor.class.getName();

  /**
   * Set once from the master in the constructor and reused afterwards.
   */
  private JcePbeCipher                cipher;
  protected BASE64Encoder             base64Encoder;

  public JcePbeEncryptor(WmSecureString inMaster)
  {
    // A null or empty master halts construction, so cipher is never null in a built instance.
    if (null == inMaster || 0 == inMaster.length())
    {
      LocalizedMessage msg = EncryptorsLogger.newMessage("encryption.nullMaster",
          new Object[] { NAME });
      throw new IllegalArgumentException(msg.getMessage());
    }
    cipher = new JcePbeCipher(inMaster);
    base64Encoder = new BASE64Encoder();
  }


  public WmSecureString encrypt(WmSecureString inRawString, byte[] inSaltBytes,
      int inIterations) throws IllegalArgumentException, GeneralSecurityException
  {
    // Only null is refused here; a zero-length value is still encrypted, while decrypt rejects it.
    if (null == inRawString)
    {
      LocalizedMessage msg = EncryptorsLogger.newMessage("encryption.nullEncryptStr", new Object[] { NAME });
      throw new IllegalArgumentException(msg.getMessage());
    }

    // Salt and iterations reach the cipher unchecked, so validating them is left to it.
    byte[] encryptedBytes = cipher.encrypt(inRawString.toByteArray(), inSaltBytes, inIterations);
    char[] encryptedChars = base64Encoder.encodeFromBytes(encryptedBytes);
    return new WmSecureString(encryptedChars);
  }

  public WmSecureString decrypt(WmSecureString inSecureString, byte[] inSaltBytes, int inIterations)
      throws IllegalArgumentException, GeneralSecurityException
  {
    // Null and empty input skip to the exception below.
    if(null != inSecureString && 0 != inSecureString.length())
    {
      String encryptedString = inSecureString.toString();
      // Base64 decoding comes first because encrypt returned encoded characters.
      byte[] data = base64Encoder.decodeToBytes(encryptedString.toCharArray());
      byte[] decryptedBytes = cipher.decrypt(data, inSaltBytes, inIterations);
      
      return new WmSecureString(decryptedBytes);
    }
    LocalizedMessage msg = EncryptorsLogger.newMessage("encryption.nullDecryptStr", new Object[] { NAME });
    throw new IllegalArgumentException(msg.getMessage());
  }
  
  /**
   * Does this execution environment support this Encryptor?
   */
  public boolean isUseAllowed()
    throws IllegalStateException
  {
    boolean rc = false;
    try
    {
      // Static check on the cipher class; the master has no part in it.
      rc = JcePbeCipher.isUseAllowed();
    }
    catch (NoSuchAlgorithmException nsae)
    {
      LocalizedMessage msg = EncryptorsLogger.newMessage("encryption.noCipher", new Object[] { cipher.getCipherName() });
      // NoSuchAlgorithmException is rethrown as an unchecked IllegalStateException naming the
      // cipher, with the original as cause.
      throw new IllegalStateException(msg.getMessage(), nsae);
    }
    return rc;
  }

}
