package com.talrero.sc.security.passman.impl;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.security.passman.PasswordManagerException;
import com.talrero.sc.security.passman.datastore.DataStore;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.masterpw.MasterPassword;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates and caches PassMan instances by configuration name.
 */
public class PassManFactory
{
  /**
   * This bundle and LOADER go with every PasswordManagerException thrown here. LOGGER also uses
   * the bundle, so logged strings such as "pmFact.dsClass" are bundle keys.
   */
  private static final String BUNDLE_NAME =
      ResourceHelper.getBundleName(PassManFactory.class);
  
  /**
   * The class loader passed to exceptions for resource lookup.
   */
  private final static ClassLoader LOADER =
      ResourceHelper.getClassLoader(PassManFactory.class);


  /**
   * Implicit map of configuration name and PassMan instances.
   */
  private static Map<String, PassMan>  _managers = new HashMap<String, PassMan>();


  /**
   * Constant for default DataStore class name.
   */
  final static String  DEFAULT_DS_CLASS_NAME
    = "com.talrero.sc.security.passman.impl.datastore.DefaultDataStore";

  /**
   * Constant for default MasterPassword handler class name.
   */
  final static String  DEFAULT_MPW_CLASS_NAME
    = "com.talrero.sc.security.passman.impl.masterpw.entrust.EntrustMasterPassword";

  /**
   * Constant for default Encryptor code.
   */
  final static String  DEFAULT_DEFAULT_ENCRYPTOR_CODE = "EntrustPbePlus";

  /**
   * Constant for default Encryptor class name.
   */
  final static String  DEFAULT_DEFAULT_ENCRYPTOR_CLASS_NAME
    = "com.talrero.sc.security.passman.impl.encryption.entrust.EntrustEncryptor";

  /**
   * Constant for default sanity Encryptor code.
   */
  public final static String  DEFAULT_SANITY_ENCRYPTOR_CODE = "EntrustPbePlus";

  /**
   * Constant for default sanity Encryptor class name.
   */
  final static String  DEFAULT_SANITY_ENCRYPTOR_CLASS_NAME
    = "com.talrero.sc.security.passman.impl.encryption.entrust.EntrustEncryptor";

  /**
   * Logger for this class's info.
   */
  private static Logger  LOGGER = Logger.getLogger("OPM",
      BUNDLE_NAME);

  /**
   * Not instantiable; all members are static.
   */
  private PassManFactory ()
  {
  }


  /**
   * Bootstrap a PassMan into existence and initialize it so it is ready for use.
   * The configName is used as a key to retrieve and bootstrap the PassMan.
   * If a corresponding PassMan cannot be found then this method will create one
   * using the inConfig object. If inConfig is null then a default PassMan will
   * be created and returned.
   *
   * @param     inName    The configuration name.
   * @param     inConfig  The PassMan configuration information.
   * @return    An initialized and ready-to-use PassMan.
   * @throws    PasswordManagerException    Thrown if there are any problems
   *            creating the PasswordManager.
   */
  public static final synchronized PassMan create
     (
     String  inName,
     PassManConfig inConfig
     )
    throws PasswordManagerException
  {
    // Instances are cached per configuration name in a static map, so every caller that uses the
    // same name shares one PassMan.
    PassMan returnObj = null;

    // An explicit name takes precedence over inConfig's own name. With neither, the name is
    // "default".
    if (inName == null)
    {
      inName = getConfigName(inConfig);
    }

    // A cached instance is returned as is. inConfig is then ignored, even if it differs from the
    // configuration that built that instance.
    if (_managers.containsKey(inName))
    {
      returnObj = _managers.get(inName);
    }
    else
    {
      // Create and save the newly-created PassMan
      PassManConfig targetCfg = (inConfig == null) ? new PassManConfig() : inConfig;

      returnObj = createPassMan(inName, targetCfg);

      // The entry is stored only after createPassMan succeeds. A failed setup leaves no entry, so
      // the next call tries again.
      _managers.put(inName, returnObj);
    }

    return  returnObj;
  }

