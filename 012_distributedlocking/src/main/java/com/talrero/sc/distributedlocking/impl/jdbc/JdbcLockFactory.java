/*
 * Provides the lock factory by handing each operation to a JdbcLockDbManager built from the given
 * configuration, adding argument checks, debug logging and the final state change on returned lock
 * objects around it. Create, promote, single-lock release and the batch release helper are
 * synchronized on the factory instance, while listing, lookup and purging are not. Bulk releases
 * by holder, or by holder and target, first list the matching locks and then release each one
 * through the single-lock path. Promote and release act only on JdbcLockWrapper instances and pass
 * over any other Lock implementation. The static bundle and logger are also read by the lock
 * classes of this package.
 */
package com.talrero.sc.distributedlocking.impl.jdbc;

import com.softwareag.g11n.util.wmResourceBundleLoader;
import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.distributedlocking.ConflictingLockException;
import com.talrero.sc.distributedlocking.DatabaseConnectionListener;
import com.talrero.sc.distributedlocking.DistributedLockingException;
import com.talrero.sc.distributedlocking.Lock;
import com.talrero.sc.distributedlocking.LockFactory;
import com.talrero.sc.distributedlocking.LockType;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.naming.Context;

public class JdbcLockFactory implements LockFactory
{
	static final String BUNDLE_NAME = ResourceHelper.getBundleName(JdbcLockFactory.class);

	private static final ClassLoader LOADER = ResourceHelper.getClassLoader(JdbcLockFactory.class);
	/**
	 * Loaded once, at class initialization, for the default locale; the exclusive and shared lock
	 * classes take their messages from this same bundle, so their message keys must exist in it.
	 */
	protected static final ResourceBundle BUNDLE = wmResourceBundleLoader.getBundle(BUNDLE_NAME, Locale.getDefault(), LOADER);

	static final String COMPONENT_ID = "WmDistributedLockManager";
	static final String SUB_COMPONENT_ID = "JdbcDBLocks";
	/**
	 * One logger serves every factory instance and, through getLogger, the lock and wrapper
	 * classes as well.
	 */
	static WmJournalLogger LOGGER = WmLoggerFactory.getInstance().create(BUNDLE_NAME, LOADER, COMPONENT_ID, SUB_COMPONENT_ID);

	private JdbcLockFactoryConfig _config;
	private JdbcLockDbManager _dbMgr;
	private DatabaseConnectionListener _dbConnListener = null;

