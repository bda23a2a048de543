package com.talrero.sc.security.keystoreaccessor.api.config;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.l10n.ResourceHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/** Configuration parameters for a keystore */
public class KeyStoreConfig extends TrustStoreConfig {

/** Class used to locate the resource bundle */
private static final Class		MY_CLASS = KeyStoreConfig.class;
/** Resource bundle name */
private static final String		BUNDLE_NAME=ResourceHelper.getBundleName(MY_CLASS);
/** Class loader */
private static final ClassLoader	LOADER=ResourceHelper.getClassLoader(MY_CLASS);
/** Resource bundle */
private static final ResourceBundle	BUNDLE=wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(), LOADER);
/** Indicates no handles */
private static final String		NO_HANDLES_LABEL=BUNDLE.getString("ksConfig.NoHandlesLabel");
/** Handles label */
private static final String		HANDLES_LABEL=BUNDLE.getString("ksConfig.HandlesLabel");
/** Key name to handle map */
private static final String		HANDLE_MAP_LABEL=BUNDLE.getString("ksConfig.HandleMapLabel");
/** New line */
static final String				NL=SecurityConfigParams.NL;
/** Map of key aliases to their handles */
private Map<String, String> aliasHandles = new HashMap<String, String>();

/** Safe base constructor */
public KeyStoreConfig()
	{
	super();
	}

/** Safe constructor with parameters */
public KeyStoreConfig(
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
	super(inName, inLocation, inType, inPasswordHandle, inDescription, inKeyStoreProvider, inKeyManagerProvider, inFactoryAlgorithm);
	}

/** Retrieves list of keys */
public String[] getKeyAliasNames()
	{
	// The order is HashMap iteration order, not insertion order. An empty map gives a zero-length
	// array, never null.
	return	aliasHandles.keySet().toArray(new String[aliasHandles.size()]);
	}

/** Retrieves password handle */
public String lookupAliasHandle(
	final String inAlias					// Name of alias
	)
	{
	// Returns null both for an unknown alias and for an alias that was added with a null handle.
	return aliasHandles.get(inAlias);
	}

/** Adds new alias handle */
public void addAliasHandle(
	final String inAlias,					// Name of alias
	final String inHandle					// Alias handle
	)
	{
	// Adding the same alias again replaces the earlier handle. HashMap also accepts a null alias.
	aliasHandles.put(inAlias, inHandle);
	}

/** Removes password handle and returns value */
public String removeAliasHandle(
	final String inAlias					// Name of alias
	)
	{
	String returnStr = null;

	// Returns null when the alias is absent or was mapped to null. Callers cannot tell these two
	// cases apart.
	if (aliasHandles.containsKey(inAlias))
		returnStr = aliasHandles.remove(inAlias);
	return returnStr;
	}

/** Generates a deep clone of this object */
@Override
public Object clone()
	{
	// Builds the copy through the constructor, so every TrustStoreConfig field is copied. The copy
	// gets its own alias map. The handles are Strings and can be shared between copies.
	KeyStoreConfig	returnCfg = new KeyStoreConfig(
		getName(), getLocation(), getType(), getPasswordHandle(), getDescription(), getKeyStoreProviderName(), getKeyManagerProviderName(),
		getManagerFactoryAlgorithm()
		);

	for(String nextAlias : aliasHandles.keySet())
		returnCfg.addAliasHandle(nextAlias, lookupAliasHandle(nextAlias));
	return returnCfg;
	}

/** Creates an informational data dump */
@Override
public String dump()
	{
	StringBuilder	buff = new StringBuilder();

	dump(buff);
	return buff.toString();
	}

/** Appends an informational data dump */
@Override
public void dump(
	final StringBuilder	inBuff					// Dump buffer
	)
	{
	if (inBuff!=null)
		{
		// The base store fields come first, then the alias handles.
		super.dump(inBuff);
		if ((aliasHandles==null)||(aliasHandles.size()==0))
			{
			inBuff.append(NO_HANDLES_LABEL);
			inBuff.append(NL);
			}
		else
			{
			inBuff.append(HANDLES_LABEL);

			// One line per alias, in hash order. HANDLES_LABEL is not followed by a newline, so
			// the first alias shares its line.
			for(String nextAlias : aliasHandles.keySet())
				{
				inBuff.append(nextAlias);
				inBuff.append(HANDLE_MAP_LABEL);
				inBuff.append(lookupAliasHandle(nextAlias));
				inBuff.append(NL);
				}
			}
		}
	}
}
