package com.talrero.sc.distributedlocking;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.distributedlocking.impl.jdbc.JdbcLockDbManager;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.naming.Context;

/**
 * This class manages access to different types of locks.  Locks may be SHARED or
 * EXCLUSIVE.  SHARED locks allow sharing by multiple holders for the same target
 * while EXCLUSIVE locks are only given to one holder for a given target.  Locks
 * are assigned by a holder to a target.  Once a target is assigned it is locked to 
 * the holder until either the holder releases it or a administrative function releases
 * some subset or all locks.  Should a target require more protection it may reacquire
 * the lock acquiring another lock.  The last lock acquired is the first one released.
 * <p>
 * Locks are held by Holders (an arbitrary string) and are associated with Targets (an
 * arbitrary string) and are granted to holders.
 */
public class LockManager
{

	/**
	 * Name of the resource bundle file.  This file is not included in the package,
	 * rather it is needed from the components that require the localized messages.
	 */
	private static final String			BUNDLE_NAME = ResourceHelper.getBundleName(LockManager.class);

	/**
	 * The loader for this class.
	 */
	private static final ClassLoader	LOADER = ResourceHelper.getClassLoader(LockManager.class);

	/**
	 * The resource bundle to use for translation.  Once loaded, these bundles are cached.
	 */
	private static final ResourceBundle	BUNDLE = wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(), LOADER);
	
	/**
	 *  The current global <code>LockManager</code> instance.
	 */
	private static LockManager			CURRENT;
	
	/**
	 * The rate, in milliseconds, at which clients sleep while waiting for locks.
	 */
	private static final int			NOMINAL_NAP_MILLIS = 50;
	
	/**
	 * The minimum nap we take when waiting for locks. 
	 */
	private static final int			MINIMUM_NAP_MILLIS = 20;

	/**
	 * The destination component ID to be used by logging mechanisms.
	 */
	public static final String COMPONENT_ID = "WmDistributedLockManager";

	/**
	 * The logger for this component.
	 */
	private static WmJournalLogger LOGGER = WmLoggerFactory.getInstance().create(BUNDLE_NAME,
			LOADER, COMPONENT_ID, null);

	/**
	 * A constant signaling that no wait time is allowed when calling one of the
	 * methods that acquire locks.
	 */
	public static final int NO_WAIT = 0;

	/**
	 * A constant signaling that infinite wait time is allowed when calling one of the
	 * methods that acquire locks.
	 */
	public static final int WAIT_FOREVER = -1;

	/**
	 * The factory to use in creating locks.
	 */
	private LockFactory					_factory = null;
	
	/**
	 * Holds the global configuration information for configuring a global lock
	 * manager instance.
	 */
	private static LockManagerConfig		_GLOBAL_CONFIG = null;

	/**
     * Initializes the global default LockManager instance, which will use
     * the lock factory specified in the passed lock manager configuration
     * instance.
     * 
     * @param inConfig
     * @param inCtx
     */
    public static void initDefaultInstance(LockManagerConfig inConfig, Context inCtx)
	{
        // Remember the config we were initialized with.
        if (inConfig != null)
			_GLOBAL_CONFIG = inConfig;
        else
            throw new IllegalArgumentException(BUNDLE.getString("LockManager.nullConfig"));
        
		// _GLOBAL_CONFIG must be assigned before this call because createDefaultFactory reads it.
		// Each call replaces the instance returned by defaultInstance.
		CURRENT = initGlobalManager(inCtx);

    }
	

	/**
	 * Creates a new instance of this class and uses the factory assigned to this instance.
	 * 
	 * @param	inFact	The manager factory to use.
	 */
	private LockManager(LockFactory inFact)
	{
		setFactory(inFact);
	}
	/**
	 * Returns the <code>LockManager</code> used for the default lock factory.
	 * 
	 * @return	The default manager.
	 */
	public static LockManager defaultInstance()
	{
		// Null until initDefaultInstance has run.
		return CURRENT;
	}
	/**
	 * Creates a new instance of the <code>LockManager</code> that uses the factory
	 * defined by the passed config object and JNDI context.
	 * 
	 * @param	inConfig	The config that will be used to create the internal
	 * 						lock factory.
     * @param   inCtx       The context used for JNDI lookups.
     * 
	 * @return	A new instance of <code>LockManager</code>, or <code>null</code> if the
	 * 			config provides no factory.
	 * @exception	IllegalArgumentException	If the passed config is <code>null</code>.
	 */
	public static LockManager newInstance(LockManagerConfig inConfig, Context inCtx)
	{
		if (inConfig == null)
		{
			throw new IllegalArgumentException(BUNDLE.getString("LockManager.nullFactory"));
		}
	LockFactory lf = inConfig.getFactory(inCtx);
	
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("LockManager.newLockMgr");
		}
		
		// A config that yields no factory gives null here, so callers must check the result.
		return lf == null ? null : new LockManager(lf);
	}

	/**
	 * Initializes the Derby tables.
	 * 
	 * @param derbyConn
	 * @throws SQLException
	 */
	public static void initDerbyTables(Connection derbyConn) throws SQLException
	{
		JdbcLockDbManager.initDerbyTables(derbyConn);
	}

	/**
	 * Drops the Derby tables.
	 * 
	 * @param derbyConn
	 * @throws SQLException
	 */
	public static void dropDerbyTables(Connection derbyConn) throws SQLException
	{
		JdbcLockDbManager.dropDerbyTables(derbyConn);
	}

	/**
	 * Performs any shutdown operations needed.
	 */
	public void shutdown()
	{
		checkFactory();
		_factory.shutdown();
	}

	/**
	 * Tries once to acquire a lock of the given type on the given target.  If the target
	 * is already locked this method returns <code>null</code>.
	 *
	 * @param	inType		The type of lock to acquire.
	 * @param	inTarget	The ID of the target desired.
	 * @param	inHolder	The ID of the lock holder.
	 * @return	The acquired lock or <code>null</code> if the lock could not be acquired.
	 */
	public Lock acquireLock(LockType inType, String inTarget, String inHolder)
	{
		// NO_WAIT means exactly one attempt.
		return acquireLock(inType, inTarget, inHolder, NO_WAIT);
	}

	/**
	 * Acquires a lock of the given type on the given target.  If the target is already locked
	 * this method waits for up to <code>inWaitMillis</code>.  A wait time of 0
	 * returns immediately, while a value of -1 waits indefinitely.  An interrupt of the waiting
	 * thread ends any wait.  This waiting method has a 
	 * backoff algorithm to lessen the constant polling of the lock target.
	 * If the lock succeeds, a Lock object is returned otherwise the method returns
	 * <code>null</code>.
	 *
	 * @param	inType		The type of lock to acquire.
	 * @param	inTarget	The ID of the target desired.
	 * @param	inHolder	The ID of the lock holder.
	 * @param	inWaitMillis		The time to wait, in milliseconds, for the target to become available.
	 * @return	The acquired lock or <code>null</code> if the lock could not be acquired.
	 */
	public Lock acquireLock(LockType inType, String inTarget, String inHolder, int inWaitMillis)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(
					"LockManager.acquireStart",
					new Object[] { inType, inTarget, inHolder });
		}

		// Validation runs before any factory call. A missing factory raises IllegalStateException;
		// a null or empty target or holder raises IllegalArgumentException.
		checkFactory();
		checkTargetId(inTarget);
		checkHolder(inHolder);

		Lock	returnLock = null;

		// Needed to track conditions while waiting.
		int		napMillis = NOMINAL_NAP_MILLIS;
		long	startTime = System.currentTimeMillis();
		// Deadline for a timed wait, e.g. start 1000 and wait 120 gives 1120. It is not consulted
		// for NO_WAIT or WAIT_FOREVER.
		long	stopWaitTime = startTime + inWaitMillis;

		// With WAIT_FOREVER the nap is never recalculated, so each retry sleeps NOMINAL_NAP_MILLIS
		// (50 ms) until a lock is obtained or the thread is interrupted.
		while (true)
		{
			// A conflicting lock counts as not acquired.
		try
		{
			// Only a conflict is retried. Any other exception from the factory leaves this method
			// and ends the wait.
			returnLock = _factory.createLock(inType, inTarget, inHolder);
		}
		catch (ConflictingLockException cle)
		{
			returnLock = null;
		}

		// If we're done waiting, break out.
		if (returnLock != null  ||  inWaitMillis == NO_WAIT)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("LockManager.acquireDone", new Boolean(returnLock != null));
			}

			break;
		}

		// If we're waiting forever, just wait...
		if (inWaitMillis == WAIT_FOREVER)
		{
			// Wait forever...
		snooze(napMillis, "permanent acquire nap");
		}
		else
		{
			// We're waiting for some amount of time.  Check how much time we have left
			// and spend an appropriate time trying to get the lock.
			long now = System.currentTimeMillis();
			// A negative wait other than WAIT_FOREVER puts the deadline before the start, so the
			// method gives up here after the first failed attempt.
			if (now > stopWaitTime)
			{
				// We've waited too long...
				LOGGER.debug("LockManager.acquireTimeout");
				break;
			}
			else
			{
				// Recalculate the napping time.
				napMillis = calculateNapMillis(now, stopWaitTime);
				// The nap never runs past the deadline. With 30 ms left it is 20, with 10 ms left
				// it is 10, and with 0 ms left it is 0, which stops the loop.
				if (napMillis > 0)
				{
					// We have at least some time worth sleeping...
					snooze(napMillis, "temp acquire nap");
				}
				else
				{
					// Break early...
					break;
				}
			}
		}

		// An interrupt, which snooze leaves flagged, ends the wait before another attempt.
		if (Thread.currentThread().isInterrupted())
		{
			break;
		}

		}

		if (LOGGER.isDebugEnabled())
		{
			// The flag logged here is true on failure, the reverse of the flag logged with
			// acquireDone.
			LOGGER.debug(
					"LockManager.acquireEnd",
					new Boolean(returnLock == null));
		}

		return returnLock;
	}

	/**
	 * Looks up the given lock by its lock ID.  Only locks previously acquired and not
	 * released will be returned.
	 * 
	 * @param	inId	The ID of the lock desired.
	 * @return	The acquired lock or <code>null</code> if the named lock was not found.
	 */
	public Lock lookupLock(String inId)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("LockManager.lookup", inId);
		}

		checkFactory();
		return _factory.lookupLock(inId);
	}

	/**
	 * Promotes the said lock and does not wait on that promotion.  The said lock must be
	 * in a shared state.
	 * 
	 * @param	inLock	The shared lock to promote.
	 * @return	The exclusive version of the lock or <code>null</code> if the given lock was
	 * 			<code>null</code>, had no share count, or could not be promoted.
	 */
	public Lock promoteLock(Lock inLock)
	{
		// 0 is NO_WAIT, so only one promotion attempt is made.
		return promoteLock(inLock, 0);
	}

	/**
	 * Attempts to promote the given shared lock for up to <code>inWaitMillis</code> 
	 * milliseconds.
	 * 
	 * @param	inLock		The shared lock to promote.
	 * @param	inWaitMillis	The time to wait, in milliseconds, for the promotion.
	 * @return	The exclusive version of the lock or <code>null</code> if the given lock was
	 * 			<code>null</code>, had no share count, or could not be promoted.
	 */
	public Lock promoteLock(Lock inLock, int inWaitMillis)
	{
		if (inLock == null)
		{
			return null;
		}

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("LockManager.promote", inLock.getLockId());
		}

		checkFactory();

		Lock	returnLock = null;

		// Needed to track conditions while waiting.
		int		napMillis = NOMINAL_NAP_MILLIS;
		long	startTime = System.currentTimeMillis();
		long	stopWaitTime = startTime + inWaitMillis;

		while (true)
		{
			// A conflicting lock counts as not promoted.
		try
		{
			// Same retry loop as acquireLock: a conflict counts as not yet promoted and is retried
			// until the wait runs out or the thread is interrupted.
			returnLock = _factory.promoteLock(inLock);
		}
		catch (ConflictingLockException cle)
		{
			returnLock = null;
		}

		// If we're done waiting, break out.
		if (returnLock != null  ||  inWaitMillis == NO_WAIT)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("LockManager.promoteDone", new Boolean(returnLock != null));
			}

			break;
		}

		// If we're waiting forever, just wait...
		if (inWaitMillis == WAIT_FOREVER)
		{
			// Wait forever...
		snooze(napMillis, "permanent promote nap");
		}
		else
		{
			// We're waiting for some amount of time.  Check how much time we have left
			// and spend an appropriate time trying to get the lock.
			long now = System.currentTimeMillis();
			if (now > stopWaitTime)
			{
				// We've waited too long...
				LOGGER.debug("LockManager.promoteTimeout");
				break;
			}
			else
			{
				// Recalculate the napping time.
				napMillis = calculateNapMillis(now, stopWaitTime);
				if (napMillis > 0)
				{
					// We have at least some time worth sleeping...
					snooze(napMillis, "temp promote nap");
				}
				else
				{
					// Break early...
					break;
				}
			}
		}

		// An interrupt, which snooze leaves flagged, ends the wait before another attempt.
		if (Thread.currentThread().isInterrupted())
		{
			break;
		}

		}

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(
					"LockManager.promoteEnd",
					new Boolean(returnLock == null));
		}

		return returnLock;
	}

	/**
	 * Promotes the lock with the given lock ID without waiting.
	 * If the lock ID is unknown an exception is raised.
	 * 
	 * @param	inId		The ID of the lock desired.
	 * @return	The promoted lock.
	 */
	public Lock promoteLock(String inId)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("LockManager.promoteId", inId);
		}

		checkFactory();
		// An unknown ID raises IllegalArgumentException instead of returning null.
		Lock idsLock = lookupLock(inId);
		if (idsLock == null)
		{
			LocalizedMessage msg = new LocalizedMessage(
				"LockManager.promoteBadId", new Object[] { inId }, BUNDLE_NAME, LOADER);
			throw new IllegalArgumentException(msg.getMessage());
		}

		// A single attempt with no wait; a ConflictingLockException from the factory is not caught
		// here.
		return _factory.promoteLock(idsLock);
	}

	/**
	 * Releases the given lock.
	 * 
	 * @param	inLock		The lock to release.
	 */
	public void releaseLock(Lock inLock)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("LockManager.release", inLock.getLockId());
		}

		checkFactory();
		_factory.releaseLock(inLock);

	}

	/**
	 * Releases the lock with the given ID.
	 *
	 * @param	inId		The ID of the lock.
	 */
	public void releaseLock(String inId)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("LockManager.releaseId", inId);
		}

		checkFactory();
		_factory.releaseLock(inId);

	}

	/**
	 * Releases all locks held by the given holder.
	 * 
	 * @param	inHolder		The holder of the locks.
	 */
	public int releaseLocksByHolder(String inHolder)
	{
		// A null target selects every target of the holder.
		checkFactory();
		return _factory.releaseLocksByHolder(inHolder, null);
	}

	/**
	 * Releases locks held by the given holder on the specified target.
	 * 
	 * @param	inHolder	The holder of the locks.
	 * @param	inTarget	The target of the locks, <code>null</code> means all targets.
	 */
	public int releaseLocksByHolder(String inHolder, String inTarget)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(
					"LockManager.releaseHolder",
					new Object[] { inHolder, inTarget });
		}

		checkFactory();
		return _factory.releaseLocksByHolder(inHolder, inTarget);
	}

	/**
	 * Returns the known locks.
	 * 
	 * @return	The current locks.
	 */
	public Lock[] listLocks()
	{
		checkFactory();
		return _factory.listLocks();
	}

	/**
	 * Returns all locks for the given holder.
	 * 
	 * @param	inHolder	The holder of the locks.
	 * @return	The current locks.
	 */
	public Lock[] listLocksByHolder(String inHolder)
	{
		checkFactory();
		return _factory.listLocksByHolder(inHolder);
	}

	/**
	 * Returns all locks for the given target.
	 * 
	 * @param	inTarget	The target ID of the locks.
	 * @return	The current locks.
	 */
	public Lock[] listLocksForTarget(String inTarget)
	{
		checkFactory();
		return _factory.listLocksForTarget(inTarget);
	}

	/**
	 * Returns all locks for the given target IDs and given holder.  If either 
	 * the holder or target ID given are <code>null</code>, that part of the 
	 * request for the list of locks is ignored.  
	 * 
	 * @param	inTarget	The target ID of the locks.
	 * @param	inHolder	The holder of the locks.
	 * @return	The current locks.
	 */
	public Lock[] listLocksForTargetAndHolder(String inTarget, String inHolder)
	{
		checkFactory();
		return _factory.listLocksForTargetAndHolder(inTarget, inHolder);
	}

	/**
	 * Returns the locks that are older than the given cutoff, as filtered
	 * by the lock factory.
	 * 
	 * @param	inCutoff	The cutoff age, in milliseconds.
	 * @return	The current locks.
	 */
	public Lock[] listOlderLocks(long inCutoff)
	{
		checkFactory();
		return _factory.listOlderLocks(inCutoff);
	}

	/**
	 * Returns the number of locks in the lock factory.  Note that the
	 * reported number may be a historical check of the count.  Locks
	 * in a <code>LockState.RELEASED</code> state will not be reported
	 * by this method.
	 * 
	 * @return	The number of locks.
	 */
	public int activeLockCount()
	{
		checkFactory();
		// Derived from a full listing, so it costs as much as listLocks and reflects only the
		// moment of that call.
		return _factory.listLocks().length;
	}

	// Set the lock manager's optional database connection listener
	public void setDatabaseConnectionListener(DatabaseConnectionListener inListener)
	{
		// Unlike the other operations, a missing factory is not an error here; the call simply
		// does nothing.
		if (_factory != null)
		{
			_factory.setDatabaseConnectionListener(inListener);
		}
	}

	// Remove the lock manager's optional database connection listener
	public void removeDatabaseConnectionListener()
	{
		if (_factory != null)
		{
			_factory.removeDatabaseConnectionListener();
		}
	}

	/**
	 * Sets a factory for the manager to use when creating locks.
	 * 
	 * @param	inFact	The factory to use.
	 */
	private void setFactory(LockFactory inFact)
	{
		if (LOGGER.isDebugEnabled()  &&  inFact != null)
		{
			LOGGER.debug("LockManager.setFactory", inFact.getClass().getName());
		}

		_factory = inFact;
	}

	/**
	 * Checks the factory and if it is <code>null</code>, raises
	 * an IllegalStateException.
	 */
	private void checkFactory()
	{
		// Operations that call this fail with a localized IllegalStateException instead of a
		// NullPointerException when no factory is set.
		if (_factory == null)
		{
			LocalizedMessage msg = new LocalizedMessage(
				"LockManager.noFactory", BUNDLE_NAME, LOADER);
			throw new IllegalStateException(msg.getMessage());
		}
	}

	/**
	 * Checks the target name for non-<code>null</code> and non-empty.
	 * 
	 * @param	inTarget	The target to check.
	 */
	private void checkTargetId(String inTarget)
	{
		// Null and empty targets are rejected with separate message keys.
		if (inTarget == null)
		{
			LocalizedMessage msg = new LocalizedMessage(
				"LockManager.nullTarget", BUNDLE_NAME, LOADER);
			throw new IllegalArgumentException(msg.getMessage());
		}
		else if (inTarget.length() == 0)
		{
			LocalizedMessage msg = new LocalizedMessage(
				"LockManager.emptyTarget", BUNDLE_NAME, LOADER);
			throw new IllegalArgumentException(msg.getMessage());
		}
	}

	/**
	 * Checks the holder name for non-<code>null</code> and non-empty.
	 * 
	 * @param	inHolder	The holder to check.
	 */
	private void checkHolder(String inHolder)
	{
		if (inHolder == null)
		{
			LocalizedMessage msg = new LocalizedMessage(
				"LockManager.nullHolder", BUNDLE_NAME, LOADER);
			throw new IllegalArgumentException(msg.getMessage());
		}
		else if (inHolder.length() == 0)
		{
			LocalizedMessage msg = new LocalizedMessage(
				"LockManager.emptyHolder", BUNDLE_NAME, LOADER);
			throw new IllegalArgumentException(msg.getMessage());
		}
	}

	/**
	 * Calculates the nap time based on the specified wait time.
	 *
	 * @param	inMillis		The amount of time we're willing to wait.
	 *
	 * @return	The millisecond nap time.
	 */
	private int calculateNapMillis(int inMillis)
	{
		int returnMillis = 0;

		// NO_WAIT and WAIT_FOREVER yield 0, which the timed loops treat as time up.
		if (NO_WAIT != inMillis  &&  WAIT_FOREVER != inMillis)
		{
			// Nominally sleep for 1/2 of remaining time or our sleep rate,
			// whichever is smaller.  Also guarantee that we sleep a minimal amount.
			returnMillis = Math.min(NOMINAL_NAP_MILLIS, inMillis/2);
			// Clamps the nap to at least MINIMUM_NAP_MILLIS. With 30 ms remaining, min(50, 15) =
			// 15 is raised to 20.
			returnMillis = Math.max(returnMillis, MINIMUM_NAP_MILLIS);
			// The nap never exceeds the time left. With 10 ms remaining, 20 is cut back to 10.
			returnMillis = Math.min(returnMillis, inMillis);
		}

		return returnMillis;
	}

	/**
	 * The cast cannot overflow at the call sites, since callers ensure inNow <= inLimit and the
	 * gap is at most the int wait passed in.
	 */
	private int calculateNapMillis(long inNow, long inLimit)
	{
		// The time still left before the wait limit is reached.
		int stillToWait = (int)(inLimit - inNow);

		return calculateNapMillis(stillToWait);
	}

	/**
	 * Sleeps a thread for the given number of milliseconds.
	 *
	 * @param	inMillis	The number of milliseconds to sleep.
	 * @param	inSleeper	The static reason for the delay.
	 */
	private void snooze(int inMillis, String inSleeper)
	{
		if (LOGGER.isDebugEnabled())
		{
			Object[] params = new Object[] {
					Integer.toString(inMillis),
					Thread.currentThread().getId(),
					inSleeper };
			LOGGER.debug("LockManager.snooze", params);
		}

		try
		{
			// Thread.sleep clears the interrupt flag when it throws, so the catch sets it again and
			// the wait loop ends without another attempt.
			Thread.sleep(inMillis);
		}
		catch (InterruptedException ie)
		{
			// Restore the flag so the caller's wait ends.
			Thread.currentThread().interrupt();
			LOGGER.debug("LockManager.interruptNap");
		}

	}
	
	
	/**
	 * Initialize the current instance that will be handed to clients
	 * needing a default system-wide manager.
	 * 
	 * @param inCtx
	 * @return
	 */
	private static LockManager initGlobalManager(Context inCtx)
	{
		LockManager ret = null;
		
		// Create the default factory.
		LockFactory lf = createDefaultFactory(inCtx);
		ret = new LockManager(lf);
		
		return ret;
	}
	
	
	/**
	 * Creates the default factory from the global configuration.
	 * 
	 * @return
	 */
	private static LockFactory createDefaultFactory(Context inCtx)
	{

		// Reads the config stored by initDefaultInstance, which assigns it before calling here.
		return _GLOBAL_CONFIG.getFactory(inCtx);

 	}

}
