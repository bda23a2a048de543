/*
 * Signals that a requested lock conflicts with an existing one; LockManager catches it and counts
 * the lock as not acquired, retrying while its wait allows. Constructors forward a message key,
 * bundle name, loader and optional parameters or cause to LocalizedException.
 */
package com.talrero.sc.distributedlocking;

import com.talrero.sc.l10n.LocalizedException;

/**
 * This exception represents a conflict between requested 
 * locks.
 */
public class ConflictingLockException extends LocalizedException
{
	
	private static final long serialVersionUID = 1L;

	public ConflictingLockException(String inKey,
		String inBundleName, ClassLoader inLoader)
	{
		super(inKey, inBundleName, inLoader);
	}

	public ConflictingLockException(String inKey,
		String inBundleName, Object inParam, ClassLoader inLoader)
	{
		// LocalizedException takes message parameters before the bundle name, so the arguments are
		// reordered here.
		super(inKey, inParam, inBundleName, inLoader);
	}

	public ConflictingLockException(String inKey,
		String inBundleName, Object[] inParams,
		ClassLoader inLoader)
	{
		super(inKey, inParams, inBundleName, inLoader);
	}

	public ConflictingLockException(String inKey,
		String inBundleName, Object[] inParams,
		Throwable inThrow, ClassLoader inLoader)
	{
		super(inKey, inParams, inThrow, inBundleName, inLoader);
	}

}
