package com.talrero.sc.security.passman;

import com.talrero.sc.PropertyHelper;
import com.talrero.sc.security.passman.impl.PassManConfig;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
* Translation between manager configurations and properties-based files.
*/
public class ConfigProps {
  //--- properties file keys -------------------------------------------------
  public static final String KEY_PREFIX = "com.talrero.sc.security.passman.";
  // scalar fields
  public static final String CONFIG_NAME_KEY = KEY_PREFIX + "config.name";
  /**
   * A DataStore field key is DS_FIELD_PREFIX plus the field name. For example
   * "com.talrero.sc.security.passman.ds.field.port=1234" becomes the field "port" with value
   * "1234". The MasterPassword keys follow the same pattern.
   */
  public static final String DS_CLASS_KEY = KEY_PREFIX + "ds.className";
  public static final String DS_FIELD_PREFIX = KEY_PREFIX + "ds.field.";
  public static final String MPW_CLASS_KEY = KEY_PREFIX + "mpw.className";
  public static final String MPW_FIELD_PREFIX = KEY_PREFIX + "mpw.field.";
  /**
   * These two codes are read and written as plain strings. Nothing in this class checks them
   * against the configured encryptors.
   */
  public static final String DEF_ENC_CODE_KEY = KEY_PREFIX + "enc.defaultCode";
  public static final String SANITY_ENC_CODE_KEY = KEY_PREFIX + "enc.sanityCode";
  // prefix of all encryptor properties
  public static final String ENC_PREFIX = KEY_PREFIX + "enc.";
  /**
   * Numbered encryptor keys look like ENC_PREFIX + subkey + "." + ENC_CLASS_TAIL, for example
   * "...enc.1.className". The unnumbered form is ENC_PREFIX + ENC_CLASS_TAIL.
   */
  public static final String ENC_CLASS_TAIL = "className";
  // common strings
  private static final String ENC_FIELD_TAIL = "field.";
  private static final String DOT = ".";

  // string lengths
  private static final int ENC_PREF_LEN = ENC_PREFIX.length();
  private static final int ENC_CLASS_TAIL_LEN = ENC_CLASS_TAIL.length();
  /**
   * This is the prefix length plus the tail plus 1 for the joining dot, which is the length of a
   * key with an empty subkey. A key must be strictly longer than this to count, so an empty subkey
   * ("...enc..className") and the unnumbered form are both excluded.
   */
  private static final int MIN_ENC_CLASS_LEN = ENC_PREF_LEN + ENC_CLASS_TAIL_LEN + 1;

  // default Configuration name in case of absence
  private static final String DEFAULT_CONFIG_NAME = "default";

  // suffices for use in determining comment type
  private static final String XML_SUFFIX = ".xml";

  //--- property strings ------------------------------------------------------
  private static final String PROPS_COMMENT = "PassMan Configuration Properties";
  /**
   * XML and text output share the same header comment.
   */
  private static final String XML_COMMENT = PROPS_COMMENT;

