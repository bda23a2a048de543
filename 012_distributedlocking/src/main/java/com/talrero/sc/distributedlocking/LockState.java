package com.talrero.sc.distributedlocking;

/**
 * This class represents the states that locks may be in.  From a locking perspective, shared locks
 * move through a state diagram.  For the <code>SHARED</code> case:
 * <p>
 * <pre>
 *   WAITING &lt;---&gt; LOCKED ---&gt; RELEASED (&lt;--&gt; LOCKED...)
 * </pre>
 * <p>
 * When locks come into being they are <code>WAITING</code> (target is locked by someone else).  
 * Once the <code>WAITING</code> lock gets control it changes from waiting to locked.  Shared locks
 * may move back and forth between <code>LOCKED</code> and <code>WAITING</code> reflecting their
 * status with respect to other locks for their targets.  Shared locks come to their end when released
 * so that other locks may be waiting on a target.
 * <p>
 * When locks come into being they are <code>WAITING</code>.  Once the <code>WAITING</code> lock
 * gets control it changes from <code>WAITING</code> to <code>LOCKED</code>. The Exclusive lock can
 * remain in the <code>LOCKED</code> state until it gets released. Otherwise, if at any point the
 * lock target is acquired by another thread, the Exclusive lock will be <code>RELEASED</code>
 * until it gets a chance to acquire a lock on it's targetId.
 * <p>
 * <pre>
 *   WAITING ---&gt; LOCKED ---&gt; RELEASED
 * </pre>
 * <p>
 * <table border="1">
 * 	<tr><td><em>Lock Type</em></td><td><em>State</em></td><td><em>Note</em></td></tr>
 *  <tr><td>SHARED    </td><td>WAITING</td><td>A shared lock is waiting.</td></tr>
 *  <tr><td>SHARED    </td><td>LOCKED</td><td>A shared lock is currently in use.</td></tr>
 *  <tr><td>SHARED    </td><td>RELEASED</td><td>A shared lock is no longer held by anyone.</td></tr>
 *  <tr><td>EXCLUSIVE </td><td>WAITING</td><td>An exclusive lock is waiting.</td></tr>
 *  <tr><td>EXCLUSIVE </td><td>LOCKED</td><td>An exclusive lock is currently in use.</td></tr>
 *  <tr><td>EXCLUSIVE </td><td>RELEASE</td><td>An exclusive has been released and is no longer in use by the owner.</td></tr>
 * </table>
 * <p>
 * Locks that are released are immutable and are really just handles to a specific state transition.
 */
public enum LockState
{

	// -----------------------------------------------------------------------
	// Enums.
	// -----------------------------------------------------------------------

	/**
	 * A lock is waiting.
	 */
	WAITING("W"),
	/**
	 * A lock is currently in use.
	 */
	LOCKED("L"),
	/**
	 * A lock is no longer held by anyone.
	 */
	RELEASED("R");

	// -----------------------------------------------------------------------
	// Locals.
	// -----------------------------------------------------------------------

	/**
	 * Private abbreviation variable.
	 */
	private String		_abbrev;

	// -----------------------------------------------------------------------
	// Constructors.
	// -----------------------------------------------------------------------

	/**
	 * Creates a new instance of this class with the given parameters.
	 * 
	 * @param inAbbr		A one-character abbreviation for the lock state for serialization.
	 */
	private LockState(String inAbbr)
	{
		// The one-letter codes W, L and R are the serialized form. They must stay distinct and
		// unchanged for stored values to keep their meaning.
		_abbrev = inAbbr;
	}

	// -----------------------------------------------------------------------
	// Accessors/mutators.
	// -----------------------------------------------------------------------

	/**
	 * Returns the abbreviation used to represent the lock state.
	 * 
	 * @return	The abbreviation.
	 */
	public String getAbbrev()
	{
		// No reverse lookup from the code to the state is defined here, unlike
		// LockType.typeForAbbrev.
		return _abbrev;
	}
}
