package com.talrero.sc.security.keystoreaccessor.api.config;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.l10n.ResourceHelper;

import java.util.Locale;
import java.util.ResourceBundle;

/** Configuration parameters for a truststore */
public class TrustStoreConfig {

/** Class used to locate the resource bundle */
private static final Class		MY_CLASS = TrustStoreConfig.class;
/** Resource bundle name */
private static final String		BUNDLE_NAME=ResourceHelper.getBundleName(MY_CLASS);
/** Class loader */
private static final ClassLoader	LOADER=ResourceHelper.getClassLoader(MY_CLASS);
/** Resource bundle */
private static final ResourceBundle	BUNDLE=wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(), LOADER);
/** Dump prefix label */
private static final String		DUMP_PREFIX=BUNDLE.getString("tsConfig.DumpPrefix");
/** Name label */
private static final String		NAME_LABEL = BUNDLE.getString("tsConfig.NameLabel");
/** Description label */
private static final String		DESC_LABEL = BUNDLE.getString("tsConfig.DescLabel");
/** Type label, for keystores */
private static final String		TYPE_LABEL = BUNDLE.getString("tsConfig.TypeLabel");
/** Location label */
private static final String		LOCATION_LABEL = BUNDLE.getString("tsConfig.LocLabel");
/** Password handle label */
private static final String		HANDLE_LABEL =BUNDLE.getString("tsConfig.HandleLabel");
/** Key store manager provider */
private static final String		STORE_PROV_LABEL = BUNDLE.getString("tsConfig.StoreSecProvLabel");
/** Key manager provider */
private static final String		MGR_PROV_LABEL = BUNDLE.getString("tsConfig.MgrSecProvLabel");
/** Key manager algorithm */
private static final String		ALG_LABEL = BUNDLE.getString("tsConfig.AlgLabel");
/** New line */
static final String				NL=SecurityConfigParams.NL;

/** Keystore name */
private String				name;
/** Keystore description */
private String				description;
/** Location */
private String				location;
/** Keystore type */
private String				type;
/** Keystore password handle */
private String				pwHandle;
/** Conditionally used keystore security provider */
private String				storeProvider;
/** Conditionally used key manager security provider */
private String				mgrProvider;
/** Conditionally used key manager factory algorithm */
private String				algorithm;


/** Safe base constructor */
public TrustStoreConfig()
	{
	// Every field starts null. dump then prints "null" for each value until it is set.
	this(null, null, null, null, null, null, null, null);
	}

/** Safe constructor with parameters */
public TrustStoreConfig(
	final String inName,					// Keystore name
	final String inLocation,				// Keystore location
	final String inType,					// Keystore type
	final String inPasswordHandle,			// Keystore password handle
	final String inDescription,				// Keystore description
	final String inKeyStoreProvider,		// Name of keystore provider
	final String inKeyManagerProvider,		// Name of key manager provider
	final String inFactoryAlgorithm			// Name of key manager factory algorithm
	)
	{
	// The parameter order differs from the field order: name, location, type, handle, description,
	// then the providers and algorithm. clone and KeyStoreConfig rely on this order, so keep it in
	// step with them.
	setName(inName);
	setDescription(inDescription);
	setLocation(inLocation);
	setType(inType);
	setPasswordHandle(inPasswordHandle);
	setKeyStoreProviderName(inKeyStoreProvider);
	setKeyManagerProviderName(inKeyManagerProvider);
	setManagerFactoryAlgorithm(inFactoryAlgorithm);
	}

/** Retrieves keystore name */
public String getName()
	{
	return name;
	}

/** Assigns Keystore name */
public void setName(
	final String inName						// In: keystore name
	)
	{
	name = inName;
	}

/** Retrieves description */
public String getDescription()
	{
	return description;
	}

/** Assigns description */
public void setDescription(
	final String inDesc						// In: description
	)
	{
	description = inDesc;
	}

/** Retrieves type */
public String getType()
	{
	return type;
	}

/** Assigns type */
public void setType(
	final String inType						// In: type
	)
	{
	type = inType;
	}

/** Retrieves location */
public String getLocation()
	{
	return location;
	}

/** Assigns location */
public void setLocation(
	final String inLocation					// In: location
	)
	{
	location = inLocation;
	}

/** Retrieves password handle */
public String getPasswordHandle()
	{
	return pwHandle;
	}

/** Assigns password handle */
public void setPasswordHandle(
	final String inHandle					// In: password handle
	)
	{
	pwHandle = inHandle;
	}

/** Retrieves keystore provider name */
public String getKeyStoreProviderName()
	{
	return storeProvider;
	}

/** Assigns keystore provider name */
public void setKeyStoreProviderName(
	final String inName					// In: provider name
	)
	{
	storeProvider = inName;
	}

/** Retrieves key manager provider name */
public String getKeyManagerProviderName()
	{
	return mgrProvider;
	}

/** Assigns key manager provider name */
public void setKeyManagerProviderName(
	final String inName						// In: provider name
	)
	{
	mgrProvider = inName;
	}

/** Retrieves key manager factory algorithm */
public String getManagerFactoryAlgorithm()
	{
	return algorithm;
	}

/** Assigns key manager factory algorithm */
public void setManagerFactoryAlgorithm(
	final String inAlgorithm				// In: algorithm name
	)
	{
	algorithm = inAlgorithm;
	}

/** Retrieves a clone of this object */
@Override
public Object clone()
	{
	// Always returns a plain TrustStoreConfig. A subclass with extra state must override clone, as
	// KeyStoreConfig does, or the copy loses that state and its type.
	return new TrustStoreConfig(name, location, type, pwHandle, description, storeProvider, mgrProvider, algorithm);
	}

/** Creates an informational data dump */
public String dump()
	{
	StringBuilder	buff = new StringBuilder();

	dump(buff);
	return buff.toString();
	}

/** Appends an informational data dump */
public void dump(
	final StringBuilder	inBuff					// Dump buffer
	)
	{
	// A null buffer is ignored and nothing is appended.
	if (inBuff!=null)
		{
		// The name line has no DUMP_PREFIX. Each following line starts with one, so the remaining
		// fields appear indented under the name.
		inBuff.append(NAME_LABEL);
		// StringBuilder appends a null String as the four characters "null", so unset fields show
		// as "null" rather than failing.
		inBuff.append(getName());
		inBuff.append(NL);
		inBuff.append(DUMP_PREFIX);
		inBuff.append(DESC_LABEL);
		inBuff.append(getDescription());
		inBuff.append(NL);
		inBuff.append(DUMP_PREFIX);
		// Type and location share one line, as do handle and store provider, and manager provider
		// and algorithm. The labels alone separate the two values.
		inBuff.append(TYPE_LABEL);
		inBuff.append(getType());
		inBuff.append(LOCATION_LABEL);
		inBuff.append(getLocation());
		inBuff.append(NL);
		inBuff.append(DUMP_PREFIX);
		inBuff.append(HANDLE_LABEL);
		// Only the password handle is printed, never a password; this class holds only the handle.
		inBuff.append(getPasswordHandle());
		inBuff.append(STORE_PROV_LABEL);
		inBuff.append(getKeyStoreProviderName());
		inBuff.append(NL);
		inBuff.append(DUMP_PREFIX);
		inBuff.append(MGR_PROV_LABEL);
		inBuff.append(getKeyManagerProviderName());
		inBuff.append(ALG_LABEL);
		inBuff.append(getManagerFactoryAlgorithm());
		inBuff.append(NL);
		}
	}
}
