package com.talrero.sc.security.passman.impl;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordAdministrator;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.security.passman.PasswordManagerException;
import com.talrero.sc.security.passman.PasswordSanityException;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.datastore.DataStorageException;
import com.talrero.sc.security.passman.datastore.DataStore;
import com.talrero.sc.security.passman.encryption.EncryptionException;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.datastore.DefaultDataStore;
import com.talrero.sc.security.passman.impl.encryption.EncryptorImpl;
import com.talrero.sc.security.passman.masterpw.MasterPassword;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;
import com.talrero.sc.security.util.ExpirationInterval;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class for managing access to and storage of secure resources.  The intent
 * of this class is to handle the death-couplet of encryption and storage.  The
 * typical use of this class is to allow a caller to store and secure a password
 * away from public view, with the caller then retrieving and using that
 * password at a later time.<br />
 * <br />
 * The main methods the caller will use are: storePassword(), retrievePassword(),
 * removePassword() and handleInUse().
 */
public class PassMan implements PasswordManager, PasswordAdministrator
{
  // ...the core bundle is used to enable exception message localization.
  private static final String BUNDLE_NAME = ResourceHelper
      .getBundleName(PassMan.class);

  // ...we pass this to each call for resource bundles of later added resources
  private static final ClassLoader LOADER = ResourceHelper
      .getClassLoader(PassMan.class);

  // ...the prefix of the handles we use internally
  private static final String INTERNAL_HANDLE_PREFIX = "wm.passman.core";

  public static final String SANITY_CHECK_HANDLE = INTERNAL_HANDLE_PREFIX
      + ".sanityCheck";
  /**
   * Value kept under SANITY_CHECK_HANDLE. A retrieval must give back exactly this string for the
   * manager to count as sane.
   */
  public static final String SANITY_CHECK_PW = "secuwityIsVewyVewyImpowtant";
  static final String HANDLE_EXPIRE_INTERVAL = INTERNAL_HANDLE_PREFIX
      + ".expireInterval";
  static final String HANDLE_EXPIRE_LCD = INTERNAL_HANDLE_PREFIX
      + ".expireLastChangedDate";

  /**
   * These styles are used both to parse a localized last-changed date and to print it in dump.
   */
  public static final int EXPIRE_DATE_STYLE = DateFormat.SHORT;
  public static final int EXPIRE_TIME_STYLE = DateFormat.LONG;

  // ...The available encryptors which can be used to encrypt and decrypt
  // passwords, keyed by their code
  private Map<String, Encryptor> _encryptors;

  // ...the id of this instance of the pass man.
  private String _configId;

  // ...the data store we'll be using to persist the passwords
  private DataStore _ds;

  // ...the master password we use to encrypt and decrypt the other passwords
  private MasterPassword _mpw;

  // ...date the master password was last changed.  intended to be used in 
  // conjunction with the master password's expiration interval...
  private Date _masterLastChanged;

  // ...the amount of time, in days, until the master password expires
  private int _masterExpireInterval;

  // ...the algorithm code we use by default to encrypt passwords.  our default
  // is, well, we don't encrypt anything by default!
  private String _defaultEncCode;

  // ...the algorithm code we use to encrypt our internal passwords.
  private String _noopEncCode;

  // ...the algorithm code we use to encrypt our sanity test.
  private String _sanityEncCode;

  // ...if the sanity check fails this manager is considered insane and no
  // password manager services are allowed.
  private boolean _sanityFlag;

  // ...caches the decrypted passwords by handle for quicker retrieval later
  private Map<String, WmSecureString> _pwCache;

  private Logger _logger = Logger.getLogger("OPM", BUNDLE_NAME);

  /**
   * In days. Used whenever the stored interval is missing or cannot be parsed.
   */
  public static final int DEFAULT_EXPIRATION_INTERVAL = 90;

