/*
 * Exception thrown by the key store access code, carrying a resource bundle name, message key,
 * optional message arguments, optional cause and the class loader that finds the bundle;
 * constructors pass these to LocalizedException with the key first.
 */
package com.talrero.sc.security.keystoreaccessor.api;

import com.talrero.sc.l10n.LocalizedException;

public class KeyStoreAccessorException
  extends LocalizedException 
  {
  private static final long serialVersionUID = 1L;

  public KeyStoreAccessorException(String inBundleName, String inKey, ClassLoader inLoader)
    {
    super(inKey, inBundleName, inLoader); 
    }
  public KeyStoreAccessorException(String inBundleName, String inKey, Object inParam, ClassLoader inLoader) { super (inKey, inParam, inBundleName, inLoader); }
  /**
   * A single argument that comes with a cause is wrapped in a one-element array, so it follows the
   * same superclass path as the array form.
   */
  public KeyStoreAccessorException(String inBundleName, String inKey, Object inParam, Throwable inThrow, ClassLoader inLoader) { super (inKey, new Object[] { inParam }, inThrow, inBundleName, inLoader); }
  public KeyStoreAccessorException(String inBundleName, String inKey, Object[] inParams, ClassLoader inLoader) { super (inKey, inParams, inBundleName, inLoader); }
  public KeyStoreAccessorException(String inBundleName, String inKey, Object[] inParams, Throwable inThrow, ClassLoader inLoader) { super (inKey, inParams, inThrow, inBundleName, inLoader); };
  }