  /**
   * Bootstrap a PassMan into existence and initialize it so it is ready for use.
   *
   * @param     inConfig  The PassMan configuration information.
   * @return    An initialized and ready-to-use PassMan.
   * @throws    PasswordManagerException    Thrown if there are any problems
   *            creating the PasswordManager.
   */
  public static final PassMan create
    (
    final PassManConfig inConfig
    )
    throws PasswordManagerException
  {
    return  create(null, inConfig);
  }


  /**
   * Removes the given PassMan from the caches. The configuration name is
   * obtained from the the inMgr's getConfigurationId(). If inMgr
   * is null then no action is performed.
   *
   * @param     inMgr   The PassMan instance to clear.
   */
  public static final void removePassMan
    (
    final PasswordManager inMgr
    )
  {
    if (_managers != null  &&  inMgr != null)
    {
      // Removal works only if getConfigurationId() returns the same name the instance was cached
      // under in create.
      removePassMan(inMgr.getConfigurationId());
    }
  }

  /**
   * Removes the PassMan from the caches, associated with the given
   * configuration name.
   *
   * @param     inName    The configuration name of the PassMan.
   */
  public static final synchronized void removePassMan
    (
    final String  inName
    )
  {
    if (_managers != null  &&  _managers.containsKey(inName))
    {
      _managers.remove(inName);
    }
  }

  /**
   * Provides the configuration name to associate with the PassMan created
   * using the given configuration object. If inConfig is null or the
   * configuration name in it is null then this method returns the
   * DEFAULT_CONFIG_NAME value.
   *
   * @param     inConfig    The configuration containing (possibly) a configuration name.
   * @return    A configuration name.
   */
  private static final String getConfigName
    (
    final PassManConfig inConfig
    )
  {
    String  configName = null;

    configName = (inConfig == null) ? null : inConfig.getConfigName();

    return  (configName == null) ? PassManConfig.DEFAULT_CONFIG_NAME : configName;
  }

  /**
   * Bootstraps the password manager using the given configuration
   * information. Includes: initializing the master password, the
   * DataStore, and all of the encryption algorithms.
   *
   * @param     inConfigId  The object's configuration name.
   * @param     inConfig  The PassMan configuration information.
   * @return    The bootstrapped, initialized and ready-to-use PassMan.
   * @throws    PasswordManagerException    Thrown if there are any problems
   *            starting the PasswordManager.
   */
  private static final PassMan createPassMan
    (
    final String inConfigId,
    final PassManConfig inConfig
    )
    throws PasswordManagerException
  {
    // The order matters. The DataStore and MasterPassword go into the PassMan constructor,
    // encryptors are registered on that PassMan, and completeSetup runs only after the default and
    // sanity encryptors are set.
    final DataStore dsm =initDataStore(inConfig);
    LOGGER.log(Level.FINE, "pmFact.newMPW", dsm);

    final MasterPassword mpwm =  initMpw(inConfig);
    LOGGER.log(Level.FINE, "pmFact.newMPW", mpwm);

    PassMan returnMgr = new PassMan(inConfigId, dsm, mpwm);
    LOGGER.log(Level.FINE, "pmFact.newPassMan", returnMgr);

    setEncryptors(returnMgr, inConfig);

    returnMgr.completeSetup();

    return  returnMgr;
  }

