package com.talrero.sc.directory.um.impl;

import com.talrero.sc.directory.DirectoryException;

/**
 * A particular directory type Exception.
 */
public class DirectoryUmException extends DirectoryException
{
	/**
	 * Keep this fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 4228748454698199034L;

	/** The resource bundle base name for localized messages. */
	private static final String RESOURCES_BASENAME = "com.talrero.sc.directory.um.impl.DirectoryUmResources";

	/**
	 * Creates a new instance of the exception with provided parameters.
	 * 
	 * @param msgID
	 *            the message key.
	 * @param msgSubstitutions
	 *            the substitutions for the message.
	 * @param cause
	 *            the cause of this exception.
	 */
	public DirectoryUmException(String msgID, Object[] msgSubstitutions, Throwable cause) {
		// Messages are resolved from the UM bundle through this class's own class loader.
		super(msgID, msgSubstitutions, getRootCause(cause), RESOURCES_BASENAME, DirectoryUmException.class.getClassLoader());
	}

	/**
	 * Creates a new instance of the exception with provided parameters.
	 * 
	 * @param msgID
	 *            the message key.
	 * @param cause
	 *            the cause of this exception.
	 */
	public DirectoryUmException(String msgID, Throwable cause) {
		super(msgID, getRootCause(cause), RESOURCES_BASENAME, DirectoryUmException.class.getClassLoader());
	}

	/**
	 * Creates a new instance of the exception with provided parameters.
	 * 
	 * @param msgID
	 *            the message key.
	 * @param msgSubstitutions
	 *            the substitutions for the message.
	 */
	public DirectoryUmException(String msgID, Object[] msgSubstitutions) {
		super(msgID, msgSubstitutions, RESOURCES_BASENAME, DirectoryUmException.class.getClassLoader());
	}

	/**
	 * Creates a new instance of the exception with provided parameters.
	 * 
	 * @param msgID
	 *            the message key.
	 */
	public DirectoryUmException(String msgID) {
		super(msgID, RESOURCES_BASENAME, DirectoryUmException.class.getClassLoader());
	}

	/**
	 * Creates a new instance of the exception with provided parameters.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public DirectoryUmException(Throwable cause) {
		// The message text is the root cause's localized message, and the root cause is kept as
		// the cause.
		super(Messages.UnexpectedErrorMsg, new Object[] { getRootCause(cause).getLocalizedMessage() }, getRootCause(cause), RESOURCES_BASENAME,
				DirectoryUmException.class.getClassLoader());
	}
	
	
	/**
	 * Gets the root cause exception of the provided exception.
	 * 
	 * @param throwable the exception to be examined.
	 * @return the ultimate cause exception of provided exception.
	 */
	private static Throwable getRootCause( Throwable throwable ) 
	{
        // Walks the cause chain to its innermost exception. A null argument throws
        // NullPointerException.
        Throwable result = throwable;        
        while( result.getCause() != null ) 
        {
            result = result.getCause();
        }
        
        return result;
	}	

}