	/**
	 * Create a JDBC-based LockFactory.
	 *
	 * @param inConfig   The configuration, containing the functional alias of the lock database
	 */
	public JdbcLockFactory(JdbcLockFactoryConfig inConfig)
	{
		_config = inConfig;
		// The manager is created at once from the config, before any context exists; setContext
		// can pass one in afterwards, as JdbcLockFactoryConfig.getFactory(Context) does.
		_dbMgr = new JdbcLockDbManager(_config);
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#createLock(com.talrero.sc.distributedlocking.LockType, java.lang.String, java.lang.String)
	 */
	public synchronized Lock createLock(LockType inType, String inTarget, String inHolder)
			throws ConflictingLockException, DistributedLockingException
	{
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("JdbcLockFactory.createStart", new Object[] { inType, inTarget, inHolder });
		}

		JdbcLockWrapper returnLock = null;

		// Conflict detection happens in the manager, which raises ConflictingLockException; this
		// method only logs around the call.
		returnLock = _dbMgr.createLock(inType, inTarget, inHolder);
		if (getLogger().isDebugEnabled())
		{
			// The logged flag is true when the manager returned no lock.
			getLogger().debug("JdbcLockFactory.createEnd", Boolean.valueOf(returnLock==null));
		}
		return returnLock;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#listLocks()
	 */
	public Lock[] listLocks() throws DistributedLockingException
	{
		// The array length is read only when debug logging is on, so an empty result should come
		// back as a zero-length array.
		Lock[] returnLocks = _dbMgr.listLocks();

		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("JdbcLockFactory.listLocks", Integer.valueOf(returnLocks.length));
		}
		return returnLocks;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#listLocksByHolder(java.lang.String)
	 */
	public Lock[] listLocksByHolder(String inHolder) throws DistributedLockingException
	{
		Lock[] returnLocks = _dbMgr.listLocksForHolder(inHolder);

		if (getLogger().isDebugEnabled())
		{
			Object[] params = { inHolder, Integer.valueOf(returnLocks.length) };
			getLogger().debug("JdbcLockFactory.listLocksForHolder", params);
		}

		return returnLocks;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#listLocksForTarget(java.lang.String)
	 */
	public Lock[] listLocksForTarget(String inTarget) throws DistributedLockingException {
		Lock[] returnLocks = _dbMgr.listLocksForTarget(inTarget);

		if (getLogger().isDebugEnabled()) {
			Object[] params = { inTarget, Integer.valueOf(returnLocks.length) };
			getLogger().debug("JdbcLockFactory.listLocksForTarget", params);
		}

		return returnLocks;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#listLocksForTargetAndHolder(java.lang.String, java.lang.String)
	 */
	public Lock[] listLocksForTargetAndHolder(String inTarget, String inHolder) throws DistributedLockingException
	{
		Lock[] returnLocks = null;

		// A null argument narrows the query to the other one, for example target null and holder
		// "h1" gives listLocksByHolder("h1"); with both null the holder branch runs with a null
		// holder.
		if (inTarget == null)
		{
			returnLocks = listLocksByHolder(inHolder);
		}
		else if (inHolder == null)
		{
			returnLocks = listLocksForTarget(inTarget);
		}
		else
		{
			returnLocks = _dbMgr.listLocksForTargetAndHolder(inTarget, inHolder);
		}

		if (getLogger().isDebugEnabled())
		{
			Object[] params = { inTarget, inHolder, Integer.valueOf(returnLocks.length) };
			getLogger().debug("JdbcLockFactory.listLocksForTargetHolder", params);
		}

		return returnLocks;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#listOlderLocks(long)
	 */
	public Lock[] listOlderLocks(long inCutoff) throws DistributedLockingException
	{
		Lock[] returnLocks = _dbMgr.listOlderLocks(inCutoff);

		if (getLogger().isDebugEnabled())
		{
			Object[] params = { Long.toString(inCutoff), Integer.valueOf(returnLocks.length) };
			getLogger().debug("JdbcLockFactory.listOlderLocks", params);
		}

		return returnLocks;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#lookupLock(java.lang.String)
	 */
	public Lock lookupLock(String inId) throws DistributedLockingException
	{
		return _dbMgr.lookupLock(inId);
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#purgeExclusiveOrphans()
	 */
	public int purgeExclusiveOrphans() throws DistributedLockingException
	{
		return _dbMgr.purgeExclusiveOrphans();
	}


	/**
	 * Promote the lock.
	 *
	 * @param inLock
	 *
	 * @throws ConflictingLockException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 * @throws DistributedLockingException
	 */
	public synchronized Lock promoteLock(Lock inLock) throws IllegalStateException, ConflictingLockException, DistributedLockingException
	{


		// Thrown although IllegalArgumentException is not declared.
		if (inLock == null)
		{
			throw new IllegalArgumentException(BUNDLE.getString("JdbcLockFactory.nullLock"));
		}

	    if (getLogger().isDebugEnabled())
	    {
	        getLogger().debug("JdbcLockFactory.promoteLock", inLock.getLockId());
	    }

		Lock returnLock = null;

		// Any other Lock implementation leaves returnLock null, and that null is returned without
		// a warning.
		if (inLock instanceof JdbcLockWrapper)
		{
			returnLock = _dbMgr.promoteLock((JdbcLockWrapper)inLock);
			if (returnLock == null)
			{
				getLogger().warn("JdbcLockFactory.nullPromotedLock", inLock.getLockId());
			}
			else
			{
				// After a successful promotion the old handle is marked RELEASED;
				// JdbcLockWrapper.release only changes its state and does not call back into the
				// factory. When the manager returns null, the old handle keeps its state and only
				// a warning is logged.
				inLock.release();
			}
		}


		return returnLock;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#promoteLock(java.lang.String)
	 */
	public Lock promoteLock(String inId)
			throws IllegalStateException, ConflictingLockException, DistributedLockingException
	{
		Lock returnLock = null;
		// An unknown id is an error here, unlike releaseLock(String), which ignores it.
		Lock targetLock = lookupLock(inId);
		if (targetLock == null)
		{
			Object[] params = { inId };
			LocalizedMessage msg = new LocalizedMessage("JdbcLockFactory.noSuchLock", params, BUNDLE_NAME, LOADER);
			throw new IllegalArgumentException(msg.getMessage());
		}

		returnLock = promoteLock(targetLock);

		return returnLock;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#releaseLock(com.talrero.sc.distributedlocking.Lock)
	 */
	public synchronized void releaseLock(Lock inLock) throws DistributedLockingException
	{
		if (inLock == null)
		{
			throw new IllegalArgumentException(BUNDLE.getString("JdbcLockFactory.nullLock"));
		}

	    if (getLogger().isDebugEnabled())
	    {
	        getLogger().debug("JdbcLockFactory.releaseLock", inLock.getLockId());
	    }

		// The database release comes first, so if the manager throws, the wrapper stays LOCKED and
		// still reflects a lock that may exist.
		if (inLock instanceof JdbcLockWrapper)
		{
			_dbMgr.releaseLock((JdbcLockWrapper)inLock);
			inLock.release();
		}
	}


	/**
	 * Release a lock. There is no need to worry about whether or not the lock still exists in the manager.
	 *
	 * @param inId
	 *
	 * @throws DistributedLockingException
	 */
	public void releaseLock(String inId) throws DistributedLockingException
	{
		// An id with no matching lock is silently ignored.
		Lock targetLock = lookupLock(inId);
		if (targetLock != null)
		{
			releaseLock(targetLock);
		}
	}


	/**
	 * Holding the monitor for the whole loop keeps a create or promote from interleaving with the
	 * batch; the nested synchronized releaseLock calls re-enter the same monitor. An exception
	 * stops the loop, and locks released before it stay released.
	 */
	private synchronized void releaseLocks(Lock[] inLocks) throws DistributedLockingException
	{
		if (inLocks == null)
		{
			throw new IllegalArgumentException(BUNDLE.getString("JdbcLockFactory.nullLocks"));
		}

		for (Lock nextLock : inLocks)
		{
			releaseLock(nextLock);
		}
	}


	/**
	 * <p>Release all locks held by the specified holder.</p>
	 *
	 * @param inHolder              The name of the holder whose locks should be released
	 *
	 * @return                      The number of locks actually scheduled for release
	 * @throws DistributedLockingException
	 * @throws IllegalArgumentException   The param was null
	 *
	 */
	public int releaseLocksByHolder(String inHolder) throws DistributedLockingException
	{
		if (inHolder == null)
		{
			throw new IllegalArgumentException(BUNDLE.getString("JdbcLockFactory.nullHolder"));
		}

		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("JdbcLockFactory.releaseLocksByHolder", inHolder);
		}

		// The count returned is the number listed; with three locks held by the holder and no
		// failure, three are released and 3 is returned.
		Lock[] locks = listLocksByHolder(inHolder);
		releaseLocks(locks);

		return locks.length;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#releaseLocksByHolder(java.lang.String, java.lang.String)
	 */
    public int releaseLocksByHolder(String inHolder, String inTarget) throws DistributedLockingException
    {
		if (inHolder == null)
		{
			throw new IllegalArgumentException(BUNDLE.getString("JdbcLockFactory.nullHolder"));
		}

		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("JdbcLockFactory.releaseLocksByTarget", inTarget);
		}

		// The holder was checked above, so only the target can be null, and then every lock of the
		// holder is released.
		Lock[] locks = listLocksForTargetAndHolder(inTarget, inHolder);
		releaseLocks(locks);

		return locks.length;
    }


	public void setContext(Context context)
	{
		_dbMgr.setContext(context);
	}


	/**
	 * Prepare the factory for harakiri.
	 *
	 */
	public void shutdown()
	{
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug("JdbcLockFactory.shutdown");
		}

		// The config reference is dropped, but the manager reference is kept after its shutdown
		// call.
		_config = null;
		if (_dbMgr != null)
		{
			_dbMgr.shutdown();
		}
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#setDatabaseConnectionListener(com.talrero.sc.distributedlocking.DatabaseConnectionListener)
	 */
	public void setDatabaseConnectionListener(DatabaseConnectionListener inListener)
	{
		// The listener is kept here and also forwarded to the manager, which was created in the
		// constructor.
		_dbConnListener = inListener;
		if (_dbMgr != null)
		{
			_dbMgr.setDatabaseConnectionListener(inListener);
		}
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.distributedlocking.LockFactory#removeDatabaseConnectionListener()
	 */
	public void removeDatabaseConnectionListener()
	{
		_dbConnListener = null;
		if (_dbMgr != null)
		{
			_dbMgr.unsetDatabaseConnectionListener();
		}
	}


	/**
	 * Returns the journal logger instance.
	 *
	 * @return  A WmJournalLogger instance.
	 */
	public static WmJournalLogger getLogger()
	{
		return LOGGER;
	}


	/**
	 * Always returns an empty array.
	 */
	public Lock[] listCachedLocks()
	{
		// No cache is kept here, so a new zero-length array is returned on each call.
		return new Lock[0];
	}



}
