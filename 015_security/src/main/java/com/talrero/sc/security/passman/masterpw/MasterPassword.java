package com.talrero.sc.security.passman.masterpw;

import com.talrero.sc.WmSecureString;

/**
 * Interface to master password for password manager. The master password
 * is used to encrypt the data store that manages entity passwords.
 */
public interface MasterPassword
{
  /**
   * sub-component ID added to password manager exception messages
   */
  public static final String SUBCOMP_ID = "Master Password";
  
  /**
   * string representation of default master password
   */
  public static final String DEFAULT = "manage";
  
  /**
   * Retrieve from external store. Note that this <b>must</b> zero out the password
   * byte array before returning.
   * 
   * @return password
   * @throws MasterPasswordException on retrieve error
   */
  public WmSecureString retrieve()
    throws MasterPasswordException;
  
  /**
   * Retrieve from external store. Note that this <b>must</b> zero out the password
   * byte array before returning.
   * @param useCache when true tell the MPW implementation it is allowed to use a cached value; if false, force retrieval.
   * @return password
   * @throws MasterPasswordException on retrieve error
   */
  public WmSecureString retrieve(boolean useCache)
    throws MasterPasswordException;
  
  /**
   * Store password in external store.
   * Note that this <b>must</b> zero out the password
   * byte array before returning.
   * 
   * @param password
   * @throws MasterPasswordException on store error
   */
  public void store(WmSecureString password)
    throws MasterPasswordException;
  
  /**
   * Check the master password locally to ensure it is sufficiently secure.
   * The password is NOT stored in external store.<br>
   * Note that this should <b>not</b> zero out the password
   * byte array before returning.
   * 
   * @param newPassword to be validated
   * @throws PasswordValidationException if it fails local validation
   * @throws MasterPasswordException on store error
   * @return true if valid and false if it is invalid 
   */
  public boolean validateNewMaster(WmSecureString newPassword)
    throws PasswordValidationException, MasterPasswordException;
  
  /**
   * Reset the master password to the default.
   * 
   * @throws MasterPasswordException on store error
   */
  public void reset()
    throws MasterPasswordException;
  
  /**
   * @return the number of times a user is allowed to try entering the master password before committing to the store's recovery or fail procedure.  
   */
  public int getLoginAttemptsLimit();
  
  /**
   * @return throws MasterPasswordException with details if no further uses of the master password are allowed (typically following repeated failed attempts, or first upgrade),
   * 		 else return true. 
   */
  public boolean isUseAllowed()
  	throws MasterPasswordException;
}
