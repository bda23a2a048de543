package com.talrero.sc.security.passman.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides configuration information to be used during PassMan creation.
 */
public class PassManConfig
{
  /**
   * default PassMan configuration name.
   */
  public static final String  DEFAULT_CONFIG_NAME = "default";

  /** newline string. */
  final static String  NL = System.getProperty("line.separator");


  /** Configuration identifier. */
  private String  _configName;

  /** DataStore configuration parameters. */
  private ClassPropsConfig _dsConfig;

  /** MasterPassword configuration parameters. */
  private ClassPropsConfig _mpwConfig;

  /** List of Encryptor configuration parameters. */
  private ArrayList<ClassPropsConfig>  _encConfigs;


  /** Default Encryptor code. */
  private String _defaultEncCode;

  /** Sanity Encryptor code. */
  private String _sanityEncCode;


  /**
   * Creates a pre-configured instance of PassManConfig.
   */
  public PassManConfig ()
  {
    // The default and sanity encryptor codes stay null here. PassManFactory replaces a null code
    // with its own built-in code.
    _configName = DEFAULT_CONFIG_NAME;
    _dsConfig = new ClassPropsConfig();
    _mpwConfig = new ClassPropsConfig();
    _encConfigs = new ArrayList<ClassPropsConfig>();
  }


  /**
   * Retrieve the password manager configuration name.
   *
   * @return  The password manager configuration name.
   */
  public String getConfigName ()
  {
    return  _configName;
  }

  /**
   * Set the password manager configuration name.
   *
   * @param   inName   The password manager configuration name.
   */
  public void setConfigName
    (
    final String  inName
    )
  {
    _configName = inName;
  }


  /**
   * Retrieve the class name of the target DataStore.
   *
   * @return    The class name of the DataStore.
   */
  public String getDataStoreClass ()
  {
    return  _dsConfig.getClassName();
  }

  /**
   * Retrieve the parameter name=>value mappings for the DataStore implementation.
   *
   * @return    DataStore configuration parameter name=>value mappings.
   */
  public Map<String, String> getDataStoreParams ()
  {
    // Returns the live map, or null if no parameters were ever set.
    return  _dsConfig.getProps();
  }

  /**
   * Configures the DataStore implementation which the password manager
   * should use. The given Map of parameter name=>value mappings is copied
   * to the configuration object; any changes to the organization of the
   * given instance does not change this configuration object.
   *
   * @param     inClassName The class name of the DataStore.
   * @param     inParams  The DataStore configuration parameter name=>value mappings.
   */
  public void setDataStore
    (
    final String          inClassName,
    final Map<String, String> inParams
    )
  {
    // A null or empty class name is ignored entirely, inParams included, so the previous class and
    // parameters stay in place.
    if (inClassName != null  &&  inClassName.length() > 0)
    {
      _dsConfig.setClassName(inClassName);
      // setProps copies inParams, so later edits to the caller's map have no effect here.
      _dsConfig.setProps(inParams);
    }
  }


  /**
   * Retrieve the class name of the target MasterPassword handler.
   *
   * @return    The class name of the MasterPassword handler.
   */
  public String getMasterPasswordClass ()
  {
    return  _mpwConfig.getClassName();
  }

  /**
   * Retrieve the parameter name=>value mappings for the MasterPassword handler.
   *
   * @return    MasterPassword configuration parameter name=>value mappings.
   */
  public Map<String, String> getMasterPasswordParams ()
  {
    return  _mpwConfig.getProps();
  }

  /**
   * Configures the MasterPassword handler which the password manager
   * should use. The given Map of parameter name=>value mappings is copied
   * to the configuration object; any changes to the organization of the
   * given instance does not change this configuration object.
   *
   * @param     inClassName The class name of the MasterPassword handler.
   * @param     inParams  The MasterPassword configuration parameter name=>value mappings.
   */
  public void setMasterPassword
    (
    final String          inClassName,
    final Map<String, String> inParams
    )
  {
    // A null or empty class name is ignored entirely, inParams included, so the previous class and
    // parameters stay in place.
    if (inClassName != null  &&  inClassName.length() > 0)
    {
      _mpwConfig.setClassName(inClassName);
      _mpwConfig.setProps(inParams);
    }
  }


  /**
   * Retrieve the default Encryptor code. This is the
   * one which will be used if no code is specified
   * to do encryption.
   *
   * @return The default Encryptor code.
   * @see #getSanityEncryptorCode()
   */
  public String getDefaultEncryptorCode ()
  {
    return  _defaultEncCode;
  }

  /**
   * Set the default Encryptor code. This is
   * the one which will be used if no code is specified
   * to do encryption
   *
   * @param   inCode The Encryptor code for the default Encryptor.
   * @see #getSanityEncryptorCode()
   */
  public void setDefaultEncryptorCode
    (
    final String inCode
    )
  {
    _defaultEncCode = inCode;
  }


  /**
   * Retrieve the sanity Encryptor code. This is the
   * one which will be used if there are problems with
   * the default Encryptor.
   *
   * @return The sanity Encryptor code.
   * @see #getDefaultEncryptorCode()
   */
  public String getSanityEncryptorCode ()
  {
    return  _sanityEncCode;
  }

