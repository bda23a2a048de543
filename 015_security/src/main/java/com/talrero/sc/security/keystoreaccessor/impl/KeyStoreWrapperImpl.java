/*
 * Loads one java.security.KeyStore described by a TrustStoreConfig and serves its keys,
 * certificates, chains and aliases. Every password is fetched through a PassmanCallbackHandler
 * that resolves password-manager handles. The constructor works in a fixed order: logger first,
 * then the callback handler over the given or shared password manager, then the store password
 * looked up by the config's handle and cached, and finally the store created and loaded. The
 * cached store password is looked up again whenever it is missing or empty, while per-alias key
 * passwords come only from a KeyStoreConfig and are looked up on every getKey call. Failures
 * surface as KeyStoreAccessorException, which the undeclared throws show to be unchecked.
 */
package com.talrero.sc.security.keystoreaccessor.impl;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoreAccessorException;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper;
import com.talrero.sc.security.keystoreaccessor.api.config.KeyStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.TrustStoreConfig;
import com.talrero.sc.security.keystoreaccessor.logging.AccessorLogConstants;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.security.passman.PasswordManagerException;
import com.talrero.sc.security.passman.PasswordManagerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 *	Default implementation of KeyStoreWrapper
 *
 */
public class KeyStoreWrapperImpl implements KeyStoreWrapper, AccessorLogConstants {

	//-----------------------------------------------------------------------
	//resource bundle stuff
	//-----------------------------------------------------------------------
	