  /**
   * Initializes the DataStore, using the configuration information
   * contained in the given configuration object.
   *
   * @param     inConfig  The PassMan configuration information.
   * @return    The initialized DataStore.
   * @throws    PasswordManagerException    Thrown if there are any problems
   *            starting the DataStore.
   */
  private static final DataStore initDataStore
    (
    final PassManConfig inConfig
    )
    throws PasswordManagerException
  {
    // Get the DataStore class name
    String dsClassName = inConfig.getDataStoreClass();

    // Only null falls back to the built-in class. setDataStore never stores an empty name, so an
    // empty name cannot reach this point.
    if (dsClassName == null)
    {
      dsClassName = DEFAULT_DS_CLASS_NAME;
    }

    LOGGER.log(Level.FINE, "pmFact.dsClass", dsClassName);
    Class<?> dsClass = null;
    DataStore returnDS = null;

    try
    {
      // Class.forName resolves through this class's own loader, so the DataStore class must be
      // visible to it.
      dsClass = Class.forName(dsClassName);
      returnDS = null;
    }
    catch (Exception e)
    {
      throw new PasswordManagerException("pmExcept.wrapped",
          BUNDLE_NAME,
          e,
          LOADER);
    }

    try
    {
      // Needs an accessible no-argument constructor. Any failure, including a ClassCastException
      // for a class that is not a DataStore, is wrapped.
      returnDS = (DataStore)dsClass.newInstance();
    }
    catch (Exception e)
    {
      throw new PasswordManagerException("pmExcept.wrapped",
          BUNDLE_NAME,
          e,
          LOADER);
    }

    // Configure the DataStore, if it has parameters to be set.
    String  nextName;
    String  nextValue;

    final Map<String, String>  paramsData = inConfig.getDataStoreParams();

    // Null when no parameters were ever supplied. Each entry is applied through a matching setter.
    if (paramsData != null)
    {
      for (Iterator<String> iter = paramsData.keySet().iterator(); iter.hasNext();)
      {
        nextName = iter.next();
        nextValue = paramsData.get(nextName);

        LOGGER.log(Level.FINE, "pmFact.dsParam", new String[]{nextName, nextValue});

        setOneParam(returnDS, nextName, nextValue);
      }
    }

    return  returnDS;
  }

  /**
   * Uses introspection to determine the proper setter method for the given parameter
   * name, and calls it with the given parameter value.
   *
   * @param     inObj       The object to invoke the setter method upon.
   * @param     inParamName   The parameter name to use as the setter method.
   * @param     inParamValue  The value to set for the parameter.
   * @throws    PasswordManagerException    Thrown if there are any problems
   *            setting the parameter.
   */
  private static final void setOneParam
    (
    final Object  inObj,
    final String  inParamName,
    final String  inParamValue
    )
    throws PasswordManagerException
  {
    // Derives a setter name from the parameter name, so "fileName" becomes "setFileName". An empty
    // name throws StringIndexOutOfBoundsException here, outside any try, so that exception is not
    // wrapped.
    String  setMethName = "set" + inParamName.substring(0, 1).toUpperCase() + inParamName.substring(1);

    // Only public setters that take a single String match. getMethod also finds inherited public
    // methods.
    Class<?>[]  paramClass = {String.class};
    Object[]  paramVals = new Object[1];
    paramVals[0] = inParamValue;

    Method  setMeth = null;

    try
    {
      setMeth = inObj.getClass().getMethod(setMethName, paramClass);
    }
    catch (NoSuchMethodException e)
    {
      // A parameter with no matching setter is logged at INFO and skipped, so startup continues.
      LOGGER.log(Level.INFO, "pmFact.badParam", setMethName);
      setMeth = null;
    }
    catch (Exception e)
    {
      throw new PasswordManagerException("pmExcept.wrapped",
          BUNDLE_NAME,
          e,
          LOADER);
    }

    if (setMeth != null)
    {
      try
      {
        // An exception thrown by the setter arrives wrapped in InvocationTargetException, and that
        // is wrapped again in PasswordManagerException.
        setMeth.invoke(inObj, paramVals);
      }
      catch (Exception e)
      {
        throw new PasswordManagerException("pmExcept.wrapped",
            BUNDLE_NAME,
            e,
            LOADER);
      }
    }
  }

