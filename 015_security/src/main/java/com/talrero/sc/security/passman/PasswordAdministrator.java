package com.talrero.sc.security.passman;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.encryption.Encryptor;

import java.util.Date;

/**
* <p>PasswordAdministrator: a subinterface of PasswordManager which
* adds methods designed to handle administration of the PasswordManager
* software.   </p>
* 
* <p>
* Clients should strive to formulate their code to utilize the basic methods of
* PasswordManager as opposed to the methods added by PasswordAdministrator. Within that 
* regular usage, they should also attempt to reference the manager itself 
* via the PasswordManager interface type, thereby allowing for maximum flexibility in future switching of managers. 
* </p>
*
* @see     PasswordManager
*/
public interface PasswordAdministrator extends PasswordManager {
  //--- Constants ---------------------------------------------------------
  // the subcomponent
  public static final String SUBCOMP_ID = "passMan";
  
  /* 
  * Status codes for the MasterPassword itself. Returned by the method
  * getMasterPasswordState()  
  */
  public static final int MPW_STATE_ACTIVE = 0;
  /**
   * These are compile-time constants, so callers compile the numbers into their own classes.
   * Changing a value means recompiling every caller.
   */
  public static final int MPW_STATE_EXPIRED = 1;
  /**
   * Per getMasterPasswordState, this state means the master is still usable but has entered the
   * expiration warning period.
   */
  public static final int MPW_STATE_EXPIRING_SOON = 2;
  /**
   * This covers a missing master password or a failure while decrypting it.
   */
  public static final int MPW_STATE_INVALID = 3;