	private static final Class<?> MY_CLASS = KeyStoreWrapperImpl.class;
	/**
	 * The bundle name and class loader are passed to the logger and to each
	 * KeyStoreAccessorException, so message keys such as ksWrapper.CantInitStore resolve against
	 * the same bundle that BUNDLE reads directly.
	 */
	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
	private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);
	private static final ResourceBundle BUNDLE = wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(), LOADER);

	//-----------------------------------------------------------------------
	//instance fields
	//-----------------------------------------------------------------------	

	private WmSecureString pw;
	private TrustStoreConfig myCfg;
	/**
	 * This is null only while loading fails: initKeyStore clears it and then throws, so the
	 * constructor never finishes with a null store.
	 */
	private KeyStore myKs;
	/**
	 * Built from the config's password handle and the chosen password manager; every password
	 * lookup in this class goes through it.
	 */
	private CallbackHandler pwHandler = null;
	private WmJournalLogger _logger;
	
	//-----------------------------------------------------------------------
	//constructor and access
	//-----------------------------------------------------------------------	
	
	public KeyStoreWrapperImpl(final TrustStoreConfig inCfg) throws KeyStoreAccessorException {
		this(inCfg, null);
	}

	public KeyStoreWrapperImpl(final TrustStoreConfig inCfg, final PasswordManager inPassMgr) throws KeyStoreAccessorException {
		// This must run first, because every later step, including the lookups in this
		// constructor, logs through _logger.
		this.initLogger();
		if ( inCfg != null)
		{
			this.myCfg = inCfg;
			// A null manager falls back to the shared component password manager, so the two
			// constructors differ only in where handles are resolved.
			final PasswordManager pm = ((inPassMgr == null) ? PasswordManagerFactory.getSharedComponentPasswordManager() : inPassMgr);
			this.pwHandler = new PassmanCallbackHandler(this.myCfg.getPasswordHandle(), pm);
			this._logger.debug("ksWrapper.InitCallback", this.myCfg.getPasswordHandle());
			// Caches the store password before initKeyStore needs it; if this lookup yields null,
			// getPassword tries once more during loading.
			this.setStorePass(this.myCfg.getPasswordHandle());
			this.initKeyStore();
		}
		else
		{
			// A null config is rejected with IllegalArgumentException rather than
			// KeyStoreAccessorException, and nothing is looked up or loaded.
			final String msg = BUNDLE.getString("ksWrapper.NullConfig");
			throw new IllegalArgumentException(msg);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper#getKeyStore()
	 */
	public KeyStore getKeyStore() {
		return myKs;
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper#getPassword()
	 */
	public WmSecureString getPassword() {
		// A null or zero-length cached password triggers a fresh lookup by the config's handle, so
		// a password not available at construction can be picked up later; a non-empty one is
		// returned as cached.
		if ((this.pw == null) || (this.pw.getChars().length == 0))
		{
			this.pw = this.lookupPassword(this.myCfg.getPasswordHandle());
		}

		return this.pw;
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper#getConfig()
	 */
	public TrustStoreConfig getConfig() {
		return this.myCfg;
	}
	
	//-----------------------------------------------------------------------
	//internals
	//-----------------------------------------------------------------------	

	private void initLogger(){
		this._logger = WmLoggerFactory.getInstance().create(BUNDLE_NAME,  LOADER, "KSA", "keyStoreAccessor");
	}

	private void initKeyStore() throws KeyStoreAccessorException {
		// If creation fails it throws before any file is opened, so the finally block below has
		// nothing to close in that case.
		this.myKs = this.createKeyStore(this.myCfg);
		FileInputStream fis = null;
		final String loc = this.myCfg.getLocation();
		try
		{
			char[] pwChars = null;
			final WmSecureString storePw = this.getPassword();
			// With no store password, the store is loaded with an empty char array rather than
			// null.
			pwChars = ((storePw == null) ? new char[0] : storePw.getChars());
			// A null or empty location leaves fis null, and KeyStore.load with a null stream
			// initialises a new empty store instead of reading a file.
			if ((loc != null) && (loc.length() > 0))
			{
				fis = new FileInputStream(loc);
			}
			
			this._logger.debug("ksWrapper.LoadKeystore", loc);
			this.myKs.load(fis, pwChars);
		}
		catch(final Exception e)
		{
			// Any exception from the lookup, opening or loading drops the half-initialised store
			// and is rethrown with the location as parameter and the cause attached.
			this.myKs = null;
			final Object[] params = {this.myCfg.getLocation()};
			this._logger.error("ksWrapper.CantInitStore", params);
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ksWrapper.CantInitStore", params, e, LOADER);
		}
		finally
		{
			// Closing is attempted whether loading succeeded or not; a close failure is only
			// logged as a warning, so it cannot replace the load result or an exception already
			// being thrown.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch(final IOException ioe)
				{
					this._logger.warn("ksWrapper.CantCloseInStream", new Object[] {loc}, ioe);
				}
			}
		}
	}

	private KeyStore createKeyStore(final TrustStoreConfig inCfg) throws KeyStoreAccessorException {
		final String providerName = inCfg.getKeyStoreProviderName();
		final String type = inCfg.getType();
		if (this._logger.isDebugEnabled())
		{
			final Object[] params = {type, providerName};
			this._logger.debug("ksWrapper.CreateKeystore", params);
		}
		
		KeyStore returnStore = null;
		try
		{
			// Without a provider name, the type is resolved through the installed providers in
			// preference order; with one, only that named provider is asked.
			returnStore = ((providerName == null) ? KeyStore.getInstance(type) : KeyStore.getInstance(type, providerName));
		}
		catch(final Exception e)
		{
			// A missing provider name is reported as an empty string, and the original exception
			// goes only to the log, not into the thrown exception.
			final Object[] params = {type, ((providerName == null) ? "" : providerName)};
			this._logger.error("ksWrapper.CantCreateStore", params, e);
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ksWrapper.CantCreateStore", params, LOADER);
		}
	
		return returnStore;
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper#lookupAliasPassword(java.lang.String)
	 */
	public WmSecureString lookupAliasPassword(final String inAlias) throws KeyStoreAccessorException {
		WmSecureString returnPw = null;
		try
		{
			if (this._logger.isDebugEnabled())
			{
				final Object[] params = {inAlias, this.myCfg.getClass().getName()};
				this._logger.debug("ksWrapper.LookupPw", params);
			}
			
			// Only a KeyStoreConfig maps aliases to password handles; for a plain
			// TrustStoreConfig, or an alias with no handle, the result is null.
			if (this.myCfg instanceof KeyStoreConfig)
			{
				final KeyStoreConfig ksCfg = (KeyStoreConfig)this.myCfg;
				final String aliasHandle = ksCfg.lookupAliasHandle(inAlias);
				if (aliasHandle != null)
				{
					returnPw = this.lookupPassword(aliasHandle);
				}
			}
		}
		catch(final KeyStoreAccessorException ksae)
		{
			// Rethrown unchanged so it is not wrapped twice; anything else, such as a
			// PasswordManagerException from the lookup, is wrapped with the alias as parameter.
			throw ksae;
		}
		catch(final Exception e)
		{
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ksWrapper.CantLookupAlias", new Object[] {inAlias}, e, LOADER);
		}
	
		return returnPw;
	}

	private WmSecureString lookupPassword(final String inHandle) throws PasswordManagerException {
		// Prefixing the handle with HANDLE_LABEL lets PassmanCallbackHandler pull it back out of
		// the prompt; for example, handle "ks1" gives the prompt "WEBM HANDLE: ks1".
		final String fullPrompt = PassmanCallbackHandler.HANDLE_LABEL + inHandle;
		this._logger.debug("ksWrapper.InitCallback", fullPrompt);		
		final PasswordCallback pcb = new PasswordCallback(fullPrompt, false);
		pcb.clearPassword();
		try
		{
			// Callback failures are logged and swallowed, so the password stays unset and this
			// method then returns null.
			this.pwHandler.handle(new Callback[] {pcb});
		}
		catch(final UnsupportedCallbackException cbe)
		{
			final String msg = BUNDLE.getString("ksWrapper.CallbackAttempt");
			this.logException(msg, cbe);
		}
		catch(final IOException ioe)
		{
			final String msg = BUNDLE.getString("ksWrapper.CallbackAttempt");
			this.logException(msg, ioe);
		}
	
		final char[] pwChars = pcb.getPassword();
		// The result is null when the handler set no password, for example when no password
		// manager is available or it found nothing for the handle.
		return ((pwChars == null) ? null : new WmSecureString(pwChars));
	}

	private void setPassword(final WmSecureString inPw)	{
		this.pw = inPw;
	}

	private void setStorePass(final String inHandle) {
		this.setPassword(this.lookupPassword(inHandle));
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper#getAliases()
	 */
	public String[] getAliases() {	
		final ArrayList<String> returnList = new ArrayList<String>();
		// A missing store, or an exception from aliases(), yields an empty array rather than null;
		// the exception is only logged.
		if (this.myKs != null)
		{
			Enumeration<String> aliasEnum = null;
			try
			{
				aliasEnum = this.myKs.aliases();
			}
			catch(final Exception e)
			{
				final String msg = BUNDLE.getString("ksWrapper.CantGetAliases");
				this.logException(msg, e);
			}
	
			if (aliasEnum != null)
			{
				while(aliasEnum.hasMoreElements())
				{
					returnList.add(aliasEnum.nextElement());
				}
			}
		}
	
		return returnList.toArray(new String[returnList.size()]);
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper#getKey(java.lang.String)
	 */
	public Key getKey(final String inAlias) {
		Key returnKey = null;
		// The alias password is looked up anew on each call, not cached like the store password;
		// without a handle, a null password is passed to KeyStore.getKey.
		final WmSecureString pw = this.lookupAliasPassword(inAlias);
		final char[] pwchars = ((pw == null) ? null : pw.getChars());
		try
		{
			// getKeyStore is non-null here because construction fails whenever loading does;
			// KeyStore.getKey returns null for an unknown alias or an entry that holds no key.
			returnKey = this.getKeyStore().getKey(inAlias, pwchars);
		}
		catch(final KeyStoreException kse)
		{
			// Each of the three checked failures is wrapped the same way with the alias as
			// parameter, so callers see a single unchecked exception type.
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ksWrapper.CantGetKey", new Object[] {inAlias}, kse, LOADER);
		}
		catch(final NoSuchAlgorithmException nsae)
		{
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ksWrapper.CantGetKey", new Object[] {inAlias}, nsae, LOADER);
		}
		catch(final UnrecoverableKeyException uke)
		{
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ksWrapper.CantGetKey", new Object[] {inAlias}, uke, LOADER);
		}
	
		return returnKey;
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper#getCertificate(java.lang.String)
	 */
	public Certificate getCertificate(final String inAlias) {
		Certificate returnCert = null;
		try
		{
			// The result is null for an unknown alias, as KeyStore.getCertificate defines.
			returnCert = this.getKeyStore().getCertificate(inAlias);
		}
		catch(final KeyStoreException kse)
		{
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ksWrapper.CantGetCert", new Object[] {inAlias}, kse, LOADER);
		}
	
		return returnCert;
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper#getCertificateChain(java.lang.String)
	 */
	public Certificate[] getCertificateChain(final String inAlias) {
		Certificate[] returnChain = new Certificate[0];
		try
		{
			// The result comes straight from the KeyStore, which returns null for an unknown alias
			// or an entry without a chain.
			returnChain = this.getKeyStore().getCertificateChain(inAlias);
		}
		catch(final KeyStoreException kse)
		{
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ksWrapper.CantGetCertCahin", new Object[] {inAlias}, kse, LOADER);
		}
	
		return returnChain;
	}

	/**
	 * Logs the source text with the exception's class name and message, then each stack frame,
	 * then recurses with the source "...cause:" down the cause chain until a null cause, which is
	 * logged as such. For example, an exception wrapping one other exception produces two trace
	 * blocks followed by the NULL-cause line.
	 */
	protected void logException(final String inSource, final Throwable inExcept)
	{
		if (inExcept == null)
		{
			final Object[] params = {inSource};
			this._logger.error("ksWrapper.NullException", params);
		}
		else
		{
			final Object[] params = {inSource, inExcept.getClass().getName(), inExcept.getMessage()};
			this._logger.error("ksWrapper.ExceptionMsg", params);
			final StackTraceElement[] trace = inExcept.getStackTrace();
			this._logger.error("stack trace:");
			for(final StackTraceElement nextElem : trace)
			{
				this._logger.error("...at " + nextElem.toString());
			}
	
			final Throwable cause = inExcept.getCause();
			if (cause == null)
			{
				this._logger.error("...cause is NULL!") ;
			}
			else
			{
				this.logException("...cause:", cause);
			}
		}
	}

}