  /**
   * Initializes the MasterPassword handler, using the configuration information
   * contained in the given configuration object.
   *
   * @param     inConfig  The PassMan configuration information.
   * @return    The initialized MasterPassword.
   * @throws    PasswordManagerException    Thrown if there are any problems
   *            starting the MasterPassword handler.
   */
  private static final MasterPassword initMpw
    (
    final PassManConfig inConfig
    )
    throws PasswordManagerException
  {
    // Get the MasterPassword class name
    String mpwClassName = inConfig.getMasterPasswordClass();

    // Uses the same load, instantiate and configure steps as initDataStore, applied to the master
    // password class.
    if (mpwClassName == null)
    {
      mpwClassName = DEFAULT_MPW_CLASS_NAME;
    }

    LOGGER.log(Level.FINE, "pmFact.mpwClass", mpwClassName);
    Class<?> mpwClass = null;
    MasterPassword returnMpw = null;

    try
    {
      mpwClass = Class.forName(mpwClassName);
      returnMpw = null;
    }
    catch (Exception e)
    {
      throw new PasswordManagerException("pmExcept.wrapped",
          BUNDLE_NAME,
          e,
          LOADER);
    }

    try
    {
      // Needs an accessible no-argument constructor. A class that is not a MasterPassword fails
      // here with a ClassCastException, which is wrapped.
      returnMpw = (MasterPassword)mpwClass.newInstance();
    }
    catch (Exception e)
    {
      throw new PasswordManagerException("pmExcept.wrapped",
          BUNDLE_NAME,
          e,
          LOADER);
    }

    // Configure the MasterPasswordHandler, if it has parameters to be set.
    String  nextName;
    String  nextValue;

    final Map<String, String>  paramsData = inConfig.getMasterPasswordParams();

    if (paramsData != null)
    {
      for (Iterator<String> iter = paramsData.keySet().iterator(); iter.hasNext();)
      {
        nextName = iter.next();
        nextValue = paramsData.get(nextName);

        LOGGER.log(Level.FINE, "pmFact.mpwParam", new String[]{nextName, nextValue});

        setOneParam(returnMpw, nextName, nextValue);
      }
    }

    return  returnMpw;
  }

  /**
   * Initializes all of the encryption algorithms, using the configuration
   * information contained in the given configuration object.
   *
   * @param     inMgr       The PassMan to which to add algorithms.
   * @param     inConfig  The PassMan configuration information.
   * @throws    PasswordManagerException    Thrown if there are any problems
   *            starting an Encryptor.
   */
  private static final void setEncryptors
    (
    final PassMan inMgr,
    final PassManConfig inConfig
    )
    throws PasswordManagerException
  {
    // Get the list of algorithm class names
    final String[] encNameList = inConfig.listEncryptorClassNames();
    // Load each one, getting and setting parameters as appropriate.
    if (encNameList != null  &&  encNameList.length > 0)
    {
      // Encryptors load in configuration order, and a failure in any one of them aborts the whole
      // PassMan setup.
      String      nextClassName;
      Map<String, String>  nextParams;

      // Load each one, getting the params if there are such.
      for (int ndx = 0; ndx < encNameList.length; ndx++)
      {
        nextClassName = encNameList[ndx];
        nextParams = inConfig.getEncryptorParams(nextClassName);

        loadOneEncryptor(nextParams, nextClassName, inMgr);
      }
    }

    String defEncCode = inConfig.getDefaultEncryptorCode();

    // A missing default code falls back to the built-in code and logs a warning. Both warning
    // parameters are then that same code.
    if (defEncCode == null)
    {
      defEncCode = DEFAULT_DEFAULT_ENCRYPTOR_CODE;
      LOGGER.log(Level.WARNING,
                 "pmFact.badDefaultEnc",
                 new String[]{defEncCode, DEFAULT_DEFAULT_ENCRYPTOR_CODE});
    }

    Encryptor defEnc = inMgr.getEncryptor(defEncCode);

    // If no loaded encryptor has this code, the built-in class is loaded without parameters and
    // looked up by the built-in code. A configured code that was never loaded is replaced here
    // without a separate warning.
    if (defEnc == null)
    {
      loadOneEncryptor(null,
                       DEFAULT_DEFAULT_ENCRYPTOR_CLASS_NAME,
                       inMgr);

      defEnc = inMgr.getEncryptor(DEFAULT_DEFAULT_ENCRYPTOR_CODE);
    }

    inMgr.setDefaultEncryptor(defEnc);

// Determine the sanity encryptor.
    String  sanityEncCode = inConfig.getSanityEncryptorCode();

    // Unlike the default code, a missing sanity code is not logged here. The warning below is
    // logged only when the code matches no encryptor.
    if (sanityEncCode == null)
    {
      sanityEncCode = DEFAULT_SANITY_ENCRYPTOR_CODE;
    }

    Encryptor sanityEnc = inMgr.getEncryptor(sanityEncCode);

    if (sanityEnc == null)
    {
      LOGGER.log(Level.WARNING,
                 "pmFact.badSanityEnc",
                 new String[]{sanityEncCode, DEFAULT_SANITY_ENCRYPTOR_CODE});

      loadOneEncryptor(null,
                       DEFAULT_SANITY_ENCRYPTOR_CLASS_NAME,
                       inMgr);

      sanityEnc = inMgr.getEncryptor(DEFAULT_SANITY_ENCRYPTOR_CODE);
    }

    inMgr.setSanityEncryptor(sanityEnc);
  }

