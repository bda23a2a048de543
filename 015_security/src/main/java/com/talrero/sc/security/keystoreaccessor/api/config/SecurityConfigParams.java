package com.talrero.sc.security.keystoreaccessor.api.config;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.l10n.ResourceHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;

/** Security configuration parameters */
public class SecurityConfigParams {

/** Class used to locate the resource bundle */
private static final Class<?>		MY_CLASS = TrustStoreConfig.class;
/** Resource bundle name */
private static final String		BUNDLE_NAME=ResourceHelper.getBundleName(MY_CLASS);
/** Class loader */
private static final ClassLoader	LOADER=ResourceHelper.getClassLoader(MY_CLASS);
/** Resource bundle */
private static final ResourceBundle	BUNDLE=wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(), LOADER);
/** Dump prefix label */
private static final String		DUMP_PREFIX=BUNDLE.getString("secConfig.DumpPrefix");
/** Security provider label */
private static final String		SEC_PROV_LABEL=BUNDLE.getString("secConfig.SecProvLabel");
/** Null security provider label */
private static final String		NULL_SEC_PROV_LABEL=BUNDLE.getString("secConfig.NullSecProvLabel");
/** Security provider classname label */
private static final String		SEC_PROV_CLASS_LABEL=BUNDLE.getString("secConfig.SecProvClassLabel");
/** Null security provider classname label */
private static final String		NULL_SEC_PROV_CLASS_LABEL=BUNDLE.getString("secConfig.NullSecProvClassLabel");
/** Security provider parameters label */
private static final String		SEC_PROV_PARAMS_LABEL=BUNDLE.getString("secConfig.SecProvParamsLabel");
/** No security provider parameters label */
private static final String		NO_SEC_PROV_PARAMS_LABEL=BUNDLE.getString("secConfig.NoSecProvParamsLabel");
/** Null keystore label */
private static final String		NULL_KEY_LABEL=BUNDLE.getString("secConfig.NullKeyCfgLabel");
/** Keystore label */
private static final String		KEY_LABEL=BUNDLE.getString("secConfig.KeyCfgLabel");
/** Null truststore label */
private static final String		NULL_TRUST_LABEL=BUNDLE.getString("secConfig.NullTrustCfgLabel");
/** Truststore label */
private static final String		TRUST_LABEL=BUNDLE.getString("secConfig.TrustCfgLabel");
/** New line */
static final String				NL=System.getProperty("line.separator");
/** Map of keystore configurations, indexed by name */
Map<String, KeyStoreConfig> keyStoreCfgs = new HashMap<>();
/** Map of truststore configurations, indexed by name */
Map<String, TrustStoreConfig> trustStoreCfgs = new HashMap<>();

/** Custom security provider */
String	securityProviderName;
/** Custom security provider module classname */
String	securityProviderClassName;
/** Custom security provider module custom parameter list */
HashMap<String, String>	securityProviderParams;


/** Minimal base constructor */
SecurityConfigParams()
	{ }

/** Retrieves security provider name */
public String getSecurityProviderName()
	{
	return securityProviderName;
	}

/** Assigns security provider name */
public void setSecurityProviderName(
	final String inName						// In: security provider
	)
	{
	securityProviderName = inName;
	}

/** Retrieves security provider module classname */
public String getSecurityProviderClassName()
	{
	return securityProviderClassName;
	}

/** Assigns security provider module classname */
public void setSecurityProviderClassName(
	final String inName						// In: security provider module classname
	)
	{
	securityProviderClassName = inName;
	}

/** Retrieves custom security provider parameters */
public Map<String, String> getSecurityProviderParams()
	{
	// Returns the live map, not a copy. It stays null until the first addSecurityProviderParam.
	return securityProviderParams;
	}

/** Assigns security provider parameter */
public void addSecurityProviderParam(
	final String inKey,						// In: Parameter key
	final String inValue					// In: Parameter value
	)
	{
	// The map is created lazily. A config with no parameters keeps a null map, not an empty one.
	if (securityProviderParams==null)
		securityProviderParams = new HashMap<String, String>();
	securityProviderParams.put(inKey, inValue);
	}

/** Retrieves a decomposed keystore configuration */
public KeyStoreConfig getKeyStoreConfig(
	final String inName
	)
	{
	return keyStoreCfgs.get(inName);
	}

/** Adds a keystore configuration */
public void addKeyStoreConfig(
	final String inName,
	final KeyStoreConfig inCfg
	)
	{
	// The map key is the name given here, which need not equal inCfg.getName(). A repeated name
	// replaces the earlier config.
	keyStoreCfgs.put(inName, inCfg);
	}

/** Retrieves the name of all keystore configs */
public String[] listKeyStoreConfigNames()
	{
	// Names come back in hash order. An empty map gives a zero-length array.
	return keyStoreCfgs.keySet().toArray(new String[keyStoreCfgs.size()]);
	}

/** Retrieves a decomposed truststore configuration */
public TrustStoreConfig getTrustStoreConfig(
	final String inName
	)
	{
	return trustStoreCfgs.get(inName);
	}

/** Adds a truststore configuration */
public void addTrustStoreConfig(
	final String inName,
	final TrustStoreConfig inCfg
	)
	{
	trustStoreCfgs.put(inName, inCfg);
	}