  //--- static methods =======================================================
  // private constructor: prevent access
  private ConfigProps() {
  }
  // -------------------------------------------------------------------------
  /**
  * Create a PassManConfig from a specified Properties file, allowing for both
  * XML and text files. Note that this property list must contain at least the
  * DataStore name, MasterPassword name, and at least one encryptor.
  * @param       inFileName The name of the Properties file to be used. This file can be
  *              either XML or text, based on the ".xml" extension.
  * @return      A properly filled config. Note that this config
  *              MIGHT NOT be valid, as further checking by the manager is required.
  * @exception   Exception thrown if anything goes wrong. Note that the precise
  *              nature of the Exception depends on the underlying IO operation.
  */
  public static PassManConfig configFromPropsFile(String inFileName)
      throws Exception {
    // process the data
    return configFromProps(getProps(inFileName));
  }
  // -------------------------------------------------------------------------
  /**
  * Create a PassManConfig from a specified Properties object. Note that this
  * property list must contain at least the DataStore name, MasterPassword name,
  * and at least one encryptor.
  * @param       inProps The Properties containing the data to be transferred.
  * @return      A properly filled config. Note that this config
  *              MIGHT NOT be valid, as further checking by the manager is required.
  * @exception   Exception thrown if anything goes wrong. Note that the precise
  *              nature of the Exception depends on the underlying IO operation.
  */
  public static PassManConfig configFromProps(Properties inProps)
      throws Exception {
    // create the config
    PassManConfig returnConfig = new PassManConfig();
    // go through all the props and transfer them
    transferConfigName(inProps, returnConfig);
    // Encryptors are added in the order Properties enumerates its keys, which is unspecified. It
    // need not match the numbering in the file.
    transferDataStoreProps(inProps, returnConfig);
    transferMasterPwProps(inProps, returnConfig);
    transferEncryptorProps(inProps, returnConfig);
    // all done
    return returnConfig;
  }
  // -------------------------------------------------------------------------
  /**
  * Export the specified PassManConfig to a Properties file on disk. Note that this
  * property list will contain at least the DataStore name, MasterPassword name,
  * and at least one encryptor.
  * @param       inConfig The PassManConfig to be exported.
  * @param       inFileName The name of the Properties file to be written.
  * @exception   Exception thrown if anything goes wrong. Note that the precise
  *              nature of the Exception depends on the underlying IO operation.
  */
  public static void configToPropsFile(PassManConfig inConfig, String inFileName)
      throws Exception {
    // export the config
    Properties asProps = configToProps(inConfig);
    // and now write the file
    FileOutputStream targetStream = new FileOutputStream(inFileName);
    // Closing in finally releases the file even when store or storeToXML throws.
    try {
      if (targetStream != null) {
        // The extension test ignores case, so "CONFIG.XML" is also written as XML.
        if (inFileName.toLowerCase().endsWith(XML_SUFFIX)) {
          asProps.storeToXML(targetStream, XML_COMMENT);
        } else {
          asProps.store(targetStream, PROPS_COMMENT);
        }
      }
    } finally {
      targetStream.close();
    }
    // oh, by the way: lots of exceptions could have been thrown in the
    // FileOutputStream constructor.
  }
  //-----------------------------------------------------------------------------
  private static void transferConfigName(Properties inProps, PassManConfig inConfig) {
    // Null or empty props leave the config untouched. The name falls back to "default" only when
    // at least one property exists.
    if (inProps != null && inProps.size() > 0) {
      // the Config Name is optional. If it is null, use the defaults.
      String configName = inProps.getProperty(CONFIG_NAME_KEY, DEFAULT_CONFIG_NAME);
      inConfig.setConfigName(configName);
    }
  }
  // -------------------------------------------------------------------------
  private static void transferDataStoreProps(Properties inProps, PassManConfig inConfig) {
    // If DS_CLASS_KEY is absent, a null class name is passed on. The field map may be empty, but
    // it is never null.
    if (inProps != null && inProps.size() > 0) {
      // extract the main class
      String className = inProps.getProperty(DS_CLASS_KEY);
      // create a map of fields
      Map<String, String> dsMap = extractFieldMap(inProps, DS_FIELD_PREFIX);
      // now store the DS
      inConfig.setDataStore(className, dsMap);
    }
  }
  // -------------------------------------------------------------------------
  private static void transferMasterPwProps(Properties inProps, PassManConfig inConfig) {
    if (inProps != null && inProps.size() > 0) {
      // extract the main class
      String className = inProps.getProperty(MPW_CLASS_KEY);
      // create a map of fields
      Map<String, String> mpwMap = extractFieldMap(inProps, MPW_FIELD_PREFIX);
      // now store the MPW
      inConfig.setMasterPassword(className, mpwMap);
    }
  }
  // -------------------------------------------------------------------------
  private static void transferEncryptorProps(Properties inProps, PassManConfig inConfig) {
    // Either code may be null when its key is absent.
    if (inProps != null && inProps.size() > 0) {
      // -=- first handle the encryption codes -=-
      // get the default code
      String defaultCode = inProps.getProperty(DEF_ENC_CODE_KEY);
      // and store it
      inConfig.setDefaultEncryptorCode(defaultCode);
      // get the sanity code
      String sanityCode = inProps.getProperty(SANITY_ENC_CODE_KEY);
      // and store it
      inConfig.setSanityEncryptorCode(sanityCode);

      // -=- now handle the encryptors themselves -=-
      // get the encryption subkeys
      String[] encSubKeys = extractEncryptorSubKeys(inProps);
      // if no keys, that means that we might be using the original format
      // force the first iteration anyway.
      if (encSubKeys == null || encSubKeys.length == 0) {
        // A null subkey selects the unnumbered keys. If that class key is absent as well, no
        // encryptor is added.
        addEncryptorForSubKey(inProps, inConfig, null);
      } else {
        // only one iteration per subkey. Note that if using the original format,
        // zero iterations would be done.
        for (int ndx = 0; ndx < encSubKeys.length; ndx++) {
          // When any numbered encryptor exists, the unnumbered class key is ignored.
          addEncryptorForSubKey(inProps, inConfig, encSubKeys[ndx]);
        }
      }
    }
  }
  // -------------------------------------------------------------------------
  private static void addEncryptorForSubKey(Properties inProps,
      PassManConfig inConfig, String inSubKey) {
    // extract the class name
    String classKey = createEncryptorClassKey(inSubKey);
    // An encryptor with no class key is skipped, and any field keys under its subkey are ignored.
    String nextClassName = inProps.getProperty(classKey);
    // now store, provided that the class is non-null
    if (nextClassName != null) {
      // extract the encryptor's fields
      String fieldKey = createEncryptorFieldKey(inSubKey);
      // The field prefix ends in "field.", so map keys are the bare field names. For example
      // "...enc.1.field.size" becomes "size".
      Map<String, String> encMap = extractFieldMap(inProps, fieldKey);
      inConfig.addEncryptor(nextClassName, encMap);
    }
  }
  // -------------------------------------------------------------------------
  private static String createEncryptorClassKey(String inSubKey) {
    // A null subkey and an empty one both give the unnumbered key.
    String returnString = null;
    if (inSubKey == null || inSubKey.length() == 0) {
      returnString = ENC_PREFIX + ENC_CLASS_TAIL;
    } else {
      returnString = ENC_PREFIX + inSubKey + DOT + ENC_CLASS_TAIL;
    }
    // all done
    return returnString;
  }
  // -------------------------------------------------------------------------
  private static String createEncryptorFieldKey(String inSubKey) {
    String returnString = null;
    if (inSubKey == null || inSubKey.length() == 0) {
      returnString = ENC_PREFIX + ENC_FIELD_TAIL;
    } else {
      returnString = ENC_PREFIX + inSubKey + DOT + ENC_FIELD_TAIL;
    }
    // all done
    return returnString;
  }
  // -------------------------------------------------------------------------
  private static Properties getProps(String inFileName)
      throws Exception {
    // A null file name yields an empty Properties, so configFromPropsFile(null) returns a config
    // with nothing set.
    Properties returnProps = null;
    // we might have been given a null. Catch it here
    if (inFileName != null) {
      // Only names ending in ".xml", in any case, are read as XML. Everything else is read as a
      // plain properties file.
      if (inFileName.toLowerCase().endsWith(XML_SUFFIX)) {
        // an XML file
        returnProps = PropertyHelper.loadFromXML(inFileName);
      } else {
        // a text file
        returnProps = PropertyHelper.loadFromProperties(inFileName);
      }
    }
    // be sure we never return null
    if (returnProps == null) {
      // Whatever PropertyHelper returns, callers always receive a non-null Properties.
      returnProps = new Properties();
    }
    // all done
    return returnProps;
  }
  // -------------------------------------------------------------------------
  private static Map<String, String> extractFieldMap(Properties inProps, String inPrefix) {
    // create a return map
    Map<String, String> returnMap = new HashMap<String, String>();
    // get all the keys leading down to these strings
    String[] keys = extractPropKeysByPrefix(inProps, inPrefix);
    // run once through the set of keys, and create the appropriate field/value
    // pairs.
    int prefLen = inPrefix.length();
    // Only the prefix is stripped. A key equal to the prefix itself maps to the empty field name
    // "".
    for (int ndx = 0; ndx < keys.length; ndx++) {
      // get the next key
      String nextKey = keys[ndx];
      // the part of the key after the prefix becomes the map key
      String mapKey = nextKey.substring(prefLen);
      // put it into the map
      returnMap.put(mapKey, inProps.getProperty(nextKey));
    }
    // all done
    return returnMap;
  }
  // -------------------------------------------------------------------------
  private static String[] extractPropKeysByPrefix(Properties inProps, String inPrefix) {
    // create a list of names, and extract everything coming from the enumeration
    // starting with the target prefix
    ArrayList<String> fieldNames = new ArrayList<String>();
    // propertyNames also lists keys from the Properties' default list, so inherited defaults are
    // picked up too.
    Enumeration keys = inProps.propertyNames();
    while (keys.hasMoreElements()) {
      String nextKey = (String) keys.nextElement();
      if (nextKey.startsWith(inPrefix)) {
        fieldNames.add(nextKey);
      }
    }
    // all done
    return (String[])fieldNames.toArray(new String[0]);
  }
  // -------------------------------------------------------------------------
  private static String[] extractEncryptorSubKeys(Properties inProps) {
    // create a list of names, and extract strings from the enumeration for all
    // encryptor classes (which must be of the form ENC_PREFIX + something + ENC_CLASS_TAIL.
    ArrayList<String> subKeys = new ArrayList<String>();
    Enumeration keys = inProps.propertyNames();
    while (keys.hasMoreElements()) {
      String nextKey = (String) keys.nextElement();
      // For "...enc.2.className", keyLen - 9 - 1 marks the dot, so the substring from ENC_PREF_LEN
      // to that point is "2".
      if (nextKey.startsWith(ENC_PREFIX) && nextKey.endsWith(ENC_CLASS_TAIL)) {
        // make sure that the string is long enough
        int keyLen = nextKey.length();
        if (keyLen > MIN_ENC_CLASS_LEN) {
          // this one is definitely a member. Add only the core of the key, which
          // starts after the prefix. We know it ends just before the tail,
          // but we need to account for the joining dot.
          int lastNdx = keyLen - ENC_CLASS_TAIL_LEN - 1;
          // The end index excludes both the joining dot and the tail.
          subKeys.add(nextKey.substring(ENC_PREF_LEN, lastNdx));
        }
      }
    }
    // all done
    return (String[])subKeys.toArray(new String[0]);
  }
  // -------------------------------------------------------------------------
  private static Properties configToProps(PassManConfig inConfig) {
    // create the return
    Properties returnProps = new Properties();
    // add the config name, if present
    String configName = inConfig.getConfigName();
    // Properties is a Hashtable and rejects null values with NullPointerException, so absent
    // values are skipped rather than written.
    if (configName != null) {
      returnProps.put(CONFIG_NAME_KEY, configName);
    }
    // handle each of the scalar values
    transferDataStoreValues(inConfig, returnProps);
    transferMasterPwValues(inConfig, returnProps);
    transferEncryptorValues(inConfig, returnProps);
    // all done
    return returnProps;
  }
  //-----------------------------------------------------------------------------
  private static void transferDataStoreValues(PassManConfig inConfig, Properties inProps) {
    // record the class name
    String className = inConfig.getDataStoreClass();
    if (className != null) {
      // The class key is written only when the class name is non-null. Every entry of the params
      // map is written unchanged.
      inProps.put(DS_CLASS_KEY, className);
    }
    // get the fields
    Map<String, String> dsValues = inConfig.getDataStoreParams();
    // The params map is dereferenced, so the config must return a non-null map, even if it is
    // empty.
    for (String nextKey : dsValues.keySet()) {
      // concatenate the key
      String fullKey = DS_FIELD_PREFIX + nextKey;
      // and put the value into the Property
      inProps.put(fullKey, dsValues.get(nextKey));
    }
  }
  //-----------------------------------------------------------------------------
  private static void transferMasterPwValues(PassManConfig inConfig, Properties inProps) {
    // record the class name
    String className = inConfig.getMasterPasswordClass();
    if (className != null) {
      inProps.put(MPW_CLASS_KEY, className);
    }
    // get the fields
    Map<String, String> mpwValues = inConfig.getMasterPasswordParams();
    for (String nextKey : mpwValues.keySet()) {
      // concatenate the key
      String fullKey = MPW_FIELD_PREFIX + nextKey;
      // and put the value into the Property
      inProps.put(fullKey, mpwValues.get(nextKey));
    }
  }
  //-----------------------------------------------------------------------------
  private static void transferEncryptorValues(PassManConfig inConfig, Properties inProps) {
    // start with the encryption codes
    String encCode = inConfig.getDefaultEncryptorCode();
    if (encCode != null) {
      inProps.put(DEF_ENC_CODE_KEY, encCode);
    }
    // The variable is reused for the sanity code, with the same null rule as the default code.
    encCode = inConfig.getSanityEncryptorCode();
    if (encCode != null) {
      inProps.put(SANITY_ENC_CODE_KEY, encCode);
    }
    // now the encryptors themselves. First get the class names.
    String[] encClasses = inConfig.listEncryptorClassNames();
    // run through each encryptor
    for (int ndx = 0; ndx < encClasses.length; ndx++) {
      // we name the encryptors by their index number. First get the encryptor name.
      String nextEnc = encClasses[ndx];
      // now build the encryptor prefix by using the index number, starting with 1.
      String encPref = ENC_PREFIX + (ndx + 1) + DOT;
      // now add in the class name
      String fullKey = encPref + ENC_CLASS_TAIL;
      // Encryptors are renumbered from 1 in listing order. A subkey read as "enc.a" is therefore
      // written back as "enc.1"; only the field names survive a round trip.
      inProps.put(fullKey, nextEnc);
      // get the related parameters, and do the same.
      Map<String, String> encValues = inConfig.getEncryptorParams(nextEnc);
      for (String nextKey : encValues.keySet()) {
        // concatenate the key
        fullKey = encPref + ENC_FIELD_TAIL + nextKey;
        // and put the value into the Property
        inProps.put(fullKey, encValues.get(nextKey));
      }
    }
  }
  // -------------------------------------------------------------------------
  /**
  * Simple console read and write test.
  */
  public static void main(String[] inArgs) {
    // The console test writes to stderr and reads a path relative to the working directory.
    PrintStream dest = System.err;
    dest.println(("ConfigProps tester begins"));

    String inFileName = "./config/testConfig.prop";
    dest.println("ConfigProps tester begins, using file: " + inFileName);

    try {
      // The config is only parsed and dumped, with no validation by a manager.
      PassManConfig config = ConfigProps.configFromPropsFile(inFileName);
      StringBuffer dumpBuff = new StringBuffer();
      config.dump(dumpBuff);
      dest.println(dumpBuff.toString());
    } catch (Exception e) {
      dest.println(("oops: type(" + e.getClass().getName() + "), " +
          "msg(" + e.getMessage() + ")"));
      e.printStackTrace(dest);
    }

    dest.println(("program ends"));
  }
}
