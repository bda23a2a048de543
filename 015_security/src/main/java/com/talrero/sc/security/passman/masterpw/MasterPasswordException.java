/*
 * Signals a failure to retrieve, store, reset or validate the master password. Each constructor
 * passes its arguments unchanged to the matching PasswordManagerException constructor, so message
 * lookup by key, bundle name and class loader is handled entirely there.
 * PasswordValidationException extends this type.
 */
package com.talrero.sc.security.passman.masterpw;

import com.talrero.sc.security.passman.PasswordManagerException;

/**
 * Error for failures retrieving, storing, resetting, or validating master password
 * in external store.
 */
public class MasterPasswordException
  extends PasswordManagerException
{
  /**
   * serialized field
   */
  private static final long	serialVersionUID	= -5736238218109904679L;
  
  /**
   * @see PasswordManagerException#PasswordManagerException(String,String,ClassLoader)  
   */
  public MasterPasswordException(String inKey, String inBundleName, ClassLoader inLoader)
  {
    // The key is resolved against inBundleName through inLoader, with no message parameters.
    super(inKey, inBundleName, inLoader);
  }
  
  /**
   * @see PasswordManagerException#PasswordManagerException(String,String,Object,ClassLoader)  
   */
  public MasterPasswordException(String inKey, String inBundleName, Object inParam, ClassLoader inLoader)
  {
    // One parameter object goes to the superclass as a single argument.
    super(inKey, inBundleName, inParam, inLoader);
  }

  /**
   * @see PasswordManagerException#PasswordManagerException(String,String,Object[],ClassLoader)  
   */
  public MasterPasswordException(String inKey, String inBundleName, Object[] inParams, ClassLoader inLoader)
  {
    // Supplies several message parameters at once.
    super(inKey, inBundleName, inParams, inLoader);
  }

  /**
   * @see PasswordManagerException#PasswordManagerException(String,String,Object[],Throwable,ClassLoader)  
   */  
  public MasterPasswordException(String inKey, String inBundleName, Object[] inParams, Throwable inThrow,
	ClassLoader inLoader)
  {
    // Also keeps inThrow as the underlying cause.
    super(inKey, inBundleName, inParams, inThrow, inLoader);
  }

}
