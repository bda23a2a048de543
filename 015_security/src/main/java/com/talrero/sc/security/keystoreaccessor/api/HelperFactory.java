package com.talrero.sc.security.keystoreaccessor.api;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.security.keystoreaccessor.api.config.SecurityConfigParams;
import com.talrero.sc.security.keystoreaccessor.api.config.XmlParamsConverter;
import com.talrero.sc.security.keystoreaccessor.impl.KeyStoresHelperImpl;
import com.talrero.sc.security.keystoreaccessor.impl.SecureSocketHelperImpl;
import com.talrero.sc.security.passman.PasswordManager;

import java.lang.reflect.Constructor;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class HelperFactory
  {
  private static final Class<?> MY_CLASS = HelperFactory.class;
  private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
  private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);
  private static final ResourceBundle BUNDLE =
    wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(), LOADER);

  private HelperFactory()
    {
    super();
    }

  public static KeyStoresHelper getKeyStoresHelper(String inCfgFileName)
    throws KeyStoreAccessorException
    {
    if (inCfgFileName == null)
      {
      String msg = BUNDLE.getString("helperFactory.NullConfigFileName");
      throw new IllegalArgumentException(msg);
      }
    if (inCfgFileName.length() == 0)
      {
      String msg = BUNDLE.getString("helperFactory.EmptyConfigFileName");
      throw new IllegalArgumentException(msg);
      }

    KeyStoresHelper ksh = null;

    try
      {
      SecurityConfigParams params = XmlParamsConverter.configFromXmlFile(inCfgFileName);
      ksh = getKeyStoresHelper(params, inCfgFileName);
      }
    catch (KeyStoreAccessorException ksae)
      {
      throw ksae;
      }
    catch (Exception e)
      {
      throw new KeyStoreAccessorException(BUNDLE_NAME, "helperFactory.CantGetKeyStoresHelper",
                                          new Object[]{inCfgFileName}, e, LOADER);
      }

    return ksh;
    }

  public static KeyStoresHelper getKeyStoresHelper(SecurityConfigParams inParams)
    throws KeyStoreAccessorException
    {
    return getKeyStoresHelper(inParams, (PasswordManager)null);
    }

  public static KeyStoresHelper getKeyStoresHelper(SecurityConfigParams inParams, PasswordManager inPassMgr)
    throws KeyStoreAccessorException
    {
    KeyStoresHelper returnHelper = null;

    try
      {
      returnHelper = getKeyStoresHelper(inParams, null, inPassMgr);
      }
    catch (KeyStoreAccessorException ksae)
      {
      throw ksae;
      }
    catch (Exception e)
      {
      throw new KeyStoreAccessorException(BUNDLE_NAME, "helperFactory.CantGetKeyStoresHelperFromParams",
                                          (Object[])null, e, LOADER);
      }

    return returnHelper;
    }

  private static KeyStoresHelper getKeyStoresHelper(SecurityConfigParams inParams, String inCfgFileName)
    throws KeyStoreAccessorException
    {
    return getKeyStoresHelper(inParams, inCfgFileName, null);
    }

  private static KeyStoresHelper getKeyStoresHelper(SecurityConfigParams inParams, String inCfgFileName,
                                                    PasswordManager inPassMgr)
    throws KeyStoreAccessorException
    {
    if (inParams == null)
      {
      String msg = BUNDLE.getString("helperFactory.NullConfig");
      throw new IllegalArgumentException(msg);
      }

    initSecurityProvider(inParams);

    return ((inCfgFileName != null)
              ? new KeyStoresHelperImpl(inParams, inCfgFileName, inPassMgr)
              : new KeyStoresHelperImpl(inParams, inPassMgr));
    }

  public static SecureSocketHelper getSecureSocketHelper(String inCfgFileName)
    throws KeyStoreAccessorException
    {
    if (inCfgFileName == null)
      {
      String msg = BUNDLE.getString("helperFactory.NullConfigFileName");
      throw new IllegalArgumentException(msg);
      }
    if (inCfgFileName.length() == 0)
      {
      String msg = BUNDLE.getString("helperFactory.EmptyConfigFileName");
      throw new IllegalArgumentException(msg);
      }

    SecureSocketHelper ssh = null;

    try
      {
      SecurityConfigParams params = XmlParamsConverter.configFromXmlFile(inCfgFileName);
      ssh = getSecureSocketHelper(params, inCfgFileName);
      }
    catch (KeyStoreAccessorException ksae)
      {
      throw ksae;
      }
    catch (Exception e)
      {
      throw new KeyStoreAccessorException(BUNDLE_NAME, "helperFactory.CantGetSecureSocketHelper",
                                          new Object[]{inCfgFileName}, e, LOADER);
      }

    return ssh;
    }

  public static SecureSocketHelper getSecureSocketHelper(SecurityConfigParams inParams)
    throws KeyStoreAccessorException
    {
    SecureSocketHelper ssh = null;

    try
      {
      ssh = getSecureSocketHelper(inParams, null);
      }
    catch (KeyStoreAccessorException ksae)
      {
      throw ksae;
      }
    catch (Exception e)
      {
      throw new KeyStoreAccessorException(BUNDLE_NAME, "helperFactory.CantGetSecureSocketHelperFromParams",
                                          (Object[])null, e, LOADER);
      }

    return ssh;
    }

  private static SecureSocketHelper getSecureSocketHelper(SecurityConfigParams inParams, String inCfgFileName)
    throws KeyStoreAccessorException
    {
    // The "inCfgFileName" parm is ignored here.

    if (inParams == null)
      {
      String msg = BUNDLE.getString("helperFactory.NullConfig");
      throw new IllegalArgumentException(msg);
      }

    initSecurityProvider(inParams);

    return new SecureSocketHelperImpl(inParams);
    }

  private static void initSecurityProvider(SecurityConfigParams inParams)
    throws KeyStoreAccessorException
    {
    if (inParams != null)
      {
      String secProviderName = inParams.getSecurityProviderName();
      // No provider specified, means we should use the default!
      if (secProviderName != null && secProviderName.length() > 0)
        {
        Provider prov = Security.getProvider(secProviderName);
        // No security provider registered for this name yet, so let's try to register it
        if (prov == null)
          {
          setSecurityProvider(inParams);
          }
        }
      }
    }
  
  /**
   * Obtain the class and parameters of a security provider from the configuration; if there is one then
   * create an instance of it otherwise use the defaults.  Also register the provider if we get
   * a class back.
   * 
   * @param inParams the security configuration naming the provider class and its parameters
   * @throws KeyStoreAccessorException if anything goes wrong
   */
  private static void setSecurityProvider(SecurityConfigParams inParams)
    throws KeyStoreAccessorException
    {
    String clazzName = inParams.getSecurityProviderClassName();
    Provider provider = null;
    
    // Has a provider been specified?
    if (clazzName != null && clazzName.length() > 0)
      {
      // Some kind of configuration to pass to the constructor
      Map<String, String> params = inParams.getSecurityProviderParams();
      // Is there any to pass to the constructor?
      ArrayList<String> ctorParams = getCtorParams(params);
      provider = createSecurityProvider(clazzName, ctorParams);
      }

    if (provider != null)
      {
      Security.addProvider(provider);
      }
    }

  private static Provider createSecurityProvider(String inClassName, ArrayList<String> inParams)
    throws KeyStoreAccessorException
    {
    Provider returnProvider = null;
    
    if (inClassName != null && inClassName.length() > 0)
      {
      // Try to load the provider class
      Class<?> clazz = null;
      try
        {
        clazz = Class.forName(inClassName);
        }
      catch (Exception e)
        {
        throw new KeyStoreAccessorException(BUNDLE_NAME, "helperFactory.CantLoadProvider",
                                            new Object[]{inClassName}, e, LOADER);
        }

      try
        {
        if (inParams != null && !inParams.isEmpty())
          {
          // Handle the case where there is something to pass to the constructor
          // First build list of arguments from the list of map values
          Class<?>[] paramTypes = new Class[inParams.size()];
          Object[] paramArray = inParams.toArray(new String[inParams.size()]);
          
          for (int ndx=0; ndx < inParams.size(); ndx++)
            {
            // Assume, for now, all constructor args are strings
            //  since the config file doesn't provide value types
            paramTypes[ndx] = String.class;
            }
          
          // Now create a constructor based on the above parameters
          Constructor ctor = clazz.getConstructor(paramTypes);
          
          if (ctor != null)
            {
            // Now use the constructor to create an instance
            returnProvider = (Provider)ctor.newInstance((Object[])paramArray);
            }
          } // if parameter params list is not empty
        // there are no parameter parms, so we can safely call this deprecated method
        else
          {
          // Try to create an instance of the provider class via default constructor
          // There is a slight issue here:
          //  If the provider does not have a default constructor and the provider config
          //  params list is empty, then an exception will result stating that the *provider* does not 
          //  have a default constructor.
          returnProvider = (Provider)clazz.newInstance();
          } // else the params list is empty, so instantiate with the default const.
        } // try to construct instance of provider class 
      catch (Exception e)
        {
        throw new KeyStoreAccessorException(BUNDLE_NAME, "helperFactory.CantCreateProvider",
            new Object[]{inClassName}, e, LOADER);        
        }
      } // if the classname is there
    
    return returnProvider;
    } // createSecurityProvider()
  
  private static ArrayList<String> getCtorParams(Map<String, String> inParams)
    {
    // Find all the map keys which are of the form "ctorXX", where "XX" is a number
    Set<String> keys = inParams.keySet();
    ArrayList<String> ctorKeyList = new ArrayList<String>();
    
    if (keys != null && !keys.isEmpty())
      {
      for (String nextKey : keys)
        {
        if (nextKey.startsWith("ctor"))
          {
          ctorKeyList.add(nextKey);
          }
        }
      }
    
    // because it would be awful to pass ctor values in the wrong order!
    // At least the keys are here, we can sort them to correct things
    if (!ctorKeyList.isEmpty())
      Collections.sort(ctorKeyList);
    
    ArrayList<String> returnList = new ArrayList<String>(ctorKeyList.size());
    
    for (String nextKey : ctorKeyList)
      {
      returnList.add(inParams.get(nextKey));
      }
    
    return returnList;
    }
  }
