package com.talrero.sc.distributedlocking;

import com.talrero.sc.l10n.ResourceHelper;

import java.util.ResourceBundle;

/**
 * This class represents the type of lock supported.  Locks are named groups of interested
 * parties (Holders) that are interested in a target of work.  Targets represent that which
 * is being acted on.  Locks provide a means of protecting a target while different types of
 * work is performed on it.
 * <p>
 * Locks come in two types:  Shared and Exclusive.  <i>Shared</i> locks allow multiple holders
 * of a type when they are free of all other locked entities while <i>Exclusive</i> locks allow
 * only a single holder of an exclusive type.
 * <p>
 * <i>Shared</i> locks can be used in a nesting fashion where each shared lock is given to a
 * unique holder and target and while a current target is locked to one or more shared holders,
 * only holders who have already gotten a shared lock may themselves get shared locks.  In such
 * a nested state this process can go on forever with no unique shared holders allowed to get
 * new shared locks for a target.  During this "never ending" loop, only shared lockers may get
 * more locks.  When such locks are released, the target may be locked by an exclusive locker.
 * <p>
 * The validation rules for <i>Shared</i> locks for lock acquisition are:
 * <ul>
 * 	<li value="1">The holder has no locks for the given target and no other holder is currently
 * 		working with the given target, or
 * 	<li value="2">A unique holder, distinct from the current holder, has a shared lock on
 * 		the given target.
 * </ul>
 * <p>
 * The validation rules for <i>Exclusive</i> locks for lock promotion are:
 * <ul>
 * 	<li value="1">The holder has a shared lock for the given target and the current holder 
 * 		is working with the given target.
 * </ul>
 * <p>
 * Shared locks offer a way to achieve "multiple readers/single writer" locking.  Once an 
 * <i>Exclusive</i> lock is taken on a target, all other lock requests become blocked until
 * the <i>Exclusive</i> lock is released.
 * <p>
 */
public enum LockType
{

	// -----------------------------------------------------------------------
	// Enums.
	// -----------------------------------------------------------------------

	/**
	 * A lock that allows shared users.
	 */
	SHARED("S"),
	/**
	 * A lock that allows a single user ownership of a lock.
	 */
	EXCLUSIVE("E");

	// -----------------------------------------------------------------------
	// Locals.
	// -----------------------------------------------------------------------

	/**
	 * Private abbreviation variable.
	 */
	private String		_abbrev;

	// -----------------------------------------------------------------------
	// Constants.
	// -----------------------------------------------------------------------

	/**
	 * Name of the resource bundle file.  This file is not included in the package,
	 * rather it is needed from the components that require the localized messages.
	 */
	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(LockType.class);
	/**
	 * Loaded during class initialisation with the default locale. If the bundle is missing, the
	 * enum itself fails to initialise, not only typeForAbbrev.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	// -----------------------------------------------------------------------
	// Constructors.
	// -----------------------------------------------------------------------

	/**
	 * Creates a new instance of this class with the given parameters.
	 * 
	 * @param inAbbr		A one-character abbreviation for the lock type for serialization.
	 */
	private LockType(String inAbbr)
	{
		// S and E are the serialized codes read back by typeForAbbrev, so they must stay distinct.
		_abbrev = inAbbr;
	}

	// -----------------------------------------------------------------------
	// Accessors/mutators.
	// -----------------------------------------------------------------------

	/**
	 * Returns the abbreviation used to represent the lock type.
	 * 
	 * @return	The abbreviation.
	 */
	public String getAbbrev()
	{
		return _abbrev;
	}

	// -----------------------------------------------------------------------
	// Public class methods.
	// -----------------------------------------------------------------------

	/**
	 * Returns the lock type for the given abbreviation.
	 * 
	 * @param	inStr		The case insensitive abbreviation.
	 * @return	The corresponding lock type.
	 */
	public static LockType typeForAbbrev(String inStr)
	{
		LockType returnType = EXCLUSIVE;

		// Matching ignores case, so e or E gives EXCLUSIVE and s or S gives SHARED. A null, empty
		// or longer string matches neither and is rejected.
		if (EXCLUSIVE._abbrev.equalsIgnoreCase(inStr))
		{
			returnType = EXCLUSIVE;
		}
		else if (SHARED._abbrev.equalsIgnoreCase(inStr))
		{
			returnType = SHARED;
		}
		else
		{
			// Unrecognised input throws rather than falling back to a default type.
			throw new IllegalArgumentException(BUNDLE.getString("LockType.badAbbrev"));
		}

		return returnType;
	}

}
