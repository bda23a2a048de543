package com.talrero.sc.security.passman;

import com.talrero.sc.WmSecureString;

/**
* <p>Password Management System: creates services for storing a User's password,
* encrypted with their MasterPassword, in the DataStore.</p>
* 
* <p>
* Clients should strive to formulate their code to utilize this
* interface, as opposed to actual implementation. In that way, they can also 
* attempt to reference the manager itself via the PasswordManager type, thereby 
* allowing for maximum flexibility in future switching of managers. </p>
*
* @see PasswordAdministrator
*/
public interface PasswordManager {

  // the subcomponent
  public static final String SUBCOMP_ID = "passMan";

  //== Available Methods =========================================================
  // ------------------------------------------------------------------------------
  /**
  * Obtain the prefix string used to distinguish internal handles from
  * client-provided ones. <b>No</b> handle stored on the System's instance of 
  * PassMan may start with this prefix when retrieved, only when being initially 
  * stored.
  * @return      the Prefix to be used for internal handles.
  */
  public String adminHandlePrefix();

  // -------------------------------------------------------------------------
  /**
  * Obtain a string describing the sources of the various properties themselves. 
  * This is an internal item used for debugging purposes. The return value 
  * <b>should not</b> have actual value for a user.
  * @return      a string describing how the manager was constructed.
  */
  public String getConfigurationId();

  // -------------------------------------------------------------------------
  /**
  * Store the specified password in the DataStore as the password to be used
  * in conjunction with a stored context. Note that the handle must not be null, and
  * it must not begin with the manager's internal prefix.
  * @param       inHandle The handle for the password to be retrieved.
  * @param       inPassword the UserPassword to be stored.
  * @return      true if the password has been updated, false if by some chance we added it.
  * @exception   PasswordManagerException if the manager is not initialized, the handle
  *              is illegal, or if there is a problem while interacting with the DataStore.
  */
  public boolean storePassword(String inHandle, WmSecureString inPassword)
    throws PasswordManagerException;

  // -------------------------------------------------------------------------
  /**
  * Store the specified password in the DataStore as the password to be used
  * in conjunction with a stored context, using the specified encryption code.
  * Note that the handle must not be null, and
  * it must not begin with the manager's internal prefix.
  * @param       inHandle The handle for the password to be retrieved.
  * @param       inPassword the UserPassword to be stored.
  * @param       inEncCode the encryption code to use for that password.
  * @return      true if the password has been updated, false if by some chance we added it.
  * @exception   PasswordManagerException if the manager is not initialized, the handle
  *              is illegal, or if there is a problem while interacting with the DataStore.
  */
  public boolean storePassword(String inHandle, WmSecureString inPassword,
    String inEncCode) throws PasswordManagerException;

  // -------------------------------------------------------------------------
  /**
  * Retrieve a clear-text version of the password stored with reference to the
  * indicated handle. Note that the handle must not be null, and
  * it must not begin with the manager's internal prefix.
  * @param       inHandle The handle for the password to be retrieved.
  * @return      the clear-text password, or null if the handle is not set.
  * @exception   PasswordManagerException if the manager is not initialized, the handle
  *              is illegal, or if there is a problem while interacting with the DataStore.
  */
  public WmSecureString retrievePassword(String inHandle)
      throws PasswordManagerException;

  // -------------------------------------------------------------------------
  /**
  * Retrieve the encryption code used to store the password stored with reference
  * to the indicated handle. Note that the handle must not be null, and
  * it must not begin with the manager's internal prefix.
  * @param       inHandle The handle for the password to be retrieved.
  * @return      the encryption code, or null if the handle is not set.
  * @exception   PasswordManagerException if the manager is not initialized, the handle
  *              is illegal, or if there is a problem while interacting with the DataStore.
  */
  public String retrieveEncryptionCode(String inHandle)
      throws PasswordManagerException;

  // -------------------------------------------------------------------------
  /**
  * Remove a password from the manager. If the handle isn't being reset, a
  * warning log entry will be cut, but no exception will be thrown.
  * @param       inHandle The handle for the password to be removed.
  * @return      true if the handle was actually removed, false otherwise.
  * @exception   PasswordManagerException if the manager is not initialized, the handle
  *              is illegal, or if there is a problem while interacting with the DataStore.
  */
  public boolean removePassword(String inHandle)
      throws PasswordManagerException;

  // -------------------------------------------------------------------------
  /**
  * Perform a test to see if the manager is actively maintaining a handle in
  * the manager. If not, return false. Note that this method must <b> NOT </b>
  * throw an exception if everything is fine: an error should be signalled as an
  * internal error, and returned as false.
  * @param       inHandle The handle for the password to be tested.
  * @return      true if the handle is being used by the manager, false otherwise
  *              regardless of error conditions.
  */
  public boolean handleInUse(String inHandle);


}
