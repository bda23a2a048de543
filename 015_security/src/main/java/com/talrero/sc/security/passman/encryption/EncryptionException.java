/*
 * Exception for encryption and decryption failures, declared by the Encryptor methods
 * isUseAllowed, encrypt and decrypt. It extends PasswordManagerException directly, not
 * DataStorageException, so handlers written for data-store errors do not catch it. Each
 * constructor forwards its arguments unchanged to the matching superclass constructor.
 */
package com.talrero.sc.security.passman.encryption;

import com.talrero.sc.security.passman.PasswordManagerException;

/**
 * Signals an error during encryption or decryption of a password value.
 */
public class EncryptionException
  extends PasswordManagerException
{
  private static final long serialVersionUID = -5736238218109904679L;

  public EncryptionException
    (
    final String  inKey,
    final String  inBundleName,
    final ClassLoader inLoader
    )
  {
    super(inKey, inBundleName, inLoader);
  }

  public EncryptionException
    (
    final String  inKey,
    final String  inBundleName,
    final Object  inParam,
    final ClassLoader inLoader
    )
  {
    super(inKey, inBundleName, inParam, inLoader);
  }

  public EncryptionException
    (
    final String    inKey,
    final String    inBundleName,
    final Object[]  inParams,
    final ClassLoader inLoader
    )
  {
    super(inKey, inBundleName, inParams, inLoader);
  }

  /**
   * Only constructor here that also passes an underlying Throwable to the superclass, for wrapping
   * a failure raised by a lower-level call.
   */
  public EncryptionException
    (
    final String    inKey,
    final String    inBundleName,
    final Object[]  inParams,
    final Throwable inThrow,
    final ClassLoader inLoader
    )
  {
    super(inKey, inBundleName, inParams, inThrow, inLoader);
  }
}
