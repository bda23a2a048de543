package com.talrero.sc.distributedlocking;

/**
 * Represents the interface for managing locks.
 * Implementations must be thread-safe.
 */
public interface LockFactory
{

	/**
	 * Creates a lock for the given arguments and immediately tries to acquire the lock.
	 * If the lock is not available an exception is thrown.
	 * 
	 * @param	inType			The type of lock sought.
	 * @param	inTarget		The target Id of the lock sought.
	 * @param	inHolder		The holder Id of the lock sought.
	 * @return	The requested lock, or <code>null</code> if the lock could not be acquired.
	 * @exception ConflictingLockException for a lock conflict. 
	 * @exception DistributedLockingException for any lock exception besides a lock conflict. 
	 */
	public Lock createLock(LockType inType, String inTarget, String inHolder)
		throws ConflictingLockException, DistributedLockingException;

	/**
	 * Looks up a lock based upon the Id of the lock.  Locks in a <code>RELEASE</code>
	 * state may not be found.
	 * 
	 * @param	inId		The lock Id of the lock to seek.
	 * @return	The requested lock, or <code>null</code> if the lock was not found.
	 * @exception DistributedLockingException 
	 */
	public Lock lookupLock(String inId) throws DistributedLockingException;

	/**
	 * Returns an array of active locks suitable for returning to a client.
	 * 
	 * @return	The set of locks.
	 * @exception DistributedLockingException 
	 */
	public Lock[] listLocks() throws DistributedLockingException;

	/**
	 * Returns an array of active locks suitable for returning to a client.
	 * If <code>inHolder</code> is not <code>null</code> the list of locks is
	 * restricted to the given holder.
	 * 
	 * @param	inHolder	The holder Id.
	 * @return	The set of locks.
	 * @exception DistributedLockingException 
	 */
	public Lock[] listLocksByHolder(String inHolder) throws DistributedLockingException;

	/**
	 * Returns an array of active locks suitable for returning to a client.
	 * If <code>inTarget</code> is not <code>null</code> the list of locks is
	 * restricted to the given target.
	 * 
	 * @param	inTarget	The target Id.
	 * @return	The set of locks.
	 * @exception DistributedLockingException 
	 */
	public Lock[] listLocksForTarget(String inTarget) throws DistributedLockingException;

	/**
	 * Returns an array of active locks suitable for returning to a client.
	 * If <code>inTarget</code> and/or <code>inHolder</code> are not <code>null</code>
	 * the list of locks is restricted to the given target and/or holder.
	 * 
	 * @param	inTarget	The target Id.
	 * @param	inHolder	The holder Id.
	 * @return	The set of locks.
	 * @exception DistributedLockingException 
	 */
	public Lock[] listLocksForTargetAndHolder(String inTarget, String inHolder)
		throws DistributedLockingException;

	/**
	 * Returns an array of active locks suitable for returning to a client.
	 * If <code>inCutoff</code> is greater than 0 the list of locks is
	 * restricted to those which are more than <code>inCutoff</code> 
	 * milliseconds old based on the lock time.
	 * 
	 * @param	inCutoff	The cutoff time, in milliseconds.
	 * @return	The set of locks.
	 * @exception DistributedLockingException 
	 */
	public Lock[] listOlderLocks(long inCutoff) throws DistributedLockingException;

	/**
	 * Cleans out any orphaned exclusive locks.  This action is equivalent to
	 * the following logic:
	 * 
	 * <pre>
	 *   Lock[] locks = list();
	 *   for (int i = 0; i &lt; locks.length; i++)
	 *   {
	 *   	if (locks[i].isOrphaned())
	 *   	{
	 *   		locks[i].release();
	 *   	}
	 *   }
	 * </pre>
	 * 
	 * 
	 * @return	The number of orphans deleted.
	 * @exception DistributedLockingException 
	 */
	public int purgeExclusiveOrphans() throws DistributedLockingException;
		
	/**
	 * Promotes the given shared lock to a waiting exclusive lock.
	 * 
	 * @param	inLock	The lock to promote.
	 * @return	The resulting exclusive lock, or <code>null</code> if the inLock
	 *			was null or if the resulting promoted lock is waiting.
	 * @exception DistributedLockingException 
	 */
	public Lock promoteLock(Lock inLock)
			throws IllegalStateException, ConflictingLockException, DistributedLockingException;
		
	/**
	 * Promotes the shared lock with the given ID to a waiting exclusive lock.
	 * 
	 * @param	inId	The ID of the locked Lock to promote.
	 * @return	The resulting exclusive lock, or <code>null</code> if the inLock
	 *			was null or if the resulting promoted lock is waiting.
	 * @exception DistributedLockingException 
	 */
	public Lock promoteLock(String inId)
			throws IllegalStateException, ConflictingLockException, DistributedLockingException;
		
	/**
	 * Releases the given lock.
	 * 
	 * @param	inLock	The Lock to release.
	 * @exception DistributedLockingException 
	 */
	public void releaseLock(Lock inLock) throws DistributedLockingException;
		
	/**
	 * Releases the lock with the given ID.
	 * 
	 * @param	inId	The lock ID of the Lock to release.
	 * @exception DistributedLockingException 
	 */
	public void releaseLock(String inId) throws DistributedLockingException;
		
	/**
	 * Releases all locks assigned to the given holder. 
	 * 
	 * @param	inHolder	The holder ID of the locks to release.
	 * @return	The number of locks released.
	 * @exception DistributedLockingException 
	 */
	public int releaseLocksByHolder(String inHolder) throws DistributedLockingException;
		
	/**
	 * Releases locks assigned to the given holder and target. 
	 * 
	 * @param	inHolder	The holder ID of the locks to release.
	 * @param	inTarget	The target ID of the locks to release. 
	 * @return	The number of locks released.
	 * @exception DistributedLockingException 
	 */
	public int releaseLocksByHolder(String inHolder, String inTarget) 
		throws DistributedLockingException;

	/**
	 * Performs any shutdown operations required by the service.
	 */
	public void shutdown();

	/**
	 * Optional parameter used to notify the lock factory of a lock manager's specific
	 * database connection that has been lost.
	 */
    public void setDatabaseConnectionListener(DatabaseConnectionListener listener);
    
    /**
     * Removes the specified database connection listener.
     */
    public void removeDatabaseConnectionListener();
}
