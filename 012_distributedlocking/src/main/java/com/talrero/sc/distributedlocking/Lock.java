package com.talrero.sc.distributedlocking;

import java.util.Date;

/**
 * This interface defines the API behavior for locks.
 */
public interface Lock
{

	/**
	 * Returns the lock's ID.  This will be a unique identifier for the specific
	 * lock instance regardless of the type of lock.  Two locks may have the
	 * same value for {@link #getTargetId()} but each will have a unique
	 * {@link #getLockId()} value.
	 * 
	 * @return	The lock ID.
	 */
	public String getLockId();

	/**
	 * Returns the ID of the lock's holder.  The holder ID has no significance
	 * within the locking system except to allow users to differentiate exclusive
	 * locks in the lock system.
	 * 
	 * @return	The lock holder.
	 */
	public String getLockHolder();

	/**
	 * Returns the target ID for the lock.  This value identifies that which has
	 * been locked for use by the lock holder.  There can be many locks assigned
	 * to the same holder for a given target id.  This allows targets to be
	 * "nested" by holders such that the last locked block is the first one
	 * released.
	 * 
	 * @return	The lock's target id.
	 */
	public String getTargetId();

	/**
	 * Returns the share count of the lock.
	 * 
	 * @return
	 * 		<ul>
	 * 		<li value="-1">The lock type is <code>EXCLUSIVE</code>.
	 *		<li value="0">The lock is waiting.
	 *		<li value="&gt;0">The number of shared locks for the given target ID.
	 * 		</ul>
	 */
	public int getShareCount();

	/**
	 * Returns the type of the lock.  Locks may be <code>EXCLUSIVE</code> or
	 * <code>SHARED</code>.  Exclusive locks are exclusive to their holder for
	 * the given target while shared locks may be shared with any other number of
	 * shared locks.
	 * 
	 * @return	The lock's type.
	 */
	public LockType getType();

	/**
	 * Returns the state of the lock.
	 * <p>
	 * Locks are in one of three states:
	 * <ul>
	 *     <li>
	 *     <i>Waiting.</i>  When a lock cannot be granted immediately it is in
	 *     the waiting state.  Waiting locks are not associated with any particular
	 *     shared holders and the share count is 0.
	 *     <li>
	 *     <i>Locked.</i>  Once a lock can be granted it is in the locked state.  Locks
	 *     in this state have a share count of at least 1.
	 *     <li>
	 *     <i>Released.</i>  Locks that are no longer in use are released.  Releasing a
	 *     lock removes it from any shared counts and once all <code>SHARED</code> locks
	 *     for a target are released they are deleted.
	 * </ul>
	 * 
	 * @return	The lock's state.
	 */
	public LockState getState();

	/**
	 * Returns the time at which the lock transitioned into the
	 * <code>LOCKED</code> state.
	 * 
	 * @return	The lock time.
	 */
	public Date getLockTime();

	/**
	 * Releases this lock.
	 */
	public void release();

}
