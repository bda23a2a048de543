/*
 * A localized exception for configuration failures, built from a resource bundle name, a message
 * key, optional message parameters, an optional cause and a class loader, all handed on to
 * LocalizedException.
 */
package com.talrero.sc.config.api;

import com.talrero.sc.l10n.LocalizedException;

/**
 * ConfigurationException
 */

public class ConfigurationException
   extends LocalizedException
{

   private static final long serialVersionUID = 1L;

   public ConfigurationException(String inBundleName, String inKey, ClassLoader inLoader)
   {
      // The bundle name comes first in these constructors but is passed after the key, in the
      // order the superclass constructor takes.
      super(inKey, inBundleName, inLoader);
   }

   public ConfigurationException(String inBundleName,
                                 String inKey, Object inParam, ClassLoader inLoader)
   {
      super(inKey, inParam, inBundleName, inLoader);
   }

   public ConfigurationException(String inBundleName,
                                 String inKey, Object inParam,
                                 Throwable inThrow, ClassLoader inLoader)
   {
      // The single parameter is wrapped in a one-element array so that it and the cause go through
      // the same superclass form as the array constructor below.
      super(inKey, new Object[] {inParam}, inThrow, inBundleName, inLoader);
   }

   public ConfigurationException(String inBundleName,
                                 String inKey, Object[] inParams, ClassLoader inLoader)
   {
      super(inKey, inParams, inBundleName, inLoader);
   }

   public ConfigurationException(String inBundleName,
                                 String inKey,
                                 Object[] inParams,
                                 Throwable inThrow, ClassLoader inLoader)
   {
      super(inKey, inParams, inThrow, inBundleName, inLoader);
   }

}
