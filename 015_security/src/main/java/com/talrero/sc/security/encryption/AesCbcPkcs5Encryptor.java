/*
 * Wraps an AesCbcPkcs5Cipher, built once from a master secret, so callers can encrypt and decrypt
 * WmSecureString values held as Base64 text. encrypt turns the value into bytes, runs the cipher
 * with the caller's IV and Base64-encodes the result; decrypt runs the same steps backwards. Bad
 * input raises IllegalArgumentException with a localized message naming this class, and
 * isUseAllowed reports whether the runtime offers the cipher.
 */
package com.talrero.sc.security.encryption;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.codec.encode.BASE64Encoder;
import com.talrero.sc.security.encryption.impl.AesCbcPkcs5Cipher;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

public class AesCbcPkcs5Encryptor
{

  private static final String NAME = AesCbcPkcs5Encryptor.class.getName();

  /**
   * Built in the constructor and reused by every encrypt and decrypt call on this instance.
   */
  private AesCbcPkcs5Cipher           cipher;
  protected BASE64Encoder             base64Encoder;

  public AesCbcPkcs5Encryptor(WmSecureString inMaster)
  {
    // A null or empty master is refused before the cipher exists, so cipher is non-null in every
    // constructed instance.
    if (null == inMaster || 0 == inMaster.length())
    {
      LocalizedMessage msg = EncryptorsLogger.newMessage("encryption.nullMaster",
          new Object[] { NAME });
      throw new IllegalArgumentException(msg.getMessage());
    }
    cipher = new AesCbcPkcs5Cipher(inMaster);
    base64Encoder = new BASE64Encoder();
  }

  public WmSecureString encrypt(
      WmSecureString inRawString, 
      byte[] inInitVectorBytes)
      throws IllegalArgumentException, 
      GeneralSecurityException,
      UnsupportedEncodingException
  {
    // Only null is refused; an empty value is still encrypted, whereas decrypt also rejects zero
    // length.
    if(null==inRawString)
    {
      LocalizedMessage msg = EncryptorsLogger.newMessage("encryption.nullEncryptStr",
          new Object[] { NAME });
        throw new IllegalArgumentException(msg.getMessage());
    }

    // The IV travels as the sole element of the cipher's parameter array, and decrypt passes it in
    // the same shape.
    byte[] encryptedBytes = cipher.encrypt(inRawString.toByteArray(), new Object[]{inInitVectorBytes});
    char[] encryptedChars = base64Encoder.encodeFromBytes(encryptedBytes);
    return new WmSecureString(encryptedChars);
  }
  
  public WmSecureString decrypt(
      WmSecureString inSecureString,
      byte[] inInitVectorBytes)
      throws IllegalArgumentException,
      GeneralSecurityException,
      UnsupportedEncodingException
  {
    if (null != inSecureString && 0 != inSecureString.length())
    {
      // The stored value is the Base64 text made by encrypt, so it is read back as characters
      // before decoding.
      String encryptedString = inSecureString.toString();
      byte[] data = base64Encoder.decodeToBytes(encryptedString.toCharArray());
      byte[] decryptedBytes = cipher.decrypt(data, new Object[]{inInitVectorBytes});
      return new WmSecureString(decryptedBytes);
    }
    LocalizedMessage msg = EncryptorsLogger.newMessage("encryption.nullDecryptStr",
        new Object[] { NAME });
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
      // The check is static on the cipher class and does not depend on this instance's master.
      rc = AesCbcPkcs5Cipher.isUseAllowed();
    }
    catch (NoSuchAlgorithmException nsae)
    {
      LocalizedMessage msg = EncryptorsLogger.newMessage("encryption.noCipher",
          new Object[] { cipher.getCipherName() });
      // NoSuchAlgorithmException becomes an unchecked IllegalStateException that names the cipher
      // and keeps the original as its cause.
      throw new IllegalStateException(msg.getMessage(), nsae);
    }
    return rc;
  }
}
