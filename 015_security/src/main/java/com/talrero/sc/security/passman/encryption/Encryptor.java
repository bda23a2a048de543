package com.talrero.sc.security.passman.encryption;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;

/**
 * <p>Performs encryption and decryption of password values.</p>
 *
 * <p>The algorithm to perform the encryption and decryption
 *    is determined by the implementing class, which must be
 *    transparent to the PasswordManager as well as users of the
 *    PasswordManager.</p>
 *
 * <p>The implementing class must do any necessary initialization
 *    within the constructor because it will be called with no
 *    parameters by the PasswordManager.</p>
 */
public interface Encryptor
{
  /**
   * log/error message subcomponent name
   */
  final String  SUBCOMP_ID  = "Encryptor";

  /**
   * Retrieves a value which uniquely identifies the
   * instance.
   *
   * @return    A value which uniquely identifies the Encryptor.
   */
  String getCode ();


  /**
   * Determines whether or not this encryption algorithm is usable in the
   * current environment. The reason for not being usable could be that the
   * environment does not support strong cryptography, and the encryptor
   * uses a key length which would require such support.
   *
   * @return   True if this encryption algorithm is available for then given deployment environment.
   * @throws   EncryptionException    Thrown if encryption facilities are not available.
   */
  boolean isUseAllowed () throws EncryptionException;


  /**
   * Encrypts the given password value into a PasswordWrapper
   * object.
   *
   * @param     inUser      The user ID associated with the password.
   * @param     inPassword  The password to encrypt.
   * @return    The PasswordWrapper which represents the password.
   * @throws    EncryptionException   Thrown if there are any problems
   *            while encrypting the value.
   */
  PasswordWrapper encrypt
    (
    WmSecureString    inUser,
    WmSecureString    inPassword
    )
    throws EncryptionException;

  /**
   * Decrypts the given password value from the given PasswordWrapper
   * object and returns it as a WmSecureString.
   *
   * @param     inWrapper   The PasswordWrapper to decode.
   * @param     inUser      The user ID associated with the password.
   * @return    The WmSecureString which represents the password.
   * @throws    EncryptionException   Thrown if there are any problems
   *            while decrypting the PasswordWrapper.
   */
  WmSecureString decrypt
    (
    PasswordWrapper   inWrapper,
    WmSecureString    inUser
    )
    throws EncryptionException;

  /**
   * Return a name that describes the cipher/algorithm used by this encryptor.
   *
   * @return The name of the cipher.
   */
  String getCipherName ();
}
