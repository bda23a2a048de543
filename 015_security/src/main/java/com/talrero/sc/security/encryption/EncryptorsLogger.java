package com.talrero.sc.security.encryption;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;

/**
 * Places the logging knowledge needed to generate the right resource bundle
 * and classloader in one place.
 */
class EncryptorsLogger
{
  /**
   * The bundle name and class loader are both derived from this class once, so messages from every
   * encryptor resolve against the same bundle.
   */
  private static final Class<?> MY_CLASS = EncryptorsLogger.class;

  /** Resource bundle name for this logger. */
  private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
  
  /** Loads resources of this bundle. */
  private static final ClassLoader LOADER =  ResourceHelper.getClassLoader(MY_CLASS);

  static LocalizedMessage newMessage(String inMsgKey, Object[] inSubstitutions)
  {
    return new LocalizedMessage(inMsgKey, inSubstitutions, BUNDLE_NAME, LOADER);
  }
}
