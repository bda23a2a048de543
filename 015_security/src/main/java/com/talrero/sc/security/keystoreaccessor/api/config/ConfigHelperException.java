package com.talrero.sc.security.keystoreaccessor.api.config;

import com.talrero.sc.security.keystoreaccessor.api.KeyStoreAccessorException;

/** Helper for consistent handling of config anomalies */
public class ConfigHelperException extends KeyStoreAccessorException {

/** For serializable class */
private static final long	serialVersionUID = 1L;

/** Safe constructor with bundle name, key and classloader */
public ConfigHelperException(
	final String	inBundleName,			// In: Resource bundle name
	final String	inKey,					// In: Error key
	final ClassLoader	inLoader			// In: bundle loader
	)
	{
	// Forwards to KeyStoreAccessorException and adds no state, so callers can catch configuration
	// problems apart from other accessor failures.
	super(inBundleName, inKey, inLoader);
	}

/** Safe constructor with bundle name, key, key parameter and classloader */
public ConfigHelperException(
	final String	inBundleName,			// In: Resource bundle name
	final String	inKey,					// In: Error key
	final Object	inParam,				// In: Key parameter
	final ClassLoader	inLoader			// In: bundle loader
	)
	{
	// A single Object parameter picks this form. An Object[] typed statically as Object also lands
	// here rather than in the array form.
	super(inBundleName, inKey, inParam, inLoader);
	}

/** Safe constructor with bundle name, key, key parameter, throwable cause and classloader */
public ConfigHelperException(
	final String	inBundleName,			// In: Resource bundle name
	final String	inKey,					// In: Error key
	final Object	inParam,				// In: Key parameter
	final Throwable	inThrow,				// In: Throwable source
	final ClassLoader	inLoader			// In: bundle loader
	)
	{
	// The cause is forwarded with the single parameter. Use the array form below when the message
	// needs several parameters and a cause.
	super(inBundleName, inKey, inParam, inThrow, inLoader);
	}

/** Safe constructor with bundle name, key, key parameters and classloader */
public ConfigHelperException(
	final String	inBundleName,			// In: Resource bundle name
	final String	inKey,					// In: Error key
	final Object	inParams[],				// In: Key parameters
	final ClassLoader	inLoader			// In: bundle loader
	)
	{
	// Java overload resolution sends an Object[] argument here. Each element is a separate key
	// parameter, not one array value.
	super(inBundleName, inKey, inParams, inLoader);
	}

/** Safe constructor with bundle name, key, key parameters, throwable cause and classloader */
public ConfigHelperException(
	final String	inBundleName,			// In: Resource bundle name
	final String	inKey,					// In: Error key
	final Object	inParams[],				// In: Key parameters
	final Throwable	inThrow,				// In: Throwable source
	final ClassLoader	inLoader			// In: bundle loader
	)
	{
	super(inBundleName, inKey, inParams, inThrow, inLoader);
	}

}
