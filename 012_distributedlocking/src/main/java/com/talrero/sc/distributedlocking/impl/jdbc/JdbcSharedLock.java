package com.talrero.sc.distributedlocking.impl.jdbc;

import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Date;
import java.util.ResourceBundle;

/**
 * A shared lock on a JdbcExclusiveLock. Should never be handed out to end users.
 */
public class JdbcSharedLock {
    private static final ResourceBundle BUNDLE = JdbcLockFactory.BUNDLE;

    private String lockId;
    private String lockHolder;
    /**
     * Despite the name, this holds the exclusive lock being shared, not another shared lock.
     */
    private JdbcExclusiveLock sharedLock;
    private Date startTime;


    /**
     * A new id is generated from the holder and does not depend on the exclusive lock's id.
     */
    JdbcSharedLock(JdbcExclusiveLock inLock, String inHolder) {
        super();
        if (inLock == null) {
            throw new IllegalArgumentException(BUNDLE.getString("JdbcSharedLock.nullLock"));
        }

        sharedLock = inLock;
        lockHolder = inHolder;
        lockId     = JdbcLockWrapper.nextLockId(inHolder);
        startTime  = new Date(System.currentTimeMillis());

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("JdbcSharedLock.ctor", new Object[] { sharedLock.getLockId(), inHolder, lockId });
        }
    }

    /**
     * Takes the id and start time as given instead of generating them, and does not check for a
     * null exclusive lock.
     */
    JdbcSharedLock(JdbcExclusiveLock inLock, String inLockId, String inHolder, long inStartMillis) {
        super();

        sharedLock = inLock;
        lockHolder = inHolder;
        lockId     = inLockId;
        startTime  = new Date(inStartMillis);

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("JdbcSharedLock.ctor", new Object[] { sharedLock.getLockId(), inHolder, lockId });
        }
    }

    /**
     * @return the lock ID for this shared lock.
     */
    public String getLockId()
    {
        return lockId;
    }


    /**
     * @return the holder of this shared lock.
     */
    public String getLockHolder()
    {
        return lockHolder;
    }


    /**
     * @return the shared lock
     */
    public JdbcExclusiveLock getSharedLock()
    {
        return sharedLock;
    }


    /**
     * @return the lock time
     */
	public Date getLockTime()
	{
		// Returns a copy because Date is mutable.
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