  /**
   * Creates and configures one encryptor, then registers it with the PassMan.
   */
  private static void loadOneEncryptor(Map<String, String> inData, String inClassName, PassMan inMgr) throws PasswordManagerException
  {
    Encryptor newEnc = createEncryptor(inData, inClassName);
    if (newEnc != null)
    {
      LOGGER.log(Level.FINE, "pmFact.addEnc", newEnc);

      inMgr.addEncryptor(newEnc);
    }
  }

  /**
   * Initializes the given named Encryptor, configuring it with the
   * given parameters, if there are any.
   *
   * @param     inData  The parameters for configuration; may be null.
   * @param     inClassName   The name of the class to instantiate.
   * @return    An instance of the named Encryptor.
   * @throws    PasswordManagerException    Thrown if there are any problems
   *            starting the Encryptor.
   */
  private static final Encryptor createEncryptor
    (
    final Map<String, String> inData,
    final String  inClassName
    )
    throws PasswordManagerException
  {
    Class<?> encClass = null;
    Encryptor returnEnc = null;

    try
    {
      // Class.forName resolves through this class's own loader. An unknown class name is wrapped
      // in PasswordManagerException.
      encClass = Class.forName(inClassName);
      returnEnc = null;
    }
    catch (Exception e)
    {
      throw new PasswordManagerException("pmExcept.wrapped",
          BUNDLE_NAME,
          e,
          LOADER);
    }

    try
    {
      // Needs an accessible no-argument constructor, because Encryptor implementations must do
      // their setup there. A class that is not an Encryptor fails here with a ClassCastException,
      // which is wrapped.
      returnEnc = (Encryptor)encClass.newInstance();
    }
    catch (Exception e)
    {
      throw new PasswordManagerException("pmExcept.wrapped",
          BUNDLE_NAME,
          e,
          LOADER);
    }

    // Configure the Encryptor, if it has parameters to be set.
    String  nextName;
    String  nextValue;

    // inData is null for the built-in fallbacks, so those encryptors get no setter calls.
    if (inData != null)
    {
      for (Iterator<String> iter = inData.keySet().iterator(); iter.hasNext();)
      {
        nextName = iter.next();
        nextValue = inData.get(nextName);

        LOGGER.log(Level.FINE, "pmFact.encParam", new String[]{nextName, nextValue});

        setOneParam(returnEnc, nextName, nextValue);
      }
    }

    return  returnEnc;
  }
}