/** Retrieves the name of all truststore configs */
public String[] listTrustStoreConfigNames()
	{
	return trustStoreCfgs.keySet().toArray(new String[trustStoreCfgs.size()]);
	}

/** Duplicates this configuration object */
@Override
public Object clone()
	{
	SecurityConfigParams	returnCfg = new SecurityConfigParams();
	String					secProviderName;
	String					secProviderClassName;
	Map<String, String>		secProviderParams;

	// A null or empty name is not copied. A provider name of "" therefore becomes null in the
	// clone.
	if (!(((secProviderName=getSecurityProviderName())==null)||(secProviderName.isEmpty())))
		returnCfg.setSecurityProviderName(secProviderName);
	if (!(((secProviderClassName=getSecurityProviderClassName())==null)||(secProviderClassName.isEmpty())))
		returnCfg.setSecurityProviderClassName(secProviderClassName);
	// An empty parameter map is not copied, so the clone's map stays null, as for a config that
	// never had parameters.
	if (!(((secProviderParams=getSecurityProviderParams())==null)||(secProviderParams.isEmpty())))
		{
		for(Entry<String, String> nextEntry : secProviderParams.entrySet())
			returnCfg.addSecurityProviderParam(nextEntry.getKey(), nextEntry.getValue());
		}
	// Fresh maps mean that adding or removing stores on the clone leaves the original unchanged.
	returnCfg.keyStoreCfgs = new HashMap<>();
	for(Entry<String, KeyStoreConfig> nextEntry : keyStoreCfgs.entrySet())
		{
		KeyStoreConfig	nextCfg = nextEntry.getValue();

		// Every stored config must be non-null here, because clone is called on each one.
		// KeyStoreConfig.clone also copies the alias handles.
		returnCfg.keyStoreCfgs.put(nextEntry.getKey(), (KeyStoreConfig) nextCfg.clone());
		}
	returnCfg.trustStoreCfgs = new HashMap<>();
	for(Entry<String, TrustStoreConfig> nextEntry : trustStoreCfgs.entrySet())
		{
		TrustStoreConfig	nextCfg = nextEntry.getValue();

		// A KeyStoreConfig stored as a truststore keeps its subtype, because clone dispatches to
		// the runtime class.
		returnCfg.trustStoreCfgs.put(nextEntry.getKey(), (TrustStoreConfig) nextCfg.clone());
		}
	return returnCfg;
	}

/** Creates a data dump */
public String dump()
	{
	StringBuilder	buff = new StringBuilder();

	dump(buff);
	return buff.toString();
	}

/** Appends the data to an existing buffer */
void dump(
	final StringBuilder	inBuff					// Buffer to append to
	)
	{
	if (inBuff!=null)
		{
		Map<String, String>		secProvParams;
		String					secProv;

		inBuff.append(DUMP_PREFIX);
		if ((secProv=getSecurityProviderName())==null)
			inBuff.append(NULL_SEC_PROV_LABEL);
		else
			inBuff.append(SEC_PROV_LABEL).append(secProv);
		if ((secProv=getSecurityProviderClassName())==null)
			inBuff.append(NULL_SEC_PROV_CLASS_LABEL);
		else
			inBuff.append(SEC_PROV_CLASS_LABEL).append(secProv);
		inBuff.append(NL);
		if ((secProvParams=getSecurityProviderParams())==null||secProvParams.isEmpty())
			{
			inBuff.append(NO_SEC_PROV_PARAMS_LABEL);
			inBuff.append(NL);
			}
		else
			{
			// Each parameter line is indented with two prefixes, one level deeper than the store
			// headers.
			String	prefix = DUMP_PREFIX + DUMP_PREFIX;

			inBuff.append(SEC_PROV_PARAMS_LABEL);
			inBuff.append(NL);
			for(Entry<String, String> nextEntry : secProvParams.entrySet())
				{
				inBuff.append(prefix);
				inBuff.append(nextEntry.getKey());
				// Each parameter prints as key, then "==> ", then value. A null key or value
				// prints as "null".
				inBuff.append("==> ");
				inBuff.append(nextEntry.getValue());
				inBuff.append(NL);
				}
			}
		// Keystores are dumped before truststores, each group in hash order. A null entry prints a
		// label instead of failing.
		for(KeyStoreConfig nextValue:keyStoreCfgs.values())
			{
			if (nextValue==null)
				{
				inBuff.append(DUMP_PREFIX);
				inBuff.append(NULL_KEY_LABEL);
				inBuff.append(NL);
				}
			else
				{
				inBuff.append(DUMP_PREFIX);
				inBuff.append(KEY_LABEL);
				inBuff.append(NL);
				// Writes the base store fields and then this keystore's alias handles into the
				// same buffer.
				nextValue.dump(inBuff);
				}
			}
		for(TrustStoreConfig nextValue:trustStoreCfgs.values())
			{
			if (nextValue==null)
				{
				inBuff.append(DUMP_PREFIX);
				inBuff.append(NULL_TRUST_LABEL);
				inBuff.append(NL);
				}
			else
				{
				inBuff.append(DUMP_PREFIX);
				inBuff.append(TRUST_LABEL);
				inBuff.append(NL);
				nextValue.dump(inBuff);
				}
			}
		}
	}

}
