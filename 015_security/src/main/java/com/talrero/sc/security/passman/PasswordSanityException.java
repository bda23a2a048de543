/*
 * A PasswordManagerException subtype whose four constructors pass a message key, bundle name,
 * optional parameters or cause, and class loader straight to the matching superclass constructor.
 */
package com.talrero.sc.security.passman;

/**
 * An exception that is thrown when something is bogus with the password manager.
 * 
 */
public class PasswordSanityException extends PasswordManagerException
{
	/** UID for serialization. */
	private static final long serialVersionUID = -5736238218109904679L;

	public PasswordSanityException(String inKey, String inBundleName,
			ClassLoader inLoader)
	{
		super(inKey, inBundleName, inLoader);
	}
	
	public PasswordSanityException(String inKey, String inBundleName,
			Object inParam, ClassLoader inLoader)
	{
		super(inKey, inBundleName, inParam, inLoader);
	}

	/**
	 * Takes an array for several message parameters, where the previous form takes a single one.
	 */
	public PasswordSanityException(String inKey, String inBundleName,
			Object[] inParams, ClassLoader inLoader)
	{
		super(inKey, inBundleName, inParams, inLoader);
	}

	/**
	 * Only this constructor also keeps a causing Throwable, alongside the parameter array.
	 */
	public PasswordSanityException(String inKey, String inBundleName,
			Object[] inParams, Throwable inThrow, ClassLoader inLoader)
	{
		super(inKey, inBundleName, inParams, inThrow, inLoader);
	}

}