  /**
   * Package-private constructor, for use by a pass man factory class.
   *
   * @param inConfigId configuration identifier
   * @param inDs data store we read and write passwords to/from 
   * @param inMpw master password instance 
   */
  PassMan(String inConfigId, DataStore inDs, MasterPassword inMpw)
      throws DataStorageException,
      MasterPasswordException,
      PasswordManagerException
  {
    if (null == inConfigId)
    {
      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "configuration identifier", LOADER);
    }
    _configId = inConfigId;
    if (null == inDs)
    {
      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "data store", LOADER);
    }
    _ds = inDs;
    if (null == inMpw)
    {
      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "master password", LOADER);
    }
    _mpw = inMpw;
    // The manager starts out sane so that the first retrievePassword in completeSetup is allowed.
    _sanityFlag = true;

    // Encryptors are set up before the cache exists. initializeEncryptors only touches the
    // encryptor map and the codes.
    initializeEncryptors();
    _pwCache = new HashMap<String, WmSecureString>();
  } // end constructor


  /**
   * _masterLastChanged stays null and the interval stays 0 until this method runs.
   */
  public void completeSetup() throws PasswordManagerException
  {
    // ...the data store holds no handles at all.  we need to do a reset on the
    // master password.
    String[] storedHandles = _ds.listHandles();
    // An empty store has nothing encrypted under the current master, so the master is reset before
    // the first retrieve.
    if ((null == storedHandles) || (0 == storedHandles.length))
      _mpw.reset();

    // ...until we get it right we loop through here, up to the login attempts
    // limit of the master password...
    int maxRetries = _mpw.getLoginAttemptsLimit();
    // With a limit of zero or less the loop never runs. The master is then not retrieved and the
    // flag keeps the true value set by the constructor.
    for (int cnt = 0; cnt < maxRetries; cnt++)
    {
      // ...at this stage we have a valid data store and master password we
      // can use to get to the stored passwords.  start by retrieving the sanity
      // check password and see what it is...
      _mpw.retrieve(true);
      // A successful check ends the loop. sanityCheck itself writes the sanity handle when it is
      // missing.
      if (sanityCheck())
        break;
      // sanityCheck leaves the flag false when it fails, and while it is false retrievePassword
      // refuses to run. Setting it back to true when another pass follows lets that pass's
      // sanityCheck reach the data store again; after the last failed pass it stays false.
      if (cnt + 1 < maxRetries)
        _sanityFlag = true;
    } // end pwman loop

    // ...initialize our master expiration data; the interval comes first, so that an insane
    // manager fails on its read before the last-changed date is reset and stored
    initMasterExpireInterval();
    initMasterLastChangedDate();

    // ...now run through the list of stored handles and see if we have
    //   registered encryptors for all the different encryption types.
    verifyUsedEncryptorsAreSupported();
  } // end completeSetup()


  /**
   * Obtain the configuration identifier for this instance.
   *
   * @return configuration identifier for this instance
   */
  @Override
  public String getConfigurationId()
  {
    return _configId;
  } // end getConfigurationId()


  @Override
  public String adminHandlePrefix()
  {
    return INTERNAL_HANDLE_PREFIX;
  } // end adminHandlePrefix()


  ////////////////////////////////////////////////////////////////////////////
  //////////////////////                                    //////////////////
  //////////////////////  START PasswordAdministrator STUFF //////////////////
  //////////////////////                                    //////////////////
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Adds the input encryptor to the list of encryptors this pass man 
   * recognizes.  This encryptor is used to encrypt and decrypt data in the
   * cipher it supports.
   *
   * @param inEnc 
   *
   * @exception PasswordManagerException when inEnc is null or its use is not
   *            allowed
   */
  public synchronized void addEncryptor(Encryptor inEnc)
      throws PasswordManagerException
  {
    if (null == inEnc)
    {
      // ...the caller passed in bogus arguments, throw an exception
      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "encryptor", LOADER);
    }

    // A refused encryptor is logged at SEVERE and never added.
    if (false == inEnc.isUseAllowed())
    {
      // ...the encryptor reports that it may not be used, so we refuse it.
      Object[] params =
        { inEnc.getCode(), inEnc.getCipherName() };
      _logger.log(Level.SEVERE, "pmExcept.encNotAllowed", params);
      throw new PasswordManagerException("pmExcept.encNotAllowed", BUNDLE_NAME,
          params, LOADER);
    }

    // An encryptor added while the map is null is dropped silently. The constructor creates the
    // map before anything can call this.
    if (null != _encryptors)
      _encryptors.put(inEnc.getCode(), inEnc);
  } // end addEncryptor()


  /**
   * Removes the encryptor with the given code from the list of encryptors the
   * pass man maintains.  If no such encryptor exists the method returns quietly.
   * If a stored handle still uses the encryptor an exception is thrown.
   *
   * @param inCode encryption algorithm code 
   */
  public synchronized void removeEncryptor(String inCode)
  {
    // The in-use check runs first and reads every stored handle, internal ones included. A null or
    // empty code is never in use.
    if (isEncryptorInUse(inCode))
    {
      // ...someone has a handle that uses this encryption type, so we don't let
      // them remove it!
      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "encryptor", LOADER);
    }

    if ((null != _encryptors) && (_encryptors.containsKey(inCode)))
    {
      _logger.log(Level.FINE, "passman.removeEnc", inCode);
      _encryptors.remove(inCode);
    }
  } // end removeEncryptor()


  private boolean isEncryptorInUse(String inCode)
  {
    boolean rc = false;

    if ((null != inCode) && (inCode.length() > 0))
    {
      // ...we want to search all the existing handles and see if any have this
      // encryption code, so we can determine (by reference) if it is in use...
      String[] storedHandles = _ds.listHandles();
      for (String nextHandle : storedHandles)
      {
        String nextCode = retrieveEncryptionCode(nextHandle);
        if (inCode.equals(nextCode))
        {
          rc = true;
          break;
        }
      } // ...end searching entries for code
    } // ...end input ok

    return rc;
  } // end isEncryptorInUse()


  /**
   * Removes the input encryptor from the list of encryptors this pass man
   * instance maintains.  If the input encryptor is not present the method
   * returns quietly.
   *
   * @param inEnc encryptor to remove, by code 
   *
   * @exception PasswordManagerException when inEnc is null
   */
  public void removeEncryptor(Encryptor inEnc)
      throws PasswordManagerException
  {
    if (null == inEnc)
    {
      // ...the caller passed in bogus arguments, throw an exception
      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "encryptor", LOADER);
    }

    // ...removeEncryptor(String) handles passed in strings of zero length
    removeEncryptor(inEnc.getCode());
  } // end removeEncryptor()


  /**
   * Sets the encryptor this pass man instance uses as its default one.  This
   * encryptor is the default encryption encryptor which input passwords will
   * be encrypted with if none is dictated.  If the given encryptor is null
   * an exception is thrown.
   *
   * @param inEnc default encryptor 
   *
   * @exception PasswordManagerException encryptor is null
   */
  @Override
  public synchronized void setDefaultEncryptor(Encryptor inEnc)
      throws PasswordManagerException
  {
    if (null == inEnc)
    {
      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "default encryptor", LOADER);
    }

    // An encryptor already registered under the same code is kept, not replaced. In that case
    // isUseAllowed is not checked again.
    if ((null == _encryptors) || (false == _encryptors.containsKey(inEnc.getCode())))
      addEncryptor(inEnc);
    _defaultEncCode = inEnc.getCode();
  } // end setDefaultEncryptor()


  /**
   * Obtain the code of the encryption algorithm this pass man uses as its default
   * algorithm.
   *
   * @return default encryption algorithm code 
   */
  public synchronized String getDefaultEncryptor()
  {
    return _defaultEncCode;
  } // end getDefaultEncryptor()


  /**
   * Sets the encryptor this pass man instance uses for its sanity handle.<br />
   * <br />
   * If the encryptor is null an exception is thrown.
   *
   * @param inEnc sanity encryptor 
   *
   * @exception PasswordManagerException when encryptor is null
   */
  public synchronized void setSanityEncryptor(Encryptor inEnc)
      throws PasswordManagerException
  {
    if (null == inEnc)
    {
      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "sanity encryptor", LOADER);
    }

    // Same rule as setDefaultEncryptor: an existing entry under this code is kept.
    if ((null == _encryptors) || (false == _encryptors.containsKey(inEnc.getCode())))
      addEncryptor(inEnc);
    _sanityEncCode = inEnc.getCode();
  } // end setSanityEncryptor()


  /**
   * Obtain the code of the encryption algorithm this pass man instance uses
   * to encrypt its sanity check handle.
   *
   * @return sanity encryption algorithm code 
   */
  synchronized String getSanityEncryptor()
  {
    return _sanityEncCode;
  } // end getSanityEncryptor()


  /**
   * List the codes of the encryption algorithms this pass man instance
   * supports, followed by the default and sanity codes.
   *
   * @return array of codes (as strings), list of supported encryption algorithms 
   */
  public synchronized String[] listEncryptors()
  {
    ArrayList<String> codeList = new ArrayList<String>();

    if (null != _encryptors)
    {
      for (String nextKey : _encryptors.keySet())
        codeList.add(nextKey);
    } // end have non-null encryptors
    // The last two entries are labels, not codes. Callers that want plain codes must drop them.
    codeList.add("default: " + _defaultEncCode);
    codeList.add("sanity: " + _sanityEncCode);
    return codeList.toArray(new String[0]);
  } // end listEncryptors()


  /**
   * List the encryption algorithms this pass man instance supports.  If
   * no encryptors are registered the array is returned with a zero size.
   *
   * @return array of encryptors, list of supported encryption algorithms 
   */
  @Override
  public synchronized Encryptor[] getEncryptors()
  {
    // ...we return a fresh array so callers never get at our internal map...
    ArrayList<Encryptor> returnList = new ArrayList<Encryptor>();

    if (null != _encryptors)
    {
      for (Encryptor nextEnc : _encryptors.values())
      {
        returnList.add(nextEnc);
      }
    } // end have non-null encryptors

    // A new array is built on each call, so callers cannot change the internal map through it.
    return returnList.toArray(new Encryptor[returnList.size()]);
  } // end getEncryptors()


  ////////////////////////////////////////////////////////////////////////////
  //////////////////////                                   ///////////////////
  //////////////////////  END PasswordAdministrator STUFF  ///////////////////
  //////////////////////                                   ///////////////////
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  //////////////////////                                   ///////////////////
  //////////////////////      START PasswordManager        ///////////////////
  //////////////////////                                   ///////////////////
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Stores the input password in the data store so it can be retrieved using
   * the given handle, encrypted with the default encryptor.  If the pass man
   * is insane no data can be stored!<br />
   * <br />
   * If a password is already stored under the same handle the new password
   * replaces the old.
   *
   * @param inHandle handle that will be used to retrieve the password later 
   * @param inPw password to store 
   *
   * @return true if inPw stored successfully in the data store,
   *         false otherwise 
   *
   * @exception PasswordManagerException when storage fails
   */
  @Override
  public boolean storePassword(String inHandle, WmSecureString inPw)
      throws PasswordManagerException
  {
    return storePassword(inHandle, inPw, null);
  } // end storePassword()


  @Override
  public synchronized boolean storePassword(String inHandle, WmSecureString inPw,
      String inCode)
      throws PasswordManagerException
  {
    // The sanity check runs before argument checks, so an insane manager reports insanity even for
    // a bad handle.
    checkOurSanity("pmExcept.insaneStore");

    // ...if the caller gave us a non-null code we use that, otherwise we fetch
    // the default encryptor and use its code...
    String useThisCode = _defaultEncCode;
    if ((null != inCode) && (inCode.length() > 0))
      useThisCode = inCode;

    // ...basic argument checking...
    if ((null == inHandle) || (0 == inHandle.trim().length()))
    {
      // ...if the user did something stupid then we throw an argument exception
      // and allow them to learn for the next time they try.
      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "handle", LOADER);
    }

    // ...prohibit internal password stuff from being adjusted externally...
    checkForInternalHandle(inHandle, inPw);
    if (null == inPw)
    {

      throw new PasswordManagerException("pmExcept.badNull", BUNDLE_NAME,
          "secure string", LOADER);
    }

    // ...store the given password to our data store...
    _logger.log(Level.FINE, "passman.storeHandle", inHandle);

    // ...as an execution block we perform this operation in the context of a
    // transaction, such that on the case where transactions are supported in the 
    // data store the transaction is committed and where they are not they are
    // simply noops.
    _ds.beginTransaction();

    try
    {
      // ...we run through this pass man's logic for storing passwords first, which
      // will properly scramble the password with the master password, and then
      // actually call the store method to persist the handle to the data store;
      nonSyncStorePassword(inHandle, inPw, useThisCode);

      // ...the data was successfully stored in the store we're already set--we
      // refresh the cache and be done with it...
      refreshCache(inHandle, inPw);

      _ds.commitTransaction();

      return true;
    }
    catch ( PasswordManagerException pme )
    {
      _logger.log(Level.INFO, pme.getLocalizedMessage(), pme);
      // A rollback failure is only logged, so the caller still receives the original exception.
      try
      {
        _ds.rollbackTransaction();
      }
      catch ( Throwable t )
      {
        // ...we squelched an error here because we already had one.
        _logger.log(Level.INFO, t.getLocalizedMessage(), t);
      } // ...end wrapping unexpected store for DS which doesn't support
      // transactions.
      removeFromCache(inHandle);
      throw pme;
    }
    catch ( Throwable t )
    {
      // ...if any unexpected errors creep in we roll back and throw something
      // for the higher-level callers to catch.
      _ds.rollbackTransaction();
      removeFromCache(inHandle);
      throw new PasswordManagerException("pmExcept.wrapped", BUNDLE_NAME, t,
          LOADER);
    } // end storing password, trapping exceptions
  } // end storePassword()


  private void refreshCache(String inHandle, WmSecureString inPw)
  {
    if (neitherNullNorEmpty(inHandle))
    {
      // ...purging the previous (and soon to be old) entry first
      WmSecureString oldPw = _pwCache.remove(inHandle);
      if (null != oldPw)
        oldPw.erase();
      // ...now we add our fresh, upscale password.
      _pwCache.put(inHandle, new WmSecureString(inPw));
    } // ...end we have a good, non-null handle
  } // end refreshCache()


  private void checkOurSanity(String inMsgId)
      throws PasswordSanityException
  {
    if (!_sanityFlag)
      throw new PasswordSanityException(inMsgId, BUNDLE_NAME, LOADER);
  } // end checkOurSanity()


  /**
   * The handle goes into the exception message for each refused name.
   */
  private void checkForInternalHandle(String inHandle, WmSecureString inPw)
      throws PasswordManagerException
  {
    if (SANITY_CHECK_HANDLE.equals(inHandle))
    {
      throw new PasswordManagerException("pmExcept.badSetSanity", BUNDLE_NAME,
          inHandle, LOADER);
    }
    if (HANDLE_EXPIRE_INTERVAL.equals(inHandle))
    {
      throw new PasswordManagerException("pmExcept.badSetExpireInt", BUNDLE_NAME,
          inHandle, LOADER);
    }
    if (HANDLE_EXPIRE_LCD.equals(inHandle))
    {
      throw new PasswordManagerException("pmExcept.badSetLCD", BUNDLE_NAME,
          inHandle, LOADER);
    }
  } // end checkForInternalHandle()


  private void verifyUsedEncryptorsAreSupported()
      throws PasswordSanityException
  {
    // ...run through all the stored handles and get their encryption code, then
    // verify we have that code loaded up...
    String[] storedHandles = _ds.listHandles();
    for (String nextHandle : storedHandles)
    {
      String nextCode = retrieveEncryptionCode(nextHandle);
      // see if we know how to support it...
      if (!_encryptors.containsKey(nextCode))
        throw new PasswordManagerException("pmExcept.unsupportedEnc", BUNDLE_NAME,
            nextCode, LOADER);
    } // end for all handles
  } // end verifyUsedEncryptorsAreSupported()


  // ...the caller has already put this pass man operation in the context of a
  // transaction, and the transaction is still open (that is to say no commit or
  // rollback has been called).
  private boolean nonSyncStorePassword(String inHandle, WmSecureString inPw,
      String inCode)
      throws PasswordManagerException
  {
    boolean rc = false;

    // ...we obtain the master password, which is our key, used to encrypt just
    // the simple password...
    WmSecureString mpwBuff = _mpw.retrieve();
    // ...the input password buffer is encrypted via the master password and
    // subsequently stored to the data store.
    PasswordWrapper epw = encrypt(inPw, mpwBuff, inCode);
    _ds.store(inHandle, epw);
    rc = true;

    return rc;
  } // end nonSyncStorePassword()


  /**
   * Retrieves the secure protected password which was stored using the input
   * handle.  Note that if the system is "insane" no passwords may be retrieved.<br />
   * <br />
   * The password is taken from the cache if present, otherwise it is obtained
   * from the data store and returned to the caller.
   *
   * @param inHandle handle whose password we look up
   *
   * @return secure string of the password if it exists, null otherwise.
   *
   * @exception PasswordManagerException if the pass man is insane, the data
   *            store reading failed or the data store itself complained of
   *            non-recoverable errors
   */
  @Override
  public synchronized WmSecureString retrievePassword(String inHandle)
      throws PasswordManagerException
  {
    checkOurSanity("pmExcept.insaneRetrieve");
    _logger.log(Level.FINE, "passman.retrieveHandle", inHandle);

    WmSecureString returnBuff = retrieveFromCache(inHandle);
    if (null == returnBuff)
    {
      // ...the handle isn't in the local cache, so we have to hit the data store
      // for it and then update our local cache...
      returnBuff = retrieveFromDataStore(inHandle);
      // Only values that were found are cached. A missing handle goes to the data store again on
      // every call.
      if (null != returnBuff)
        refreshCache(inHandle, returnBuff);
    } // end needed to go to datastore for value

    return returnBuff;
  } // end retrievePassword()


  private WmSecureString retrieveFromCache(String inHandle)
  {
    WmSecureString cachedString = null;
    if (neitherNullNorEmpty(inHandle))
    {
      cachedString = _pwCache.get(inHandle);
    } // ...end handle not null
    // ...we return a copy of the cached string instead of what was in the
    // cache, so callers cannot alter our cached entry...
    return ((null == cachedString) ? null : new WmSecureString(cachedString));
  } // end retrieveFromCache()


  /**
   * No sanity check here; every caller has already done one.
   */
  private WmSecureString retrieveFromDataStore(String inHandle)
      throws PasswordManagerException
  {
    WmSecureString returnBuff = null;

    PasswordWrapper epw = _ds.retrieve(inHandle);

    // ...if the password wasn't found in the data store nothing needs done!
    if (null == epw)
      return returnBuff;

    WmSecureString mpwBuff = _mpw.retrieve();

    // ...we decode the password and return it
    returnBuff = decrypt(epw, mpwBuff);

    return returnBuff;
  } // end retrieveFromDataStore()


  /**
   * Obtain the name of the encryption algorithm used to encrypt the given
   * handle.
   *
   * @param inHandle handle whose password we want the encryption code for 
   *
   * @return the algorithm encryption code, or null is the handle had no value 
   */
  @Override
  public synchronized String retrieveEncryptionCode(String inHandle)
      throws PasswordManagerException
  {
    String returnBuff = null;

    _logger.log(Level.FINE, "passman.retrieveEncCode", inHandle);

    // ...given a handle we retrieve its associated encryption code, and the
    // encryption code only.  we can actually simply grab the whole wrapper
    // from the data store, get the clear algorithm code and never have to
    // do anything security-wise...
    PasswordWrapper epw = _ds.retrieve(inHandle);
    if (null != epw)
      returnBuff = epw.getEncryptionCode();

    return returnBuff;
  } // end retrieveEncryptionCode()


  /**
   * Remove the password associated with the given handle, if any, from the data
   * store.  Returns true if a password was removed, false if the handle was not
   * found in the store.  If the pass man instance is insane no attempt is made
   * to remove any data!
   *
   * @param inHandle handle whose password should be removed
   *
   * @return true if a password was removed, false otherwise 
   *
   * @exception PasswordManagerException if a data store error occurs or the
   *             system was insane
   */
  @Override
  public synchronized boolean removePassword(String inHandle)
      throws PasswordManagerException
  {
    _logger.log(Level.FINE, "passman.removeHandle", inHandle);
    checkOurSanity("pmExcept.insaneRemove");

    // ...as an execution block we perform this operation in the context of a
    // transaction, such that on the case where transactions are supported in the 
    // data store the transaction is committed and where they are not they are
    // simply noops.
    _ds.beginTransaction();
    boolean rc = false;

    try
    {
      rc = nonSyncRemovePassword(inHandle);
      // The cache entry is dropped only after the store removal returned without error. If the
      // removal throws, the cache is left as it was.
      removeFromCache(inHandle);
      _ds.commitTransaction();
      return rc;
    }
    catch ( PasswordManagerException pme )
    {
      _ds.rollbackTransaction();
      throw pme;
    }
    catch ( Throwable t )
    {
      // ...uncaught throwables could leave us in a cross our fingers state
      _ds.rollbackTransaction();
      throw new PasswordManagerException("pmExcept.wrapped", BUNDLE_NAME, t,
          LOADER);
    } // ...end removing the input handle wrapped in a transaction
  } // end removePassword()


  private void removeFromCache(String inHandle)
  {
    if (neitherNullNorEmpty(inHandle))
    {
      // ...remove any cached version, if exists, and then perform an erase on
      // the cached string before garbage collection comes along and we get no
      // guarantees...
      WmSecureString oldPw = _pwCache.remove(inHandle);
      if (null != oldPw)
        oldPw.erase();
    } // ...end we have a non-null handle
  } // end removeFromCache()


  /**
   * An empty string counts the same as null. Whitespace-only strings pass.
   */
  private boolean neitherNullNorEmpty(String inString)
  {
    return ((null != inString) && (inString.length() > 0));
  } // end neitherNullNorEmpty()


  private boolean nonSyncRemovePassword(String inHandle)
      throws PasswordManagerException
  {
    // True only when the store handed back a removed entry. A handle that was not present gives
    // false.
    return (null != _ds.remove(inHandle));
  } // end nonSyncRemovePassword()


  /**
   * Determines if the given handle has a password stored to the backing store.
   * If the handle is able to be retrieved successfully the method returns true,
   * otherwise it returns false.
   *
   * @param inHandle handle to check for value
   *
   * @return true if handle has a value retrievable from backing store,
   *         false otherwise 
   */
  @Override
  public synchronized boolean handleInUse(String inHandle)
  {
    _logger.log(Level.FINE, "passman.handleInUse", inHandle);

    // ...we fetch the object and see what we have.  if we find something, anything,
    // we return true...
    Object epw = null;
    try
    {
      // Only DataStorageException is mapped to "not in use". Other exceptions propagate, and no
      // sanity check is done here.
      epw = _ds.retrieve(inHandle);
    }
    catch ( DataStorageException dse )
    {
      _logger.log(Level.FINE, "passman.dsProblem");
      epw = null;
    }
    return (null != epw);
  } // end handleInUse()


  Encryptor getEncryptor(String inCode)
  {
    Encryptor returnEnc = null;
    if ((null != _encryptors) && (_encryptors.containsKey(inCode)))
      returnEnc = _encryptors.get(inCode);
    return returnEnc;
  } // end getEncryptor()


  /**
   * Returns an array of the handles, as strings, which are stored to the backing
   * store.  If there are no handles the method returns an array with zero
   * length.  This method excludes internal handles.
   *
   * @return array of strings containing the list of handle names
   */
  @Override
  public synchronized String[] listHandles()
      throws PasswordManagerException
  {
    return listHandles(null);
  } // end listHandles()


  /**
   * Returns an array of the handles, as strings, which are stored to the backing
   * store.  If there are no handles the method returns an array with zero
   * length.  If a non-null prefix is passed in only handles whose name starts
   * with the prefix are returned.  Internal handles are excluded.
   *
   * @param inPrefix the prefix a handle must have to be returned, null
   *                 means all handles are eligible
   *
   * @return array of strings containing the list of handle names
   *
   * @exception PasswordManagerException if the backing store fails
   */
  @Override
  public synchronized String[] listHandles(String inPrefix)
      throws PasswordManagerException
  {
    _logger.log(Level.FINE, "passman.listHandles", inPrefix);

    String[] handles = _ds.listHandles();

    // ...now run through the string arrays and remove any handles with our
    // prefix from the list...
    ArrayList<String> publicHandles = new ArrayList<String>();
    for (String nextHandle : handles)
    {
      // A null prefix keeps all public handles; an empty prefix matches every handle as well.
      if ((!internalHandle(nextHandle)) &&
          ((null == inPrefix) || (nextHandle.startsWith(inPrefix))))
        publicHandles.add(nextHandle);
    } // end for all handles

    return publicHandles.toArray(new String[0]);
  } // end listHandles()


  /**
   * Returns an array of the handles, as strings, which are stored to the backing
   * store and which are for internal use.  If there are no internal handles the
   * method returns an array with zero length.
   *
   * @return array of strings containing the list of handle names
   *
   * @exception PasswordManagerException if the backing store fails
   */
  @Override
  public synchronized String[] listInternalHandles()
      throws PasswordManagerException
  {
    _logger.log(Level.FINE, "passman.listIntHandles");
    String[] handles = _ds.listHandles();
    // ...now run through the string arrays and remove any non-handles (i.e.
    // handles which do NOT have the prefixes we're looking for)
    ArrayList<String> nonPublicHandles = new ArrayList<String>();
    for (String nextHandle : handles)
    {
      if (internalHandle(nextHandle))
        nonPublicHandles.add(nextHandle);
    } // end for all handles

    return nonPublicHandles.toArray(new String[0]);
  } // end listInternalHandles()


  /**
   * Internal means the handle starts with INTERNAL_HANDLE_PREFIX.
   */
  private boolean internalHandle(String inHandle)
  {
    // A null handle counts as internal, so it never shows up in a public listing.
    boolean returnBool = true;
    if (null != inHandle)
      returnBool = inHandle.startsWith(INTERNAL_HANDLE_PREFIX);
    return returnBool;
  } // end internalHandle()


  /**
   * Resets the master password and sets the password of every stored
   * (non-internal) handle to an empty string.  The cache is refreshed and the
   * internal handles are stored again.  The number of handles which had their
   * passwords reset is returned to the caller when this method is
   * complete. <br />
   * <br />
   * This method also works when the instance is insane, clearing the
   * insanity.
   *
   * @return number of handles which were reset 
   *
   * @exception PasswordManagerException when operation fails
   */
  @Override
  public synchronized int resetAllPasswords()
      throws PasswordManagerException
  {
    _logger.log(Level.FINE, "passman.resetAll");

    // ...first we get a list of all the handles that the data store has in it so
    // we can obtain the old encryption code used to encrypt it...
    String[] handles = listHandles();

    // ...the whole reset runs inside a data store transaction...
    _ds.beginTransaction();

    try
    {
      // ...first we reset the master password...
      _mpw.reset();

      // ...now run through each handle, obtain its stored code and re-store it to 
      // the data store, using the code we recovered...
      for (int ndx = 0; ndx < handles.length; ndx++)
      {
        // ...reusing the code we received from the data store from when the
        // password was first set, we put a dummy empty string in storage...
        String nextHandle = handles[ndx];
        // The code is read from the stored wrapper before the overwrite. Each handle keeps the
        // algorithm it was first stored with rather than moving to the default.
        String nextCode = retrieveEncryptionCode(nextHandle);
        WmSecureString nextSecStr = new WmSecureString("");
        try
        {
          nonSyncStorePassword(nextHandle, nextSecStr, nextCode);
        }
        catch ( PasswordSanityException e )
        {
          // NOOP: we don't think this exception will ever fire...
        }
        // ...regardless of how we handled things in the store, we make sure the
        // cache is pointed at the fresh, empty handle...
        refreshCache(nextHandle, nextSecStr);
      } // end for all handles

      // ...so there's no weird behavior, we reset the last changed date to today
      // and reload the expiration interval.
      _masterLastChanged = Calendar.getInstance().getTime();
      // The flag must be true before the next two calls. initMasterExpireInterval reads through
      // retrievePassword, which refuses while the manager is insane. This is how a reset clears an
      // insane state.
      _sanityFlag = true;
      storeMasterLastChangedDate();
      initMasterExpireInterval();

      // ...now the sanity handle goes back in place with the new master password
      storeSanityHandle();
      _ds.commitTransaction();
    }
    catch ( PasswordManagerException pme )
    {
      // ...we rollback the transaction so we get the data in its original form
      _ds.rollbackTransaction();
      throw pme;
    }
    catch ( Throwable t )
    {
      // ...uncaught throwables leave us cross-our-fingers.  we rollback here so
      // we're good
      _ds.rollbackTransaction();
      throw new PasswordManagerException("pmExcept.wrapped", BUNDLE_NAME, t,
          LOADER);
    } // ...wrapped try / catch

    // ...our path forward stands clear!
    return handles.length;
  } // end resetAllPasswords()


  /**
   * Determines if the given string is the same as the current master
   * password.  If the master password cannot be retrieved the given string is
   * considered an invalid match.<br />
   * <br />
   * If the pass man instance is in the "insane" state an exception is thrown.
   *
   * @param inBuff buffer to verify as being the master password 
   *
   * @return true if the string matches the master password, false otherwise 
   */
  @Override
  public synchronized boolean verifyMasterPassword(WmSecureString inBuff)
      throws PasswordManagerException
  {
    _logger.log(Level.FINE, "passman.verifyMaster");
    checkOurSanity("pmExcept.insaneVerify");

    // ...we go to the master password and see what it is.  yes, you are advised
    // to touch the wood on that statement.  anyway, once we have the password
    // we simply compare it to the input buffer...
    WmSecureString mpwBuff = null;
    try
    {
      mpwBuff = _mpw.retrieve();
    }
    catch ( MasterPasswordException mpe )
    {
      // ...okey-doke--we're not going to let the caller down here
      _logger.log(Level.FINE, "passman.mpwProblem");
      mpwBuff = null;
    }
    // A master that cannot be retrieved never matches, so the caller sees false instead of an
    // exception.
    boolean rc = ((null != mpwBuff) && (mpwBuff.equals(inBuff)));
    _logger.log(Level.FINE, "passman.verifyRC", String.valueOf(rc));
    return rc;
  } // end verifyMasterPassword()


  /**
   * Update the master password.  In order to make this call, the caller needs
   * to supply the new password they wish to use as the master password.  If
   * this operation completes successfully the method returns the number of
   * passwords which were in the backing store and were successfully updated.
   * If the passed-in old master password does not match the current master
   * password an exception is thrown.<br />
   * <br />
   * This method will also refuse to operate if the pass man instance is
   * insane.
   *
   * @param inOldMpw the value of the current (old) master password 
   * @param inNewMpw the new value of the master password 
   *
   * @return number of handles updated by changing the master password 
   *
   * @exception PasswordManagerException thrown when edits fail, the new password 
   *             is invalid or the pass man is insane.
   */
  @Override
  public synchronized int updateMasterPassword(WmSecureString inOldMpw,
      WmSecureString inNewMpw)
      throws PasswordManagerException
  {
    _logger.log(Level.FINE, "passman.updateMaster");
    checkOurSanity("pmExcept.insaneUpdateMaster");

    // ...if the user can't verify the old password first we just bail.  ya gotta
    // know the password...
    if (!verifyMasterPassword(inOldMpw))
    {
      throw new PasswordManagerException("pmExcept.verifyFail", BUNDLE_NAME,
          LOADER);
    }

    // ...since we are going to do an edit or update, which the underlying data
    // store will call a transaction, we put this call in a transaction block such
    // as to capture any errors, even uncaught ones.
    int conversionCount = 0;
    _ds.beginTransaction();
    try
    {
      // The old master is taken from _mpw, not from inOldMpw. The two are equal here only because
      // the check above has just passed.
      conversionCount = prepareForMasterUpdate(_mpw.retrieve(), inNewMpw);
      // Order matters. Every handle must be re-encrypted while the old master is still
      // retrievable, and only then is the new master stored. If any step throws, the data store
      // rolls back.
      _mpw.store(inNewMpw);
      _ds.commitTransaction();
    }
    catch ( PasswordManagerException pme )
    {
      _ds.rollbackTransaction();
      throw pme;
    }
    catch ( Throwable t )
    {
      _ds.rollbackTransaction();
      throw new PasswordManagerException("pmExcept.wrapped", BUNDLE_NAME, t,
          LOADER);
    }

    _logger.log(Level.FINE, "passman.updateMasterRC", String.valueOf(conversionCount));
    return conversionCount;
  } // end updateMasterPassword()


  /**
   * Checks this instance in a perhaps misguided effort to ensure overall system
   * integrity.  We use a sanity handle to prove out that we're in an OK state
   * and that if anything goes wrong we can detect it immediately.
   *
   * @return true if the sanity check passed, false otherwise
   */
  @Override
  public boolean sanityCheck()
  {
    String pw = null;
    try
    {
      // ...in order to perform our sanity check, we first try and grab the
      // password we expect to be in the secret handle.  if it is null we create
      // it so the next call into here won't be so rough...
      WmSecureString secPw = retrievePassword(SANITY_CHECK_HANDLE);
      // A missing sanity handle, as in a new or empty store, is written at once under the sanity
      // encryptor and counted as sane. So the first check on an empty store always passes.
      if (null == secPw)
      {
        // ...the password we expect is NOT in the handle, so we store it again
        storeSanityHandle();
        // ...nevertheless we say the boot was a sane one!
        pw = SANITY_CHECK_PW;
      }
      else
      {
        pw = secPw.toString();
      }
    }
    catch ( Exception e )
    {
      // you did a Bad Thing!
      _logger.log(Level.SEVERE, "passman.passman.sanityFail", e.getMessage());
      pw = null;
    }
    // Sane only when the stored value equals SANITY_CHECK_PW exactly. A wrong master password
    // gives either a decrypt exception or a different string, and both set the flag to false.
    // Every sanity-guarded operation then refuses until a later check passes or resetAllPasswords
    // runs.
    _sanityFlag = ((null == pw) ? false : (SANITY_CHECK_PW.equals(pw)));
    if (!_sanityFlag)
      synchronized (this)
      {
        removeFromCache(SANITY_CHECK_HANDLE);
      }
    return _sanityFlag;
  } // end sanityCheck()


  /**
   * Obtain the value of the current sanity flag.
   *
   * @return true if the pass man thinks its sane, false if it thinks not
   */
  public boolean getSanityFlag()
  {
    return _sanityFlag;
  } // end getSanityFlag()


  /**
   * Obtain the date interval which is used to determine if the master is expired
   * or not.  The interval is measured in days.
   *
   * @return the number of days after master last changing that it expires
   */
  @Override
  public synchronized int getMasterExpirationInterval()
  {
    return _masterExpireInterval;
  } // end getMasterExpirationInterval()


  /**
   * Set the date interval which is used for determing if the master password is
   * expired or not.
   *
   * @param inDays master password expiration interval (in days)
   */
  @Override
  public synchronized void setMasterExpirationInterval(int inDays)
      throws PasswordManagerException
  {
    _logger.log(Level.FINE, "passman.setMasterExpire");
    // ...at no time are you allowed to fix an exceptional condition.  it's
    // kinda like going into a finance meeting with a few too many red bulls...
    checkOurSanity("pmExcept.insaneExpireUpdate");

    // ...we only accept values from 0 through 366 days...
    if ((inDays < 0) || (inDays > 366))
    {
      String dayStr = String.valueOf(inDays);
      throw new PasswordManagerException("pmExcept.badExpireInt", BUNDLE_NAME,
          dayStr, LOADER);
    }

    // The field is updated before it is persisted. If the store throws, the in-memory value has
    // already changed.
    _masterExpireInterval = inDays;
    // ...now we have to make sure we store this off to the data store for
    // initialization work for later on...
    storeMasterExpireInterval();
  } // end setMasterExpirationInterval()


  /**
   * Obtain the date the master password was last changed.
   *
   * @return the date the master password was last changed
   */
  @Override
  public synchronized Date getMasterLastChangedDate()
  {
    // A new Date is returned so callers cannot change the stored one.
    return ((null == _masterLastChanged) ? null : (new Date(_masterLastChanged.getTime())));
  } // end getMasterLastChangedDate()


  /**
   * Obtain the date the master password will expire.  This date is based on the
   * date the master password changed and its internal expiration interval.
   *
   * @return the date the master password will expire
   *
   * @see getMasterExpirationInterval()
   */
  @Override
  public synchronized Date getMasterExpirationDate()
  {
    return ExpirationInterval.calculateExpirationDate(
        _masterLastChanged, _masterExpireInterval);
  } // end getMasterExpirationDate()


  @Override
  public synchronized int getMasterPasswordState()
  {
    // ...states: 0 fine, 1 expired, 2 about to expire, 3 insane.  the sanity
    // check comes first in the list...
    int returnState = 0;
    // The checks come in fixed order. Insane outranks expired, and expired outranks about to
    // expire.
    if (!_sanityFlag)
      returnState = 3;
    else if (masterExpired())
      returnState = 1;
    else if (masterAboutToExpire())
      returnState = 2;
    return returnState;
  } // end getMasterPasswordState()


  private boolean masterExpired()
  {
    // ...the expiration interval object already has the day math in it, so we
    // simply ask it about the current time...
    ExpirationInterval epxInt = new ExpirationInterval(_masterLastChanged, _masterExpireInterval);
    // Expiry is measured against the current clock at each call.
    Date now = Calendar.getInstance().getTime();
    return epxInt.isExpired(now);
  } // end masterExpired()


  @Override
  public synchronized int daysToMasterExpiration()
  {
    return daysToMasterExpiration(Calendar.getInstance().getTime());
  } // end daysToMasterExpiration()


  @Override
  public synchronized int daysToMasterExpiration(Date inDate)
  {
    _logger.log(Level.FINE, "passman.getExpireDays");
    ExpirationInterval epxInt = new ExpirationInterval(_masterLastChanged, _masterExpireInterval);
    return epxInt.daysTilExpiration(inDate);
  } // end daysToMasterExpiration()


  private boolean masterAboutToExpire()
  {
    // ...to determine if the master password is close to expiring we ask the
    // expiration interval object about the current time.
    _logger.log(Level.FINE, "passman.checkExpireSoon");
    ExpirationInterval epxInt = new ExpirationInterval(_masterLastChanged, _masterExpireInterval);
    Date now = Calendar.getInstance().getTime();
    return epxInt.isAboutToExpire(now);
  } // end masterAboutToExpire()


  private int prepareForMasterUpdate(WmSecureString inOldMpw, WmSecureString inNewMpw)
      throws PasswordManagerException
  {
    // ...we try and run through our data store, encrypted passwords and 
    // unencrypt them with the old master password and reencrypt them with the
    // new one while we have all the data we need here in memory.
    int returnCount = 0;
    try
    {
      // ...determine if the new password is good enough for us to use...
      _mpw.validateNewMaster(inNewMpw);
    }
    catch ( MasterPasswordException mpe )
    {
      throw mpe;
    }

    // ...we roll through the handles, pull down the current encoded password
    // for the handle and run it through our algorithm backwards and forwards
    // to pull out the clear form using the old pw and reencrypt the thing
    // using the new pw...
    if (_ds instanceof DefaultDataStore)
    {
      // ...the default data store allows us to store either a single handle or a
      // map.  in this special case we push a map...

      String[] handles = _ds.listHandles();
      HashMap<String, PasswordWrapper> newData = new HashMap<String, PasswordWrapper>();
      for (int ndx = 0; ndx < handles.length; ndx++)
      {
        String nextHandle = handles[ndx];
        PasswordWrapper newPw = reEncrypt(nextHandle, inOldMpw, inNewMpw);
        newData.put(nextHandle, newPw);
        // Internal handles are re-encrypted too, since they depend on the master as well, but they
        // are left out of the returned count.
        if (!internalHandle(nextHandle))
          returnCount++;
      }

      // ...now since we have everything updated we add the new last changed
      // date to the map...
      _masterLastChanged = Calendar.getInstance().getTime();
      WmSecureString newLcd = prepMasterLastChangedDate();
      // Internal values always use the no-op code, whatever the default encryptor is.
      PasswordWrapper lcdWrap = encrypt(newLcd, inNewMpw, _noopEncCode);
      newData.put(HANDLE_EXPIRE_LCD, lcdWrap);

      // ...finally, we're ready to call the store method on the square DS...
      ((DefaultDataStore) _ds).store(newData);
    }
    else
    {
      // ...nothing special here--simple iterate and do one a time for details!
      String[] handles = _ds.listHandles();
      for (int ndx = 0; ndx < handles.length; ndx++)
      {
        String nextHandle = handles[ndx];
        PasswordWrapper newPw = reEncrypt(nextHandle, inOldMpw, inNewMpw);
        _ds.store(nextHandle, newPw);
        if (!internalHandle(nextHandle))
          returnCount++;
      } // end for all handles
      // ...after the passwords have been updated, update that lcd val...
      _masterLastChanged = Calendar.getInstance().getTime();
      WmSecureString newLcd = prepMasterLastChangedDate();
      PasswordWrapper lcdWrap = encrypt(newLcd, inNewMpw, _noopEncCode);
      _ds.store(HANDLE_EXPIRE_LCD, lcdWrap);
    }
    return returnCount;
  } // end prepareForMasterUpdate()


  private PasswordWrapper reEncrypt(String inHandle, WmSecureString inOldMpw,
      WmSecureString inNewMpw)
  {
    // ...lookup the password in the ds and scramble it up with the new master
    // password...
    PasswordWrapper nextPw = _ds.retrieve(inHandle);
    // ...we first set up a clear-form password which we then encrypt again with
    // the new pw.
    WmSecureString clearPw = decrypt(nextPw, inOldMpw);
    // Re-encryption keeps each handle's own algorithm. Only the master password changes.
    String cryptCode = nextPw.getEncryptionCode();
    return encrypt(clearPw, inNewMpw, cryptCode);
  } // end reEncrypt()


  private PasswordWrapper encrypt(WmSecureString inPw, WmSecureString inMaster,
      String inCode)
      throws EncryptionException
  {
    // An unknown code raises EncryptionException here instead of a NullPointerException.
    Encryptor enc = getEncryptor(inCode);
    if (null == enc)
    {
      throw new EncryptionException("pmExcept.badEncCode", BUNDLE_NAME, inCode,
          LOADER);
    }
    return enc.encrypt(inPw, inMaster);
  } // end encrypt()


  private WmSecureString decrypt(PasswordWrapper inPw, WmSecureString inMaster)
      throws EncryptionException
  {
    String encCode = inPw.getEncryptionCode();
    Encryptor enc = getEncryptor(encCode);
    if (null == enc)
    {
      throw new EncryptionException("pmExcept.badEncCode", BUNDLE_NAME, encCode,
          LOADER);
    }
    return enc.decrypt(inPw, inMaster);
  } // end decrypt()


  private void initializeEncryptors()
  {
    // The map must exist before addEncryptor, which would otherwise drop the encryptor.
    if (null == _encryptors)
      _encryptors = new HashMap<String, Encryptor>();

    // ...we provide the no op encryptor by default...
    Encryptor encryptor = new EncryptorImpl();
    try
    {
      addEncryptor(encryptor);
    }
    catch ( PasswordManagerException pme )
    {
      // ...we log a SEVERE and avoid throwing this since, once again, we ARE
      // the base class and must have SOMETHING
      Object[] params =
        { "addEncryptor", pme.getClass().getName(), pme.getMessage() };
      _logger.log(Level.SEVERE, "passman.badExcept", params);
    } // end badness

    // ...finally, set our defaults to the default encryptors we have in place now
    _noopEncCode = encryptor.getCode();
    _defaultEncCode = _noopEncCode;
    _sanityEncCode = _noopEncCode;
  } // end initializeEncryptors()


  private void initMasterLastChangedDate()
      throws PasswordManagerException
  {
    boolean needToStore = false;

    WmSecureString tempSec = null;
    try
    {
      // Any failure to read the date is treated the same as a missing date. It is reset to now and
      // stored again.
      tempSec = retrievePassword(HANDLE_EXPIRE_LCD);
    }
    catch ( PasswordManagerException e )
    {
      // NOOP: a failed retrieval leaves tempSec null, which is handled below
    }

    if (null == tempSec)
    {
      // ...the lcd is missing, so we just spit the warning and set it from now
      // on...
      _logger.log(Level.WARNING, "passman.badLCD", "null");
      _masterLastChanged = Calendar.getInstance().getTime();
      needToStore = true;
    }
    else
    {
      // ...we know the secure string holds a date or long value, so we try and
      // parse it using various methods here...
      Date newMasterDate = parseMasterLastChangedDate(tempSec.toString());
      if (null == newMasterDate)
      {
        // ...if we didn't get something formatted in any manner (localized or not)
        // then we have no way to recover but to squash the old value and grab
        // the current time
        _masterLastChanged = Calendar.getInstance().getTime();
        needToStore = true;
      }
      else
      {
        _masterLastChanged = newMasterDate;
      }
    }

    if (needToStore)
    {
      // ...the lcd must be stored since it was not initially set.
      synchronized ( this )
      {
        storeMasterLastChangedDate();
      } // end sync on this
    } // end needed to store lcd
  } // end initMasterLastChangedDate()


  private void storeMasterLastChangedDate()
      throws PasswordManagerException
  {
    WmSecureString newLcd = prepMasterLastChangedDate();
    // This opens no transaction of its own. It runs inside the caller's, if there is one.
    nonSyncStorePassword(HANDLE_EXPIRE_LCD, newLcd, _noopEncCode);
  } // end storeMasterLastChangedDate()


  private WmSecureString prepMasterLastChangedDate()
  {
    // ...the date is kept as its millisecond value...
    String dateStr = Long.toString(_masterLastChanged.getTime());
    return (new WmSecureString(dateStr));
  } // end prepMasterLastChangedDate()


  private Date parseMasterLastChangedDate(String inDateString)
  {
    // ...the date we're given is either a long vlaue, or a string which represents
    // a date / time, localized in some way.
    Date returnDate = null;
    try
    {
      // ...first we see if we can just parse the thing as a long.
      Long asLong = Long.parseLong(inDateString);
      returnDate = new Date(asLong.longValue());
    }
    catch ( NumberFormatException nfe )
    {
      // ...the date isn't a long, it is probably the localized value...
      DateFormat df = DateFormat.getDateTimeInstance(EXPIRE_DATE_STYLE, EXPIRE_TIME_STYLE);
      try
      {
        returnDate = df.parse(inDateString);
      }
      catch ( ParseException pe2 )
      {
        // ...we couldn't get the date at all!  you are a moocher and get nothing
        _logger.log(Level.WARNING, "passman.badLCD", inDateString);
        returnDate = null;
      }
    }
    return returnDate;
  } // end parseMasterLastChangedDate()


  private void initMasterExpireInterval()
      throws PasswordManagerException
  {
    boolean needToStore = false;

    // Unlike the last-changed date, a failed read here propagates out of completeSetup.
    WmSecureString tempSec = retrievePassword(HANDLE_EXPIRE_INTERVAL);
    if (null == tempSec)
    {
      // ...if we get a null handle on this call, drop it to the default value of
      // 90 days...
      _logger.log(Level.WARNING, "passman.badExpireInt", "null");
      _masterExpireInterval = DEFAULT_EXPIRATION_INTERVAL;
      needToStore = true;
    } // ...simple no-null check

    else
    {
      try
      {
        // No range check is done here. A stored value outside 0 to 366 is accepted as it is.
        _masterExpireInterval = Integer.parseInt(tempSec.toString());
      }
      catch ( NumberFormatException nfe )
      {
        // ...this is the case where we understand we put a number in the data
        // store.  when we try and read it back out the thing isn't parseable
        // back into a number.
        String secStr = tempSec.toString();
        _logger.log(Level.WARNING, "passman.badExpireInt", secStr);
        _masterExpireInterval = DEFAULT_EXPIRATION_INTERVAL;
        needToStore = true;
      } // end unparseable value
    }

    if (needToStore)
    {
      // ...the interval was bunkered / not found (basically you're not getting
      // back what I'm giving you / null), so we must store the default here and
      // now so the other startups won't have the same problem.
      synchronized ( this )
      {
        storeMasterExpireInterval();
      } // end sync on this
    } // end needed to store default expire interval
  } // end initMasterExpireInterval()


  private void storeMasterExpireInterval()
      throws PasswordManagerException
  {
    String intStr = String.valueOf(_masterExpireInterval);
    // Stored under the no-op code like the other internal values, with no transaction of its own.
    nonSyncStorePassword(HANDLE_EXPIRE_INTERVAL, new WmSecureString(intStr),
        _noopEncCode);
  } // end storeMasterExpireInterval()


  private synchronized void storeSanityHandle()
      throws PasswordManagerException
  {
    // ...when we store the sanity handle we use the sanity encryptor's code.
    nonSyncStorePassword(SANITY_CHECK_HANDLE, new WmSecureString(SANITY_CHECK_PW),
        _sanityEncCode);
  } // end storeSanityHandle()


  public void dump(StringBuffer inBuff)
  {
    if (null != inBuff)
    {
      // ...dump the stuff which is in our base class object first...
      inBuff.append("Dumping pass man:\n");

      if (null == _ds)
        inBuff.append("...data store is NULL!\n");
      else
        inBuff.append("...data store: ").append(_ds).append("\n");

      if (null == _mpw)
        inBuff.append("...master password is NULL!\n");
      else
        inBuff.append("...master password: ").append(_mpw).append("\n");

      if (null == _pwCache)
      {
        inBuff.append("...password cache is NULL!\n");
      }
      else
      {
        // Only the number of cached entries is written, never the cached values.
        inBuff.append("...password cache holds ").append(_pwCache.size());
        inBuff.append(" passwords\n");
      }

      inBuff.append("...master password expiration interval: ");
      inBuff.append(_masterExpireInterval).append("\n");

      if (null == _masterLastChanged)
      {
        inBuff.append("...master password last changed date is NULL!\n");
      }
      else
      {
        DateFormat df = DateFormat.getDateInstance(EXPIRE_DATE_STYLE);
        inBuff.append("...master password last changed on: ");
        inBuff.append(df.format(_masterLastChanged)).append("\n");
      }

      inBuff.append("...internal encryptor code: ");
      inBuff.append(_noopEncCode).append("\n");
      inBuff.append("...default encryptor code: ");
      inBuff.append(_defaultEncCode).append("\n");
      inBuff.append("...sanity encryptor code: ");
      inBuff.append(_sanityEncCode).append("\n");
      dumpEncryptors(inBuff);
    } // end buff is good!
  } // end dump()


  private void dumpEncryptors(StringBuffer inBuff)
  {
    if (null == _encryptors)
    {
      inBuff.append("...encryptors list is NULL!\n");
    }
    else if (_encryptors.size() == 0)
    {
      inBuff.append("...encryptors list is EMPTY!\n");
    }
    else
    {
      inBuff.append("...encryptors list:\n");
      Encryptor nextEnc = null;
      for (Iterator<String> it = _encryptors.keySet().iterator(); it.hasNext();)
      {
        String nextCode = it.next();
        nextEnc = _encryptors.get(nextCode);
        inBuff.append("......code(").append(nextCode);
        inBuff.append(") ==> (").append(nextEnc).append(")\n");
      }
    } // end have at least one
  } // end dumpEncryptors()


  /**
   * Gives 0 when the cache has not been created.
   */
  protected int cacheSize()
  {
    return ((null == _pwCache) ? 0 : _pwCache.size());
  } // end cacheSize()
} // end class PassMan
