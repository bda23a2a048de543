/*
 * Keeps two maps from store name to KeyStoreWrapper, one for key stores and one for trust stores,
 * built from a SecurityConfigParams by constructing a KeyStoreWrapperImpl for each configured
 * entry. When a config file name is given, an inner ConfigurationListener registered with the
 * ConfigurationAgent rebuilds both maps whenever an event arrives for that file. Created and
 * updated files are parsed as XML into new params, and a deleted file empties the maps. Rebuilds
 * run inside the synchronized initStores and the lookup methods synchronize on the same object, so
 * those readers never see a rebuild in progress. The same password manager serves the initial
 * build and every rebuild.
 */
package com.talrero.sc.security.keystoreaccessor.impl;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.config.api.ConfigurationEvent;
import com.talrero.sc.config.api.ConfigurationListener;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoreAccessorException;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoreWrapper;
import com.talrero.sc.security.keystoreaccessor.api.KeyStoresHelper;
import com.talrero.sc.security.keystoreaccessor.api.config.SecurityConfigParams;
import com.talrero.sc.security.keystoreaccessor.api.config.TrustStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.XmlParamsConverter;
import com.talrero.sc.security.keystoreaccessor.logging.AccessorLogConstants;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.xml.DocHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 	Initialize and maintain list of keystores/truststores
 *
 */
public class KeyStoresHelperImpl implements KeyStoresHelper, AccessorLogConstants {

	//-----------------------------------------------------------------------
	//resource bundle stuff
	//-----------------------------------------------------------------------