  //== Available Methods =========================================================
  // -------------------------------------------------------------------------
  /**
  * Return a string array representing all the currently known handles of the
  * PasswordManager.
  * @return the entire array of managed handles. If no handles, the array is
  *      empty, but still non-null.
  * @exception   PasswordManagerException if the manager is not initialized,
  *              or if there is a problem while interacting with the DataStore.
  */
  public String[] listHandles() throws PasswordManagerException;
  /**
  * Return a string array representing all the currently known handles with the
  * specified prefix.
  * @return the entire array of prefixed names. If no matches, the array is
  *      empty, but still non-null.
  * @exception   PasswordManagerException if the manager is not initialized,
  *              or if there is a problem while interacting with the DataStore.
  */
  public String[] listHandles(String inPrefix) throws PasswordManagerException;
  // -------------------------------------------------------------------------
  /**
  * Return a string array representing all the currently known handles of the
  * PasswordManager that begin with the implementation's internal prefix.
  * @return the entire array of managed handles. If no handles, the array is
  *      empty, but still non-null.
  * @exception   PasswordManagerException if the manager is not initialized,
  *              or if there is a problem while interacting with the DataStore.
  */
  public String[] listInternalHandles() throws PasswordManagerException;
  // -------------------------------------------------------------------------
  /**
  * Return the entire collection of encryptors currently configured with this
  * manager. Note that this should include even older versions of encryptors which
  * may no longer be used actively. Note that if the number of
  * actively configured encryptors is zero, this method will return an empty array,
  * and the default encryption code will be null.
  * @return the entire array of encryptors.
  * @exception   PasswordManagerException if the manager is not initialized,
  *              or if there is a problem while interacting with the DataStore.
  */
  public Encryptor[] getEncryptors() throws PasswordManagerException;
  // -------------------------------------------------------------------------
  /**
  * Provide a new encryption code, making it the active default encryption code.
  * @param       inEncryptor The new default encryptor, which must be one
  *              already registered with the manager.
  * @exception   PasswordManagerException if the manager is not initialized,
  *              or if there is a problem while interacting with the DataStore. 
  */
  public void setDefaultEncryptor(Encryptor inEncryptor)
      throws PasswordManagerException;
  // -------------------------------------------------------------------------
  /**
  * Reset all the passwords known to the manager, re-encrypting them against the
  * current default Encryptor. Note that it is indeed possible to run into
  * a previous masterPassword when doing this, as a Synchronization might have
  * reset the master. As usual, no cleanup will be done in case of failure.
  * @return      the number of handles actively reset.
  * @exception   PasswordManagerException if the manager is not initialized,
  *              or if there is a problem while interacting with the DataStore. 
  */
  public int resetAllPasswords() throws PasswordManagerException;
  // -------------------------------------------------------------------------
  /**
  * Check a provided password against the current MasterPassword. Note that this
  * method does NOT perform any extra functions, such as updating last access
  * times, or automatic reset of passwords. As such, it is safe to use this
  * verification on any values desired.
  * @param       inPassword The password to be compared to the master.
  * @return      true if the specified password is currently the MasterPassword,
  *              false otherwise.
  * @exception   PasswordManagerException if the manager is not initialized,
  *              or if there is a problem while interacting with the DataStore. 
  */
  public boolean verifyMasterPassword(WmSecureString inPassword)
      throws PasswordManagerException;
  // -------------------------------------------------------------------------
  /**
  * Update the MasterPassword, reusing the old password. This implies that the
  * old and new passwords both must be provided.
  * @param       inOldPassword The previous MasterPassword, needed to fetch
  *              old entries for re-encryption.
  * @param       inNewPassword The password to use for the new ProtoPassword.
  * @exception   PasswordManagerException if the manager is not initialized,
  *              or if there is a problem while interacting with the DataStore. 
  */
  public int updateMasterPassword(WmSecureString inOldPassword, WmSecureString inNewPassword)
      throws PasswordManagerException;
  // -------------------------------------------------------------------------
  /**
  * Perform a quick round-trip encrypt/decrypt to make sure that the manager is
  * functional. Useful when setting passwords for defaults.
  * @return      true if the manager is functional for encryption purposes, false
  *              otherwise.
  */
  public boolean sanityCheck();
  // -------------------------------------------------------------------------
  /**
  * Get the number of days between expiring the 
  * master password. The interval itself is kept within the manager, so there is no need to 
  * specify it externally.
  * @return      The number of days between master password expiration, which must be non-negative.
  */
  public int getMasterExpirationInterval();
  // -------------------------------------------------------------------------
  /**
  * Set the number of days between expiring the 
  * master password. The interval itself is kept within the manager, so there is no need to 
  * specify it externally.
  * @param       inInterval The number of days between master password expiration, which must be non-negative.
  */
  public void setMasterExpirationInterval(int inInterval) throws PasswordManagerException;
  // -------------------------------------------------------------------------
  /**
  * Return the date on which the MasterPassword was last accessed. The master is invoked
  * only when passwords are stored or entirely reset.
  * @return      The last accessed date. Note that if there is no master password,
  *              or if the master has never been accessed, null is returned. 
  */
  public Date getMasterLastChangedDate();
  // -------------------------------------------------------------------------
  /**
  * Return the date on which the master password should expire, based on the
  * chidren's Last Access Date plus some fraction of days. If there is no 
  * master password, the date is null.
  * @return      The master's expiration date. If there is no master password,
  *              null is returned. If the interval for the MasterLastAccessInterval
  *              is non-zero, the date returned is current GMT date plus the 
  *              number of days factored as real milliseconds. If the interval is
  *              zero days, the date returned is precisely the midpoint between
  *              when the master was last accessed and when the PasswordManager
  *              currently object exists.
  */
  public Date getMasterExpirationDate();
  // -------------------------------------------------------------------------
  /**
  * Get the current status of the master password. The possible values are
  * more or less self-explanatory, and include:
  * MPW_STATE_ACTIVE: master not expired. 
  * MPW_STATE_EXPIRED: master completed expired, and will not be used for any
  *   further encryption activities. It can still be shifted to an ExpiredMaster,
  *   however.
  * MPW_STATE_EXPIRING_SOON: True if the master password has moved into an
  *   expiration warning period, but no action has been taken to reset it.
  *   The master will expire at midnight of the interval date
  * MPW_STATE_INVALID: the current master password is invalid, potentially
  *   because no password has been created, or because there is an internal error
  *   while decrypting.
  * @return      An integer representing the current condition of the master password.
  * @exception   PasswordManagerException if the manager is not initialized,
  *              or if there is a problem while interacting with the DataStore. 
  */
  public int getMasterPasswordState() throws PasswordManagerException;
  //---------------------------------------------------------------
  /**
  * Rapid decision mechanism to determine if the master password has expired.
  * If there is no master password, or if if has expired, this method will
  * return zero. Otherwise, it will return the number of days
  * until the password expires. Note that in general, the method will return some
  * positive value if the password hasn't expired, either soon or in the distant 
  * future. For DataStore readability reasons, only integral days are returned.
  * However, note that if the master ends out being expired, we may in fact be
  * off by up to one day. 
  * @return      The number of days until the master password expires.
  */
  public int daysToMasterExpiration();

  /**
  * Rapid decision mechanism to determine how many days remain until the 
  * specified date. If the date has expired, zero will be returned. Otherwise,
  * the method will return the number of days
  * until the date expires. Note that in general, the method will return some
  * positive value if the password hasn't expired, either soon or in the distant 
  * future. For DataStore readability reasons, the manager will only return 
  * integral days.
  * @return      The number of days until the master password expires.
  */
  public int daysToMasterExpiration(Date inDate);
}