  /**
   * Set the sanity Encryptor code. This is
   * the one which will be used if there are
   * problems with the default Encryptor.
   *
   * @param   inCode  The Encryptor code for the sanity Encryptor.
   * @see #getDefaultEncryptorCode()
   */
  public void setSanityEncryptorCode
    (
    final String inCode
    )
  {
    _sanityEncCode = inCode;
  }


  /**
   * Configures an encryption algorithm which the password manager
   * should use. The given Map of parameter name=>value mappings is copied
   * to the configuration object; any changes to the organization of the
   * given instance does not change this configuration object.
   *
   * @param     inClassName The class name of the Encryptor.
   * @param     inParams  The Encryptor configuration parameter name=>value mappings.
   * @see #setDefaultEncryptorCode(String)
   * @see #setSanityEncryptorCode(String)
   */
  public void addEncryptor
    (
    final String          inClassName,
    final Map<String, String> inParams
    )
  {
    if (inClassName != null  &&  inClassName.length() > 0)
    {
      // Encryptors are keyed by class name. Adding one again replaces its parameters in place and
      // keeps its position in the list.
      ClassPropsConfig  config = lookupEncryptor(inClassName);

      if (config == null)
      {
        // When inParams is null, the new entry holds a null parameter map.
        _encConfigs.add(new ClassPropsConfig(inClassName, inParams));
      }
      else
      {
        // Replace the parameters
        config.setClassName(inClassName);
        config.setProps(inParams);
      }
    }
  }

  /**
   * Retrieve the list of Encryptor class names.
   *
   * @return  The array of Encryptor class names.
   */
  public String[] listEncryptorClassNames ()
  {
    // The order is the order of first addition, and PassManFactory loads encryptors in this order.
    ArrayList<String>  returnList = new ArrayList<String>();

    for (Iterator<ClassPropsConfig> iter = _encConfigs.iterator(); iter.hasNext();)
    {
      returnList.add(iter.next().getClassName());
    }

    return  returnList.toArray(new String[0]);
  }

  /**
   * Retrieve the name=>value parameters for the named encryption algorithm.
   *
   * @param   inClassName   The class name of the Encryptor.
   * @return  The parameters for the named encryption algorithm.
   */
  public Map<String, String> getEncryptorParams
    (
    final String  inClassName
    )
  {
    ClassPropsConfig  config = lookupEncryptor(inClassName);

    // An unknown or empty class name yields a new empty map. A known encryptor yields its live
    // map, which is null if it was added with null parameters.
    return (config == null) ? new HashMap<String, String>() : config.getProps();
  }


  /**
   * Retrieve the configuration information for the given
   * Encryptor class name.
   *
   * @param   inClassName The class name of the Encryptor.
   * @return The configuration information, or null if there is no such class.
   */
  private ClassPropsConfig lookupEncryptor
    (
    final String inClassName
    )
  {
    ClassPropsConfig returnConfig = null;

    // The scan does not stop at a match, so the last match wins. addEncryptor keeps class names
    // unique, so there is at most one.
    if (inClassName != null && inClassName.length() > 0)
    {
      for (Iterator<ClassPropsConfig> iter = _encConfigs.iterator(); iter.hasNext();)
      {
        ClassPropsConfig  nextEnc = iter.next();
        if (inClassName.equals(nextEnc.getClassName()))
        {
          returnConfig = nextEnc;
        }
      }
    }

    return  returnConfig;
  }

  /**
   * Dump this object's contents to the given buffer.
   * @param   inBuff  The StringBuffer which gets the output.
   */
  public void dump
    (
    final StringBuffer inBuff
    )
  {
    // Each level doubles the prefix. Section titles use "..", class and params lines use "....",
    // and parameter entries use "........".
    String prefix = "..";

    if (inBuff != null)
    {
      inBuff.append("PassMan configuration parameters:");
      inBuff.append(NL);
      dumpConfig("data store", prefix, _dsConfig, inBuff);
      dumpConfig("master password", prefix, _mpwConfig, inBuff);

      inBuff.append("Encryptor Info:");
      inBuff.append(NL);

      inBuff.append(prefix);
      inBuff.append("Default code: ");
      inBuff.append(getDefaultEncryptorCode());
      inBuff.append(NL);

      inBuff.append(prefix);
      inBuff.append("Sanity code: ");
      inBuff.append(getSanityEncryptorCode());
      inBuff.append(NL);

      for (int ndx = 0; ndx < _encConfigs.size(); ndx++)
      {
        ClassPropsConfig nextEnc = _encConfigs.get(ndx);

        // Encryptors are numbered from 0 in insertion order.
        dumpConfig("encryptor #" + ndx, prefix, nextEnc, inBuff);
      }
    }
  }

  /**
   * Writes a titled header line, then the config's own lines at twice the given indent.
   */
  private void dumpConfig 
  (
  String inTitle,
  String inPrefix,
  ClassPropsConfig inConfig,
  StringBuffer inBuff
  ) 
  {
    inBuff.append(inPrefix);
    inBuff.append(inTitle);
    inBuff.append(":");

    inBuff.append(NL);
    // inConfig must not be null. All three holders are created in the constructor and are never
    // replaced.
    inConfig.dump(inBuff, inTitle, inPrefix + inPrefix);
  }
}
