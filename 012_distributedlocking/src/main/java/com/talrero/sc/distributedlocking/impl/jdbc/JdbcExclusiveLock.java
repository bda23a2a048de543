package com.talrero.sc.distributedlocking.impl.jdbc;

import com.talrero.sc.distributedlocking.LockType;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Date;
import java.util.ResourceBundle;

/**
 * Exclusive lock wrapped by a JdbcLockWrapper. Should never be handed out to end users.
 *
 */
public class JdbcExclusiveLock
{
    /**
     * Shares the factory's bundle, so every message key used here must exist in that bundle.
     */
    private static final ResourceBundle BUNDLE = JdbcLockFactory.BUNDLE;

    private LockType type;
    private String lockId;
    private String lockHolder;
    private String targetId;
    private int shareCount;
	private Date startTime;


    /**
     * Generates a fresh id from the holder (see JdbcLockWrapper.nextLockId) and starts with a
     * share count of 1 at the current time.
     */
    JdbcExclusiveLock(LockType inType, String inTarget, String inHolder)
    {
        this(inType, inTarget, JdbcLockWrapper.nextLockId(inHolder), inHolder);
    }


    JdbcExclusiveLock(LockType inType, String inTarget, String inLockId, String inHolder)
	{
		this(inType, inTarget, inLockId, inHolder, 1, System.currentTimeMillis());
    }


    /**
     * Only the target is checked. Type, id and holder may be null and are stored as given.
     */
    JdbcExclusiveLock(LockType inType, String inTarget, String inLockId, String inHolder,
			int inShareCount, long inStartMillis)
    {
        super();
        if (inTarget == null)
        {
            throw new IllegalArgumentException(BUNDLE.getString("JdbcExclusiveLock.nullTarget"));
        }
        type         = inType;
        targetId     = inTarget;
        lockId       = inLockId;
        lockHolder   = inHolder;
        shareCount   = inShareCount;
		// Stored as milliseconds, so the lock time reflects the caller's value, not the time of
		// construction.
		startTime    = new Date(inStartMillis);

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("JdbcExclusiveLock.ctor", new Object[] { type, targetId, lockId,
            		lockHolder, Integer.valueOf(shareCount) });
        }
    }


    /* (non-Javadoc)
     * @see com.talrero.sc.distributedlocking.Lock#getLockId()
     */
    public String getLockId()
    {
        return lockId;
    }


    /* (non-Javadoc)
     * @see com.talrero.sc.distributedlocking.Lock#getTargetId()
     */
    public String getTargetId()
    {
        return targetId;
    }


    /* (non-Javadoc)
     * @see com.talrero.sc.distributedlocking.Lock#getShareCount()
     */
    public int getShareCount()
    {
        return shareCount;
    }


    /* (non-Javadoc)
     * @see com.talrero.sc.distributedlocking.Lock#getLockHolder()
     */
    public String getLockHolder()
    {
        return lockHolder;
    }


    /**
     * Increment the share count. Called when another lock's sharing this lock.
     *
     * @return the share count before incrementing
     */
    public int incrementShareCount()
    {
        // Post-increment, so this returns the count before the increment: a count of 1 returns 1
        // and leaves 2. Note that decrementShareCount returns the new value instead.
        return shareCount++;
    }


    /**
     * Decrement the share count. Called when another lock on this lock is released.
     *
     * @return the new share count
     */
    public int decrementShareCount()
    {
        // The count never goes below zero through this method. A result of 0 means no sharers
        // remain.
        if (shareCount == 0)
        {
            throw new IllegalStateException(BUNDLE.getString("JdbcExclusiveLock.badDecrement"));
        }
        return --shareCount;
    }


    /* (non-Javadoc)
     * @see com.talrero.sc.distributedlocking.Lock#getType()
     */
    public LockType getType()
    {
        return type;
    }


    /* (non-Javadoc)
     * @see com.talrero.sc.distributedlocking.Lock#getLockTime()
     */
	public Date getLockTime()
	{
		// Date is mutable, so a copy is returned to keep callers from changing the stored start
		// time.
		return (startTime == null) ? null : new Date(startTime.getTime());
	}


	/**
     * Gets this class's logger.
     *
     * @return  A Logger instance.
     */
    private WmJournalLogger getLogger()
    {
        return JdbcLockFactory.getLogger();
    }

}
