package com.talrero.sc.distributedlocking.util;

import com.talrero.sc.l10n.LocalizedException;

/**
 * Localized exception for database helper errors.
 */
public class DbHelperException extends LocalizedException
{

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1;
	
	/*
	 * DbHelperException constructor with message key.
	 */
    public DbHelperException(String inKey, String inBundleName, ClassLoader inLoader)
    {
        // The key goes first and the bundle name after it, as LocalizedException takes them.
        super(inKey, inBundleName, inLoader);
    }

    /*
     * DbHelperException constructor with message key and parameter.
     */
    public DbHelperException(String inKey, String inBundleName, Object inParam, ClassLoader inLoader)
    {
        // The single parameter is passed as-is, not wrapped in an array.
        super(inKey, inParam, inBundleName, inLoader);
    }

    /*
     * DbHelperException constructor with message key and parameter array.
     */
    public DbHelperException(String inKey, String inBundleName, Object[] inParams, ClassLoader inLoader)
    {
        super(inKey, inParams, inBundleName, inLoader);
    }

    /*
     * DbHelperException constructor with message key, parameter array and cause.
     */
    public DbHelperException(String inKey, String inBundleName, Object[] inParams, Throwable inThrow, ClassLoader inLoader)
    {
        super(inKey, inParams, inThrow, inBundleName, inLoader);
    }

    /**
     * Constructor
     * @param messageKey key to lookup the exception message
     * @param exceptionCause the cause of the exception
     */
    public DbHelperException(
        String messageKey,
        Throwable exceptionCause)
    {
        // No substitutions, bundle name or class loader are given; all are passed as null.
        super(messageKey, null, exceptionCause, null, null);
    }

    /**
     * Constructor
     * @param messageKey key to lookup the exception message
     * @param exceptionCause the cause of the exception
     * @param bundleBaseName the base name of the resource bundle for localization
     * @param bundleClassLoader the class loader to use to load bundles for this exception
     */
    public DbHelperException(
        String messageKey,
        Throwable exceptionCause,
        String bundleBaseName,
        ClassLoader bundleClassLoader)
    {
        super(messageKey, null, exceptionCause, bundleBaseName, bundleClassLoader);
    }

    /**
     * Constructor
     * @param messageKey key to lookup the exception message
     * @param messageSubstitution the message substitution params
     * @param exceptionCause the cause of the exception
     * @param bundleBaseName the base name of the resource bundle for localization
     * @param bundleClassLoader the class loader to use to load bundles for this exception
     */
    public DbHelperException(
        String messageKey,
        Object messageSubstitution,
        Throwable exceptionCause,
        String bundleBaseName,
        ClassLoader bundleClassLoader)
    {
        // The single substitution is wrapped in a one-element array. A null argument gives an
        // array holding null, not a null array.
        super(messageKey, new Object[] { messageSubstitution }, exceptionCause, bundleBaseName, bundleClassLoader);
    }

    /**
     * Constructor
     * @param messageKey key to lookup the exception message
     * @param messageSubstitutions the message substitution params
     * @param exceptionCause the cause of the exception
     * @param bundleBaseName the base name of the resource bundle for localization
     * @param bundleClassLoader the class loader to use to load bundles for this exception
     */
    public DbHelperException(
        String messageKey,
        Object[] messageSubstitutions,
        Throwable exceptionCause,
        String bundleBaseName,
        ClassLoader bundleClassLoader)
    {
        super(messageKey, messageSubstitutions, exceptionCause, bundleBaseName, bundleClassLoader);
    }

}
