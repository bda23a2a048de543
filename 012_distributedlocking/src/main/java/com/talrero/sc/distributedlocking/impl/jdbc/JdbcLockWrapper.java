package com.talrero.sc.distributedlocking.impl.jdbc;

import com.talrero.sc.PseudoUUID;
import com.talrero.sc.distributedlocking.Lock;
import com.talrero.sc.distributedlocking.LockState;
import com.talrero.sc.distributedlocking.LockType;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Date;
import java.util.ResourceBundle;

/**
 * Implementation of the (primary?) Lock interface. Wraps one or more actual locks because locks can be of
 * more than one type.
 *
 *
 */
public class JdbcLockWrapper implements Lock
{
	private static final ResourceBundle BUNDLE = JdbcLockFactory.BUNDLE;

    /**
     * The current exclusive lock
     */
	private JdbcExclusiveLock exclusiveLock;

    /**
     * Shared lock, if any
     */
	private JdbcSharedLock sharedLock;

    /**
     * The state of this lock. The presence of an exclusive lock can be an indication that this is locked but that is
     * only true for normal circumstances. It is important to remember that this lock is basically a wrapper for
     * other locks which actually do the work.
     */
	private LockState state;

	/**
	 * The UUID generator generates a uuid with the following format. The expected length is 36.
	 * <code>0E4F2EAD-F8A7-402B-A455-86BEF2A7DBF6</code>
	 */
	private static final int UUID_RESULT_LEN = 36;
	/**
	 * Maximum length of a lock id
	 */
	private static final int MAX_LOCK_ID_LEN = 96;

    /**
     * The maximum length of the lock prefix.
     */
    private static final int MAX_PREFIX_LEN = MAX_LOCK_ID_LEN - UUID_RESULT_LEN;


    /**
     * @param inELock the exclusive lock to wrap
     */
    public JdbcLockWrapper(JdbcExclusiveLock inELock)
    {
        this(inELock, null);
    }


	public JdbcLockWrapper(JdbcExclusiveLock inELock, JdbcSharedLock inSLock)
	{
		super();
		if (inELock == null)
		{
			throw new IllegalArgumentException(BUNDLE.getString("JdbcLockWrapper.nullELock"));
		}
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("JdbcLockWrapper.ctor", new Object[] { inELock.getLockId(), Boolean.valueOf(inSLock==null) });
		}

		exclusiveLock = inELock;
		sharedLock    = inSLock;

		// The state is WAITING only until the setState call below. Going through setState means an
		// overriding subclass sees the initial LOCKED state.
		state         = LockState.WAITING;
		setState(LockState.LOCKED);
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.Lock#getLockId()
	 */
	public String getLockId()
	{
		// For a shared lock, the id, holder and lock time come from the shared lock, while the
		// target, type and share count always come from the exclusive lock.
		return (sharedLock == null) ? exclusiveLock.getLockId() : sharedLock.getLockId();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.Lock#getLockHolder()
	 */
	public String getLockHolder()
	{
		return (sharedLock == null) ? exclusiveLock.getLockHolder() : sharedLock.getLockHolder();
	}


	/* (non-Javadoc)
     * @see com.talrero.sc.distributedlocking.Lock#getShareCount()
     */
	public int getShareCount()
	{
		return exclusiveLock.getShareCount();
	}


    /**
     * @return the ID of the shared exclusive lock, or null if this is not a shared lock
     */
    public String getSharedLockId()
    {
        // This returns the exclusive lock's id, which is the id of the lock being shared, not this
        // wrapper's own id.
        return (sharedLock == null) ? null : exclusiveLock.getLockId();
   }


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.Lock#getTargetId()
	 */
	public String getTargetId()
	{
		return exclusiveLock.getTargetId();
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.Lock#getType()
	 */
	public LockType getType()
	{
		return exclusiveLock.getType();
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.Lock#getState()
	 */
	public LockState getState()
	{
		return state;
	}


    /**
     * Set the lock state
     *
     * @param inState
     */
    protected void setState(LockState inState)
    {
		state = inState;
    }


    /* (non-Javadoc)
     * @see com.talrero.sc.distributedlocking.Lock#getLockTime()
     */
    public Date getLockTime()
    {
        return (sharedLock == null) ? exclusiveLock.getLockTime() : sharedLock.getLockTime();
    }


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.Lock#release()
	 */
	public void release()
	{
		// Caveat: do *not* call the factory here. This release() method is just a shell for what
		// the factory does when it, well, releases a lock.
		setState(LockState.RELEASED);

	}


    /**
     * Create the next lock ID. The format is the given prefix, truncated to
     * MAX_PREFIX_LEN characters, followed by a random UUID.
     *
     * @return the new lock ID
     */
    static String nextLockId(String inStr)
    {
		StringBuilder buff = new StringBuilder();
		// A null or empty holder gives an id consisting of the UUID alone.
		if ((inStr != null) && (inStr.length() > 0))
		{
			buff.append(inStr);
		}

		int startNdx = Math.min(buff.length(), MAX_PREFIX_LEN);
		// StringBuilder.replace clamps the end to the length, so this appends the UUID after the
		// prefix has been cut to at most 60 characters. For example, a 100-character holder keeps
		// its first 60 characters, and with a 36-character UUID the id is 96 characters long.
		buff.replace(startNdx, buff.length()+1, PseudoUUID.randomString());

		return buff.toString();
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
