/*
 * Unchecked exception that either wraps an underlying exception as its cause or carries none.
 */
package com.talrero.sc.directory;

public class DirectoryUnavailableException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public DirectoryUnavailableException(Exception exception)
	{
		super(exception);
	}

	public DirectoryUnavailableException()
	{
		super();
	}
}