	private static final Class<?> MY_CLASS = KeyStoresHelperImpl.class;
	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
	private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);

	//-----------------------------------------------------------------------
	//instance fields
	//-----------------------------------------------------------------------	

	private Map<String, KeyStoreWrapper> myKeyStores;
	private Map<String, KeyStoreWrapper> myTrustStores;
	/**
	 * This is non-null only while a file is being watched; close and unregisterConfigListener stop
	 * it with the agent and clear it.
	 */
	private ConfigurationListener listener;
	private WmJournalLogger logger;

	//-----------------------------------------------------------------------
	//constructors and access
	//-----------------------------------------------------------------------

	public KeyStoresHelperImpl(final SecurityConfigParams inParams) throws KeyStoreAccessorException {
		this(inParams, null, null);
	}

	public KeyStoresHelperImpl(final SecurityConfigParams inParams, final PasswordManager inPassMgr) throws KeyStoreAccessorException {
		this(inParams, null, inPassMgr);
	}

	public KeyStoresHelperImpl(final SecurityConfigParams inParams, final String inFileName) throws KeyStoreAccessorException	{
		this(inParams, inFileName, null);
	}

	public KeyStoresHelperImpl(final SecurityConfigParams inParams, final String inFileName, final PasswordManager inPassMgr) throws KeyStoreAccessorException {
		this.initLogger();
		this.initStores(inParams, inPassMgr);
		//register AFTER initialization
		this.registerConfigListener(inFileName, inPassMgr);
	}

	/**
	 * Each call starts from fresh empty maps, so a rebuild replaces the previous stores rather
	 * than merging with them. If a wrapper fails to load, the exception propagates and the maps
	 * keep only the stores built before it.
	 */
	private synchronized void initStores(final SecurityConfigParams inParams, final PasswordManager inPassMgr) throws KeyStoreAccessorException {
		this.myKeyStores = new HashMap<String, KeyStoreWrapper>();
		this.myTrustStores = new HashMap<String, KeyStoreWrapper>();
		this.initFromParams(inParams, inPassMgr);
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoresHelper#close()
	 */
	public void close() {
		// Listening is stopped first, so later file events do not refill the maps cleared below.
		if (this.listener != null)
		{
			ConfigurationAgent.getInstance().stopListening(this.listener);
		}

		this.myKeyStores.clear();
		this.myTrustStores.clear();
		this.listener = null;
		this.logger = null;
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoresHelper#listKeyStoreNames()
	 */
	public synchronized String[] listKeyStoreNames() {
		// Names follow HashMap iteration, so they come back in no defined order.
		return this.myKeyStores.keySet().toArray(new String[this.myKeyStores.size()]);
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoresHelper#getKeyStoreWrapper(java.lang.String)
	 */
	public synchronized KeyStoreWrapper getKeyStoreWrapper(final String inStoreName) {
		return this.myKeyStores.get(inStoreName);
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoresHelper#listTrustStoreNames()
	 */
	public synchronized String[] listTrustStoreNames() {
		return this.myTrustStores.keySet().toArray(new String[this.myTrustStores.size()]);
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoresHelper#listAllStoreNames()
	 */
	public synchronized String[] listAllStoreNames() {
		// Key store names come first, then trust store names, and a name used in both maps appears
		// twice; for example, key stores {a} and trust stores {a, b} give three entries.
		final ArrayList<String> returnList = new ArrayList<String>();
		returnList.addAll(this.myKeyStores.keySet());
		returnList.addAll(this.myTrustStores.keySet());
		this.logger.debug("ksHelper.CombinedStores", Integer.valueOf(returnList.size()));
		return returnList.toArray(new String[returnList.size()]);
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.security.keystoreaccessor.api.KeyStoresHelper#getTrustStoreWrapper(java.lang.String)
	 */
	public synchronized KeyStoreWrapper getTrustStoreWrapper(final String inStoreName) {
		return this.myTrustStores.get(inStoreName);
	}

	//-----------------------------------------------------------------------
	//internals
	//-----------------------------------------------------------------------	

	private void registerConfigListener(final String inFileName, final PasswordManager inPassMgr) {
		// Without a file name, nothing is watched and any existing listener is dropped.
		if (inFileName == null)
		{
			this.unregisterConfigListener();
		}
		else
		{
			this.listener = new KeyStoresHelperConfigListener(inFileName, inPassMgr);
			// The listener is created and handed to the agent only here, after initStores has
			// filled the maps.
			ConfigurationAgent.getInstance().startListening(inFileName, this.listener);
		}
	}

	private void unregisterConfigListener()	{
		if (this.listener != null)
		{
			ConfigurationAgent.getInstance().stopListening(this.listener);
		}
		this.listener = null;
	}

	private void initFromParams(final SecurityConfigParams inParams, final PasswordManager inPassMgr) throws KeyStoreAccessorException {
		// Null params leave both maps empty, and the delete handler relies on this.
		if (inParams == null)
		{
			this.myKeyStores.clear();
			this.myTrustStores.clear();
		}
		else
		{
			this.initHelperKeyStores(inParams, inPassMgr);
			this.initHelperTrustStores(inParams, inPassMgr);
		}
	}

	private void initHelperKeyStores(final SecurityConfigParams inParams, final PasswordManager inPassMgr) throws KeyStoreAccessorException {
		final String[] storeNames = inParams.listKeyStoreConfigNames();
		// Wrappers are built eagerly, so every store is created and loaded during construction or
		// a rebuild, and a failing one stops the rest from being built.
		for(final String nextName : storeNames)
		{
			this.logger.debug("ksHelper.InitKeyStore", nextName);
			final KeyStoreWrapper ksw = this.initKeyStoreWrapper(inParams.getKeyStoreConfig(nextName), inPassMgr);
			if (ksw != null)
			{
				this.myKeyStores.put(nextName, ksw);
			}
		}
	}

	private void initHelperTrustStores(final SecurityConfigParams inParams, final PasswordManager inPassMgr) throws KeyStoreAccessorException {
		final String[] storeNames = inParams.listTrustStoreConfigNames();
		for(final String nextName : storeNames)
		{
			this.logger.debug("ksHelper.InitTrustStore", nextName);
			final KeyStoreWrapper ksw = this.initKeyStoreWrapper(inParams.getTrustStoreConfig(nextName), inPassMgr);
			if (ksw != null)
			{
				this.myTrustStores.put(nextName, ksw);
			}
		}	
	}

	private KeyStoreWrapper initKeyStoreWrapper(final TrustStoreConfig inCfg, final PasswordManager inPassMgr) throws KeyStoreAccessorException {
		// The given password manager may be null, in which case each wrapper uses the shared
		// component password manager.
		return new KeyStoreWrapperImpl(inCfg, inPassMgr);
	}

	private void initLogger() {
		this.logger = WmLoggerFactory.getInstance().create(BUNDLE_NAME,  LOADER, "KSA", "keyStoreAccessor");
	}

	/**
	 * This is an inner, non-static class so that it can rebuild the enclosing helper's maps and
	 * use its logger.
	 */
	class KeyStoresHelperConfigListener implements ConfigurationListener {

		private String configFileName;
		private File configFile;
		/**
		 * Kept so that rebuilt wrappers resolve password handles with the same manager as the
		 * initial build.
		 */
		private PasswordManager passwordMgr;

		KeyStoresHelperConfigListener(final String inFileName, final PasswordManager inPassMgr) {
			this.configFileName = inFileName;
			this.configFile = new File(this.configFileName);
			this.passwordMgr = inPassMgr;
		}

		/**
		 * Returns the event's data bytes when the event was acted on, and null for a null event,
		 * another file or any other event type. Exceptions from a rebuild propagate to the agent,
		 * since KeyStoreAccessorException is unchecked, as the missing throws clause shows.
		 */
		public byte[] handleConfigurationEvent(final ConfigurationEvent inEvent) {
			byte[] returnBytes = null;
			KeyStoresHelperImpl.this.logger.debug("ksListener.HandleEvent");
			if (inEvent != null)
			{
				final boolean correctFile = this.checkEventFile(inEvent);
				if (correctFile)
				{
				  final EventType type = inEvent.getType();
				  KeyStoresHelperImpl.this.logger.debug("ksListener.EventType", type);
				  if (EventType.CREATED == type)
					{
						returnBytes = this.handleAddEvent(inEvent);
					}
					else if (EventType.DELETED == type)
					{
						returnBytes = this.handleDeleteEvent(inEvent);
					}
					else if (EventType.UPDATED == type)
					{
						returnBytes = this.handleUpdateEvent(inEvent);
					}
				}
			}

			return returnBytes;
		}

		private boolean checkEventFile(final ConfigurationEvent inEvent) {
			boolean rc = false;
			final String eventPath = inEvent.getPath();
			if (eventPath != null)
			{
				KeyStoresHelperImpl.this.logger.debug("ksListener.EventTarget", eventPath);
				final File eventFile = new File(eventPath);
				// File.equals compares abstract pathnames, not resolved files, so "conf/ks.xml"
				// and "./conf/ks.xml" do not match; the event path must be spelled like the
				// listener's file name.
				rc = this.configFile.equals(eventFile);
			}

			return rc;
		}

		private byte[] handleDeleteEvent(final ConfigurationEvent inEvent) throws KeyStoreAccessorException {
			// Passing null params empties both maps instead of keeping stores whose configuration
			// file is gone.
			KeyStoresHelperImpl.this.initStores(null, this.passwordMgr);
			return inEvent.getData();
		}

		private byte[] handleAddEvent(final ConfigurationEvent inEvent) throws KeyStoreAccessorException {
			// A newly created file is handled exactly like an update.
			return this.handleUpdateEvent(inEvent);
		}

		private byte[] handleUpdateEvent(final ConfigurationEvent inEvent) throws KeyStoreAccessorException {
			final byte[] eventBytes = inEvent.getData();
			SecurityConfigParams params = null;
			try
			{
				// Parse and conversion failures are wrapped with the config file name and thrown
				// before initStores runs, so the current stores remain in place.
				final Node xmlNode = DocHelper.parse(eventBytes);
				params = XmlParamsConverter.configFromXml(xmlNode);
			}
			catch(final Exception e)
			{
				throw new KeyStoreAccessorException(BUNDLE_NAME, "ksListener.CantProcessEvent", new Object[] {this.configFileName}, e, LOADER);
			}

			// A conversion that yields null params also leaves the current stores untouched.
			if (params != null)
			{
				KeyStoresHelperImpl.this.initStores(params, this.passwordMgr);
			}

			return eventBytes;
		}
	}

}
