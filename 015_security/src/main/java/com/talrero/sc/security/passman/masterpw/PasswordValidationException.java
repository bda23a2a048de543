/*
 * Marks a new master password that fails local validation, as declared by
 * MasterPassword.validateNewMaster. Because it extends MasterPasswordException, a catch for the
 * parent type also catches this one, so a handler for validation failures must come first.
 */
package com.talrero.sc.security.passman.masterpw;

/**
 * Error for master password validation failure.
 */
public class PasswordValidationException
  extends MasterPasswordException
{
  /**
   * serialized field
   */
  private static final long	serialVersionUID	= -5736238218109904679L;
  
  /**
   * @see MasterPasswordException#MasterPasswordException(String,String,ClassLoader)  
   */
  public PasswordValidationException(String inKey, String inBundleName, ClassLoader inLoader)
  {
    // Each constructor forwards its arguments unchanged to the same-shaped parent constructor.
    super(inKey, inBundleName, inLoader);
  }
  
  /**
   * @see MasterPasswordException#MasterPasswordException(String,String,Object,ClassLoader)  
   */
  public PasswordValidationException(String inKey, String inBundleName, Object inParam, ClassLoader inLoader)
  {
    // One parameter object for the message.
    super(inKey, inBundleName, inParam, inLoader);
  }

  /**
   * @see MasterPasswordException#MasterPasswordException(String,String,Object[],ClassLoader)  
   */
  public PasswordValidationException(String inKey, String inBundleName, Object[] inParams, ClassLoader inLoader)
  {
    // An array of message parameters.
    super(inKey, inBundleName, inParams, inLoader);
  }

  /**
   * @see MasterPasswordException#MasterPasswordException(String,String,Object[],Throwable,ClassLoader)  
   */  
  public PasswordValidationException(String inKey, String inBundleName, Object[] inParams, Throwable inThrow,
	ClassLoader inLoader)
  {
    // Adds inThrow as the cause.
    super(inKey, inBundleName, inParams, inThrow, inLoader);
  }

}
