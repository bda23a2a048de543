package com.talrero.sc.xml;

import com.talrero.sc.l10n.LocalizedException;

/**
 * <p>XmlHelperException is thrown if there are any issues with the 
 * XML helper classes, including XPath query problems, XML parsing 
 * problems with Schema, or problems related to transforming from 
 * byte arrays to some kind of XML format.</p>
 *
 *
 */
public class XmlHelperException extends LocalizedException 
{
  /**
   * A fixed value keeps serialized instances compatible across builds of this class.
   */
  private static final long serialVersionUID = 1L;
  
  public XmlHelperException(String inBundleName, String inKey, ClassLoader inLoader) {
    // Argument order differs from the superclass: the bundle name comes first here and the key
    // first there.
    super(inKey, inBundleName, inLoader);
  }
  
  public XmlHelperException(String inBundleName, String inKey, Object inParam, ClassLoader inLoader) {
    super(inKey, inParam, inBundleName, inLoader);
  }  
  
  public XmlHelperException(String inBundleName, String inKey, Object inParam, Throwable inThrow, ClassLoader inLoader)
  {
    // The single parameter is wrapped into a one-element array. A String[] argument selects the
    // Object[] overload instead, as the more specific type.
    super(inKey, new Object[]{inParam}, inThrow, inBundleName, inLoader);
  }
  
  public XmlHelperException(String inBundleName, String inKey, Object[] inParams, ClassLoader inLoader)
  {
    super(inKey, inParams, inBundleName, inLoader);
  }
  
  public XmlHelperException(String inBundleName, String inKey, Object[] inParams, Throwable inThrow, ClassLoader inLoader)
  {
    super(inKey, inParams, inThrow, inBundleName, inLoader);
  }

}
