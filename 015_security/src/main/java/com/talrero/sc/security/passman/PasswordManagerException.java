/*
 * Defines the password manager's localized exception: each constructor passes a resource key,
 * bundle name and class loader, with optional message parameters and a cause, to
 * LocalizedException, which builds the message from the bundle.
 */
package com.talrero.sc.security.passman;

import com.talrero.sc.l10n.LocalizedException;

/**
* PasswordManagerException: generic exception thrown by the PasswordManager. Note that the exception
* itself is fully localized, and must be intialized with a specific key to be used to retrieve the
* error message from within the resource bundle.
*/
public class PasswordManagerException extends LocalizedException {
  /**
   * Fixed stream identifier; changing it stops earlier serialized instances of this exception from
   * deserializing.
   */
  private static final long serialVersionUID = -1319333137566001182L;

  // instances
  public PasswordManagerException(String inKey, 
                                String inBundleName, 
                                ClassLoader inLoader) {
    super(inKey, inBundleName, inLoader);
  }
  //-----------------------------------------------------------------------------
  public PasswordManagerException(String inKey, 
                                String inBundleName, 
                                Object inParam, 
                                ClassLoader inLoader) {
    // The superclass takes the parameter before the bundle name, so the arguments are reordered
    // here.
    super(inKey, inParam, inBundleName, inLoader);
  }
  //-----------------------------------------------------------------------------
  public PasswordManagerException(String inKey, 
                                String inBundleName, 
                                Object[] inParams, 
                                ClassLoader inLoader) {
    // Same reordering as above, here with a parameter array.
    super(inKey, inParams, inBundleName, inLoader);
  }
  //-----------------------------------------------------------------------------
  public PasswordManagerException(String inKey, 
                                String inBundleName, 
                                Throwable inThrow, 
                                ClassLoader inLoader) {
    // Passes no message parameters; the cast picks the overload that takes a parameter array and a
    // cause.
    super(inKey, (Object[]) null, inThrow, inBundleName, inLoader);
  }
  //-----------------------------------------------------------------------------
  public PasswordManagerException(String inKey, 
                                String inBundleName,
                                Object[] inParams,  
                                Throwable inThrow, 
                                ClassLoader inLoader) {
    // ConfigXML uses this form to wrap a failed document read, with the document's base URI as the
    // parameter.
    super(inKey, inParams, inThrow, inBundleName, inLoader);
  }
  // -------------------------------------------------------------------------
}
