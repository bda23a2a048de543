package com.talrero.sc.security.keystoreaccessor.impl;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.config.api.ConfigurationEvent;
import com.talrero.sc.config.api.ConfigurationListener;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;
import com.talrero.sc.security.keystoreaccessor.api.HelperFactory;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoreAccessorException;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoresHelper;
import com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper;
import com.talrero.sc.security.keystoreaccessor.api.config.KeyStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.SecurityConfigParams;
import com.talrero.sc.security.keystoreaccessor.api.config.TrustStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.XmlParamsConverter;
import com.talrero.sc.security.keystoreaccessor.logging.AccessorLogConstants;
import com.talrero.sc.xml.DocHelper;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Node;

/**
 * Gets and caches SSLSocketFactory or SSLContext and related classes. Also
 * registers a configuration listener to catch configuration changes and react
 * accordingly.
 * <p>
 * Can be used to provide SSLSocketFactories to things like an
 * HttpsURLConnection
 * 
 * @see javax.net.ssl.HttpsURLConnection
 * @see javax.net.ssl.HttpsURLConnection#setSSLSocketFactory(javax.net.ssl.SSLSocketFactory)
 */
public class SecureSocketHelperImpl implements SecureSocketHelper, AccessorLogConstants {

	// resource bundle
	private static final Class<?> MY_CLASS = SecureSocketHelperImpl.class;
	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
	private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);
	/**
	 * The bundle is resolved once, at class load, for the JVM default locale.
	 */
	private static final ResourceBundle BUNDLE = wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(),
			LOADER);

	// security configuration parameters
	private SecurityConfigParams params;
	// access to key store wrappers for the config
	private KeyStoresHelper keyHelper;
	// cache key managers so we don't have to create them each time
	private KeyManager[] keyManagers;
	// cache trust managers so we don't have to create them each time
	private TrustManager[] trustManagers;
	// configuration update listener
	private ConfigurationListener listener;
	// our logger instance
	private WmJournalLogger logger;

	// buffer crypto impls
	private static final String BUFFER_TITLE = "Crypto Impls of type: ";
	private static final String DOT = ".";
	private static final String ALG_ALIAS_LABEL = "Alg.Alias";

	/**
	 * Create from the specified parameters. No configuration listener
	 * registered.
	 * 
	 * @param inParams
	 *            the initial parameters to use.
	 */
	public SecureSocketHelperImpl(SecurityConfigParams inParams) throws KeyStoreAccessorException {
		this(inParams, null);
	}

	/**
	 * Create from the specified parameters. Register a configuration listener
	 * for the specified configuration file, if the file name is non-null.
	 * <p>
	 * If a listener is registered and it is notified that the configuration has
	 * been updated, the configuration file information is parsed and this object
	 * is updated to reflect the new configuration.
	 * <p>
	 * Note that if the configuration is corrupted, the update will fail and this
	 * object will remain unchanged.
	 * 
	 * @param inParams
	 *            the initial parameters to use.
	 * @param inFileName
	 *            the configuration file to watch.
	 */
	public SecureSocketHelperImpl(SecurityConfigParams inParams, String inFileName) throws KeyStoreAccessorException {
		// The logger must exist before anything else runs, because the failure paths in init and
		// the listener log through it.
		initLogger();
		if (inParams == null) {
			String msg = BUNDLE.getString("ssHelper.NullConfig");
			throw new IllegalArgumentException(msg);
		}
		// Parameters are set before the listener is registered, so a configuration event never
		// finds this object uninitialized.
		init(inParams);
		registerConfigListener(inFileName);
	}

	/**
	 * Initialize this object with provided parameters.
	 * <p>
	 * Copies security parameters and drops cache of key and trust managers.
	 * 
	 * @param inParams
	 *            the parameters to set (clones them and saves result).
	 */
	private synchronized void init(SecurityConfigParams inParams) {
		// Null parameters put the object in the deleted or closed state, where the getters return
		// empty arrays.
		if (inParams == null) {
			params = null;
			keyHelper = null;
		} else {
			params = (SecurityConfigParams) inParams.clone();
			keyHelper = HelperFactory.getKeyStoresHelper(params);
		}
		// Dropping both caches makes the next getter rebuild its managers from the new parameters.
		keyManagers = null;
		trustManagers = null;
	}

	/**
	 * @see com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper#getKeyManagers()
	 */
	public synchronized KeyManager[] getKeyManagers() throws KeyStoreAccessorException {
		KeyManager[] returnArray = new KeyManager[0];
		// An empty cached array counts as not cached, so a configuration with no key managers is
		// searched again on every call.
		if ((keyManagers == null) || (keyManagers.length == 0)) {
			if (params == null) {
				// closed or configuration deleted, just return
				keyManagers = new KeyManager[0];
			} else {
				// collect key managers for defined key stores
				ArrayList<KeyManager> mgrList = new ArrayList<KeyManager>();
				String[] storeNames = params.listKeyStoreConfigNames();
				// If any store fails, the exception escapes before the cache is set, so the next
				// call tries again from scratch.
				for (String nextName : storeNames) {
					KeyManager[] mgrs = getKeyManagersFor(nextName);
					if ((mgrs != null) && (mgrs.length > 0)) {
						mgrList.addAll(Arrays.asList(mgrs));
					}
				}
				// cache and return the managers we found
				keyManagers = mgrList.toArray(new KeyManager[mgrList.size()]);
				// A second array goes to the caller so that changes to it cannot alter the cached
				// keyManagers.
				returnArray = mgrList.toArray(new KeyManager[mgrList.size()]);
				logger.debug("ssHelper.KeyMgrCount", keyManagers.length);
			}
		} else {
			// Callers always get a copy of the cache, never the cached array itself.
			returnArray = new KeyManager[keyManagers.length];
			System.arraycopy(keyManagers, 0, returnArray, 0, keyManagers.length);
		}
		return returnArray;
	}

	/**
	 * Get the key managers for the key store configuration that has the
	 * specified name.
	 * 
	 * @param inName
	 * @return key manager for the requested key store configuration.
	 * @throws KeyStoreAccessorException
	 */
	private KeyManager[] getKeyManagersFor(String inName) throws KeyStoreAccessorException {
		KeyStoreConfig nextCfg = params.getKeyStoreConfig(inName);
		// Passing a KeyStoreConfig here only compiles because it is a TrustStoreConfig subtype.
		KeyManagerFactory kmf = createKeyManagerFactory(nextCfg);
		KeyStoreWrapper ksw = keyHelper.getKeyStoreWrapper(inName);
		KeyStore ks = ksw.getKeyStore();
		WmSecureString pw = ksw.getPassword();
		// A store without a password is opened with an empty char array rather than null.
		char[] pwChars = (pw == null) ? new char[0] : pw.getChars();
		try {
			kmf.init(ks, pwChars);
		} catch (Exception e) {
			// This local params hides the params field for the rest of the catch block.
			Object[] params = { inName };
			logger.error("ssHelper.CantInitMgrFactory", params);
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ssHelper.CantInitMgrFactory", params, LOADER);
		}
		return kmf.getKeyManagers();
	}

	/**
	 * Set up a listener for changes to this configuration.
	 * <p>
	 * 
	 * @param inFileName
	 */
	private void registerConfigListener(String inFileName) {
		// A null file name means no listener is registered.
		if (inFileName == null) {
			unregisterConfigListener();
		} else {
			// register new one
			listener = new SecureSocketHelperConfigListener(inFileName);
			// The listener is an inner class. Its handlers call init on this object and use its
			// logger.
			ConfigurationAgent.getInstance().startListening(inFileName, listener);
		}
	}

	/**
	 * Remove the config listener if registered.
	 */
	private void unregisterConfigListener() {
		if (listener != null) {
			ConfigurationAgent.getInstance().stopListening(listener);
		}
		listener = null;
	}

	/**
	 * Set up a logger.
	 */
	private void initLogger() {
		logger = WmLoggerFactory.getInstance().create(BUNDLE_NAME, LOADER, "KSA", "keyStoreAccessor");
	}

	/**
	 * Create a key manager factory from the given configuration.
	 * 
	 * @return a new key manager factory from the given configuration.
	 * @throws KeyStoreAccessorException
	 */
	private KeyManagerFactory createKeyManagerFactory(TrustStoreConfig inCfg) throws KeyStoreAccessorException {
		// find out what type of key manager
		String algorithm = inCfg.getManagerFactoryAlgorithm();
		if (algorithm == null) {
			// no specified algorithm, use default
			algorithm = KeyManagerFactory.getDefaultAlgorithm();
		}
		String providerName = inCfg.getKeyManagerProviderName();
		KeyManagerFactory returnFactory = null;
		try {
			if (providerName == null) {
				returnFactory = KeyManagerFactory.getInstance(algorithm);
			} else {
				returnFactory = KeyManagerFactory.getInstance(algorithm, providerName);
			}
			return returnFactory;
		} catch (Exception e) {
			Object[] params = { algorithm, providerName == null ? "" : providerName };
			logger.error("ssHelper.CantGetKeyMgrFactory", params);
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ssHelper.CantGetKeyMgrFactory", params, LOADER);
		}
	}

	/**
	 * @see com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper#getTrustManagers()
	 */
	public synchronized TrustManager[] getTrustManagers() throws KeyStoreAccessorException {
		TrustManager[] returnArray = new TrustManager[0];
		// An empty cached array counts as not cached, so a configuration with no trust managers is
		// searched again on every call.
		if ((trustManagers == null) || (trustManagers.length == 0)) {
			if (params == null) {
				// closed or configuration deleted, just return
				trustManagers = new TrustManager[0];
			} else {
				// collect trust managers for defined trust stores
				ArrayList<TrustManager> mgrList = new ArrayList<TrustManager>();
				String[] storeNames = params.listTrustStoreConfigNames();
				// If any store fails, the exception escapes before the cache is set, so the next
				// call tries again from scratch.
				for (String nextName : storeNames) {
					TrustManager[] mgrs = getTrustManagersFor(nextName);
					if ((mgrs != null) && (mgrs.length > 0)) {
						mgrList.addAll(Arrays.asList(mgrs));
					}
				}
				// cache and return the managers we found
				trustManagers = mgrList.toArray(new TrustManager[mgrList.size()]);
				// A second array goes to the caller so that changes to it cannot alter the cached
				// trustManagers.
				returnArray = mgrList.toArray(new TrustManager[mgrList.size()]);
				logger.debug("ssHelper.TrustMgrCount", trustManagers.length);
			}
		} else {
			// Callers always get a copy of the cache, never the cached array itself.
			returnArray = new TrustManager[trustManagers.length];
			System.arraycopy(trustManagers, 0, returnArray, 0, trustManagers.length);
		}
		return returnArray;
	}

	/**
	 * Get the trust managers for the key store configuration that has the
	 * specified name.
	 * 
	 * @param inName
	 * @return trust manager for the requested key store configuration.
	 * @throws KeyStoreAccessorException
	 */
	private TrustManager[] getTrustManagersFor(String inName) throws KeyStoreAccessorException {
		TrustStoreConfig nextCfg = params.getTrustStoreConfig(inName);
		TrustManagerFactory tmf = createTrustManagerFactory(nextCfg);
		KeyStore ks = keyHelper.getTrustStoreWrapper(inName).getKeyStore();
		try {
			tmf.init(ks);
		} catch (Exception e) {
			Object[] params = { inName };
			logger.error("ssHelper.CantInitMgrFactory", params);
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ssHelper.CantInitMgrFactory", params, LOADER);
		}
		return tmf.getTrustManagers();
	}

	/**
	 * Create a trust manager factory from the given configuration.
	 * 
	 * @return a new trust manager factory from the given configuration.
	 * @throws KeyStoreAccessorException
	 */
	private TrustManagerFactory createTrustManagerFactory(TrustStoreConfig inCfg) throws KeyStoreAccessorException {
		// find out what type of trust manager
		String algorithm = inCfg.getManagerFactoryAlgorithm();
		if (algorithm == null) {
			// no specified algorithm, use default
			algorithm = TrustManagerFactory.getDefaultAlgorithm();
		}
		String providerName = inCfg.getKeyManagerProviderName();
		TrustManagerFactory returnFactory = null;
		try {
			if (providerName == null) {
				returnFactory = TrustManagerFactory.getInstance(algorithm);
			} else {
				returnFactory = TrustManagerFactory.getInstance(algorithm, providerName);
			}
			return returnFactory;
		} catch (Exception e) {
			Object[] params = { algorithm, providerName == null ? "" : providerName };
			logger.error("ssHelper.CantGetTrustMgrFactory", params);
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ssHelper.CantGetTrustMgrFactory", params, LOADER);
		}
	}

	/**
	 * @see com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper#getContext()
	 */
	public SSLContext getContext() throws KeyStoreAccessorException {
		// The no-argument forms always ask for the "SSL" protocol.
		return getContext("SSL");
	}

	/**
	 * @see com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper#getContext(java.lang.String)
	 */
	public SSLContext getContext(String inType) throws KeyStoreAccessorException {
		return getContext(inType, null);
	}

	/**
	 * @see com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper#getContext(java.lang.String,
	 *      java.security.SecureRandom)
	 */
	public SSLContext getContext(String inType, SecureRandom inRandom) throws KeyStoreAccessorException {
		SSLContext returnCtx = null;
		try {
			// Each call builds a new SSLContext. Only the key and trust managers are cached.
			returnCtx = SSLContext.getInstance(inType);
			// A null inRandom lets JSSE choose its default SecureRandom. After close or a delete
			// event the context is initialized with empty manager arrays.
			returnCtx.init(getKeyManagers(), getTrustManagers(), inRandom);
			return returnCtx;
		} catch (Exception e) {
			Object[] params = { inType };
			logger.error("ssHelper.CantGetSslCtx", params);
			throw new KeyStoreAccessorException(BUNDLE_NAME, "ssHelper.CantGetSslCtx", params, e, LOADER);
		}
	}

	/**
	 * @see com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper#getSocketFactory()
	 */
	public SocketFactory getSocketFactory() throws KeyStoreAccessorException {
		// Each socket factory comes from a fresh "SSL" context.
		return getContext().getSocketFactory();
	}

	/**
	 * @see com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper#getServerSocketFactory()
	 */
	public ServerSocketFactory getServerSocketFactory() throws KeyStoreAccessorException {
		return getContext().getServerSocketFactory();
	}

	/**
	 * @see com.talrero.sc.security.keystoreaccessor.api.SecureSocketHelper#close()
	 */
	public void close() {
		if (listener != null) {
			// Deregister before cleaning up, better safe than sorry
			ConfigurationAgent.getInstance().stopListening(listener);
		}
		// After close the getters return empty arrays, since params is null.
		params = null;
		keyHelper = null;
		keyManagers = null;
		trustManagers = null;
		listener = null;
		logger = null;
	}

	/**
	 * Debugging aid, dumps CertPathValidator algorithms.
	 */
	protected static void dumpValidatorAlgorithms() {
		System.err.println(dumpCryptoImpls("CertPathValidator"));
	}

	private static final String NL = System.getProperty("line.separator");

	/**
	 * Dump crypto implementations of the specified type.
	 * 
	 * @param inServiceType
	 *            the Security Service type whose implementations should be
	 *            listed.
	 * @return the names and class implementations of the specified service type
	 *         in the running JVM configuration.
	 */
	public static String dumpCryptoImpls(String inServiceType) {
		StringBuilder buff = new StringBuilder(BUFFER_TITLE);
		buff.append(inServiceType);
		buff.append(NL);
		// A null type gives typeLen 0, but string concatenation turns it into "null", so only keys
		// starting with "null." would match.
		int typeLen = (inServiceType == null) ? 0 : inServiceType.length();
		int typeLenP1 = typeLen + 1;
		// For "CertPathValidator" this builds "Alg.Alias.CertPathValidator.".
		String algTargetStr = ALG_ALIAS_LABEL + DOT + inServiceType + DOT;
		int algTargetStrLen = algTargetStr.length();
		Provider[] providers = Security.getProviders();
		for (Provider nextProvider : providers) {
			String provName = nextProvider.getName();
			// Provider keys are "Type.Algorithm", "Type.Algorithm AttributeName" or
			// "Alg.Alias.Type.Name". Cutting at the first space folds attribute entries onto their
			// algorithm, so one algorithm can be listed more than once.
			for (Object nextKeyObj : nextProvider.keySet()) {
				// The cast assumes every provider key is a String.
				String nextKey = (String) nextKeyObj;
				nextKey = nextKey.split(" ")[0];
				if (nextKey.startsWith(inServiceType + DOT)) {
					buff.append(provName);
					buff.append(" (aka: ");
					buff.append(nextProvider.toString());
					buff.append(") supports ");
					buff.append(nextKey);
					buff.append(" (aka: ");
					// Drops the type and its dot. For "CertPathValidator" (17 chars), typeLenP1 is
					// 18, so "CertPathValidator.PKIX" yields "PKIX".
					buff.append(nextKey.substring(typeLenP1));
					buff.append(")");
					buff.append(NL);
				} else if (nextKey.startsWith(algTargetStr)) {
					buff.append(provName);
					buff.append(" supports ");
					buff.append(nextKey);
					buff.append(" (aka: ");
					// Drops the "Alg.Alias.<type>." prefix, leaving only the alias name.
					buff.append(nextKey.substring(algTargetStrLen));
					buff.append(")");
					buff.append(NL);
				}
			}
		}
		return buff.toString();
	}

	/**
	 * Extension of the {@link ConfigurationListener} interface that handles
	 * notification of changes to the security configuration information changes.
	 */
	class SecureSocketHelperConfigListener implements ConfigurationListener {

		private String configFileName;
		private File configFile;

		/**
		 * Create a configuration listener specifying the full path name of the
		 * configuration file.
		 * 
		 * @param inFileName
		 */
		SecureSocketHelperConfigListener(String inFileName) {
			configFileName = inFileName;
			configFile = new File(configFileName);
		}

		/**
		 * @see com.talrero.sc.config.api.ConfigurationListener#handleConfigurationEvent(com.talrero.sc.config.api.ConfigurationEvent)
		 *      This method checks if the configuration event is of interest.
		 */
		public byte[] handleConfigurationEvent(ConfigurationEvent inEvent) {
			byte[] returnBytes = null;
			logger.debug("ssListener.HandleEvent");
			if (inEvent != null) {
				boolean correctFile = checkEventFile(inEvent);
				if (correctFile) {
					// Only CREATED, DELETED and UPDATED are handled. Any other type, a foreign
					// file or a null event returns null.
					EventType type = inEvent.getType();
					logger.debug("ssListener.EventType", type);
					if (EventType.CREATED == type) {
						returnBytes = handleAddEvent(inEvent);
					} else if (EventType.DELETED == type) {
						returnBytes = handleDeleteEvent(inEvent);
					} else if (EventType.UPDATED == type) {
						returnBytes = handleUpdateEvent(inEvent);
					}
				}
			}
			return returnBytes;
		}

		/**
		 * Check if this event is for the right file.
		 * 
		 * @param inEvent
		 * @return true if the update is for this listener's file, false
		 *         otherwise.
		 */
		private boolean checkEventFile(ConfigurationEvent inEvent) {
			boolean rc = false;
			String eventPath = inEvent.getPath();
			if (eventPath != null) {
				logger.debug("ssListener.EventTarget", eventPath);
				File eventFile = new File(eventPath);
				// File.equals compares the path names as given, not canonical paths, so a relative
				// and an absolute path to the same file do not match.
				rc = configFile.equals(eventFile);
			}
			return rc;
		}

		/**
		 * Handle a config deletion event.
		 * 
		 * @param inEvent
		 * @return the bytes the configuration event has.
		 * @throws KeyStoreAccessorException
		 */
		private byte[] handleDeleteEvent(ConfigurationEvent inEvent) throws KeyStoreAccessorException {
			// configuration has been removed, reset to null parameters
			init(null);
			return inEvent.getData();
		}

		/**
		 * Handle a config addition event.
		 * 
		 * @param inEvent
		 * @return the bytes the configuration event has, if parsing is
		 *         successful.
		 * @throws KeyStoreAccessorException
		 *             if there are any parsing problems, if they occur this
		 *             object is unchanged.
		 */
		private byte[] handleAddEvent(ConfigurationEvent inEvent) throws KeyStoreAccessorException {
			// An added file is handled exactly like an updated one.
			return handleUpdateEvent(inEvent);
		}

		/**
		 * Handle a config update event.
		 * 
		 * @param inEvent
		 * @return the bytes the configuration event has, if parsing is
		 *         successful.
		 * @throws KeyStoreAccessorException
		 *             if there are any parsing problems, if they occur this
		 *             object is unchanged.
		 */
		private byte[] handleUpdateEvent(ConfigurationEvent inEvent) throws KeyStoreAccessorException {
			// If parsing fails, or the converter returns null, init is never called and the
			// current configuration and caches stay as they were.
			byte[] eventBytes = inEvent.getData();
			SecurityConfigParams params = null;
			// parse into param structure
			try {
				Node xmlNode = DocHelper.parse(eventBytes);
				params = XmlParamsConverter.configFromXml(xmlNode);
			} catch (Exception e) {
				// KeyStoreAccessorException must be unchecked, since handleConfigurationEvent
				// declares nothing, so this propagates to the ConfigurationAgent caller.
				throw new KeyStoreAccessorException(BUNDLE_NAME, "ssHelper.CantProcessEvent",
						new Object[] { configFileName }, e, LOADER);
			}
			// if we parsed OK, reinitialize this object.
			if (params != null) {
				init(params);
			}
			return eventBytes;
		}
	}

}
