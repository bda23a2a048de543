package com.talrero.sc.directory;

import com.talrero.sc.l10n.LocalizedException;

/**
 * This exception is thrown when an error occurs during directory operations.
 */
public class DirectoryException extends LocalizedException
{
	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = -328427166934281829L;
	
	/**
	 * The location of error message resources for this exception
	 */
	private static final String RESOURCES_BASENAME = "com.talrero.sc.directory.DirectoryResources";

	/**
	 * Constructs a new instance with the specified message key, substitution
	 * parameters, and root cause.
	 * 
	 * @param msgKey
	 *            The message key
	 * @param msgSubstitutions
	 *            The message substitution parameters
	 * @param rootCause
	 *            The root cause Throwable
	 */
	public DirectoryException(String msgKey, Object[] msgSubstitutions, Throwable rootCause)
	{
		// The cause is unwrapped to the innermost throwable. For example, an IOException wrapped
		// in a RuntimeException is stored as the IOException itself.
		super(msgKey, msgSubstitutions, getRootCause(rootCause), RESOURCES_BASENAME, DirectoryException.class.getClassLoader());
	}

	/**
	 * Constructs a new instance with the specified message key and root cause.
	 * 
	 * @param msgKey
	 *            The message key
	 * @param rootCause
	 *            The root cause Throwable
	 */
	public DirectoryException(String msgKey, Throwable rootCause)
	{
		// As above, only the innermost cause is kept.
		super(msgKey, getRootCause(rootCause), RESOURCES_BASENAME, DirectoryException.class.getClassLoader());
	}

	/**
	 * Constructs a new instance with the specified message key and substitution
	 * parameters.
	 * 
	 * @param msgKey
	 *            The message key
	 * @param msgSubstitutions
	 *            The message substitution parameters
	 */
	public DirectoryException(String msgKey, Object[] msgSubstitutions)
	{
		super(msgKey, msgSubstitutions, RESOURCES_BASENAME, DirectoryException.class.getClassLoader());
	}
	
	/**
	 * This takes a message key only, with no substitutions and no cause. The key is resolved from
	 * RESOURCES_BASENAME using this class's loader.
	 */
	public DirectoryException(String msgKey)
	{
		super(msgKey, RESOURCES_BASENAME, DirectoryException.class.getClassLoader());
	}
	
    /**
     * Uses message key "003" with a single substitution, the innermost cause's localized message.
     * That message may be null if the cause has none.
     */
    public DirectoryException(Throwable rootCause)
    {
        super("003", new Object[] { getRootCause(rootCause).getLocalizedMessage() }
                , getRootCause(rootCause)/*First cause once it found.*/, RESOURCES_BASENAME, DirectoryException.class.getClassLoader());
    }

	/**
	 * Constructs a new instance with the specified message key, substitution
	 * parameters, root cause, resource bundle name, and class loader.
	 *  
	 * @param msgKey
	 *            the message key
	 * @param msgSubstitutions
	 *            the message substitution parameters
	 * @param rootCause
	 *            the root cause
	 * @param resourcesBasename
	 *            the basename of the resources bundle
	 * @param classLoader
	 *            the classloader to use to obtain the bundle
	 */
	protected DirectoryException(String msgKey, Object[] msgSubstitutions,Throwable rootCause, String resourcesBasename, 
		ClassLoader classLoader)
	{
		// Unlike the public constructors, this passes rootCause on unchanged, without unwrapping
		// it.
		super(msgKey, msgSubstitutions, rootCause, resourcesBasename, classLoader);
	}

	/**
	 * Constructs a new instance with the specified message key, root cause,
	 * resource bundle name, and class loader.
	 * 
	 * @param msgKey
	 *            the message key
	 * @param rootCause
	 *            the root cause
	 * @param resourcesBasename
	 *            the basename of the resources bundle
	 * @param classLoader
	 *            the classloader to use to obtain the bundle
	 */
	protected DirectoryException(String msgKey, Throwable rootCause, String resourcesBasename, ClassLoader classLoader)
	{
		// Passes rootCause on unchanged, like the other protected constructors.
		super(msgKey, rootCause, resourcesBasename, classLoader);
	}

	/**
	 * Constructs a new instance with the specified message key, substitution
	 * parameters, resource bundle name, and class loader.
	 * 
	 * @param msgKey
	 *            the message key
	 * @param msgSubstitutions
	 *            the message substitution parameters
	 * @param resourcesBasename
	 *            the basename of the resources bundle
	 * @param classLoader
	 *            the classloader to use to obtain the bundle
	 */
	protected DirectoryException(String msgKey, Object[] msgSubstitutions, String resourcesBasename, ClassLoader classLoader)
	{
		super(msgKey, msgSubstitutions, resourcesBasename, classLoader);
	}

	/**
	 * Constructs a new instance with the specified message key, resource
	 * bundle name, and class loader.
	 * 
	 * @param msgKey
	 *            the message key
	 * @param resourcesBasename
	 *            the basename of the resources bundle
	 * @param classLoader
	 *            the classloader to use to obtain the bundle
	 */
	protected DirectoryException(String msgKey, String resourcesBasename, ClassLoader classLoader)
	{
		super(msgKey, resourcesBasename, classLoader);
	}

	/**
	 * Returns the first throwable of this exception's causal chain.
	 * 
	 * @param throwable
	 *            The throwable whose root cause to return
	 * @return The first throwable of the given throwable's causal chain
	 */
	private static Throwable getRootCause(Throwable throwable)
	{
		// The throwable must be non-null. A throwable with no cause is returned as it is.
		Throwable result = throwable;

		// Follows the getCause chain to its end. For example, A caused by B caused by C returns C.
		while (result.getCause() != null)
		{
			result = result.getCause();
		}

		return result;
	}
}
