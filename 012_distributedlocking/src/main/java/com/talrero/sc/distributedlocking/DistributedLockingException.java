package com.talrero.sc.distributedlocking;

import com.talrero.sc.l10n.LocalizedException;

/**
 * Exception class thrown by the Distributed Locking classes.
 */
public class DistributedLockingException extends LocalizedException
{
	/**
	 * Version for serialization.
	 */
	private static final long			serialVersionUID = 1;
	
	/**
	 * Creates an exception with the given arguments.  The message for the exception
	 * is searched for in the resource bundle derived from the given bundle name.
	 * 
	 * @param	inKey			The key for the message corresponding to the exception.
	 * @param	inBundleName	The name of the bundle from which to derive resources.
	 * @param	inLoader		The class loader for the bundle.
	 */
	public DistributedLockingException(
			String inKey, String inBundleName, ClassLoader inLoader
			)
	{
		super(inKey, inBundleName, inLoader);
	}

	/**
	 * Creates an exception with the given arguments.  The message for the exception
	 * is searched for in the resource bundle derived from the given bundle name.
	 * 
	 * @param	inKey			The key for the message corresponding to the exception.
	 * @param	inBundleName	The name of the bundle from which to derive resources.
	 * @param	inParam			A parameter to the exception message.
	 * @param	inLoader		The class loader for the bundle.
	 */
	public DistributedLockingException(
			String inKey, String inBundleName, Object inParam, ClassLoader inLoader
			)
	{
		super(inKey, inParam, inBundleName, inLoader);
	}

	/**
	 * Creates an exception with the given arguments.  The message for the exception
	 * is searched for in the resource bundle derived from the given bundle name.
	 * 
	 * @param	inKey			The key for the message corresponding to the exception.
	 * @param	inBundleName	The name of the bundle from which to derive resources.
	 * @param	inParams		Parameters to the exception message.
	 * @param	inLoader		The class loader for the bundle.
	 */
	public DistributedLockingException(
			String inKey, String inBundleName, Object[] inParams, ClassLoader inLoader
			)
	{
		super(inKey, inParams, inBundleName, inLoader);
	}

	/**
	 * Creates an exception with the given arguments.  The message for the exception
	 * is searched for in the resource bundle derived from the given bundle name.
	 * 
	 * @param	inKey			The key for the message corresponding to the exception.
	 * @param	inBundleName	The name of the bundle from which to derive resources.
	 * @param	inParams		Parameters to the exception message.
	 * @param	inThrow			The underlying exception.
	 * @param	inLoader		The class loader for the bundle.
	 */
	public DistributedLockingException(String inKey, String inBundleName,
		Object[] inParams, Throwable inThrow, ClassLoader inLoader)
	{
		super(inKey, inParams, inThrow, inBundleName, inLoader);
	}

    public DistributedLockingException(
            final String messageKey,
            final Throwable exceptionCause)
        {
            // Only the key and cause are supplied; substitutions, bundle name and loader are all
            // null.
            super(
                    messageKey,
                    null,
                    exceptionCause,
                    null,
                    null);
        }

    public DistributedLockingException(
            final String messageKey,
            final Throwable exceptionCause,
            final String bundleBaseName,
            final ClassLoader bundleClassLoader)
        {
            // No substitutions are given; the bundle name and loader are passed on as received.
            super(
                    messageKey,
                    null,
                    exceptionCause,
                    bundleBaseName,
                    bundleClassLoader);
        }

    public DistributedLockingException(
            final String messageKey,
            final Object messageSubstitution,
            final Throwable exceptionCause,
            final String bundleBaseName,
            final ClassLoader bundleClassLoader)
        {
            // A single substitution is wrapped in a one-element array so it reaches the same
            // superclass constructor as the array form.
            super(
                    messageKey,
                    new Object[] { messageSubstitution },
                    exceptionCause,
                    bundleBaseName,
                    bundleClassLoader);
        }

    public DistributedLockingException(
            final String messageKey,
            final Object[] messageSubstitutions,
            final Throwable exceptionCause,
            final String bundleBaseName,
            final ClassLoader bundleClassLoader)
        {
            // In this group of constructors the message key comes first, and the bundle name and
            // loader follow the cause.
            super(
                    messageKey,
                    messageSubstitutions,
                    exceptionCause,
                    bundleBaseName,
                    bundleClassLoader);
        }
}
