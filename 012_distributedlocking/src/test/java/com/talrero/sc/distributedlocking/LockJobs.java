/*
 * Runs the lock manager against a real database reached through a naming context that a subclass
 * supplies. prepare stores the context, looks up the data source, rebuilds the lock tables and
 * loads the shared XML configuration into static fields that every test reads. The tests contend
 * for shared and exclusive locks across manager instances, wait with timeouts or forever, promote,
 * query and release locks, and edit the tables directly to reach states the API cannot create.
 * Each target name ends in System.nanoTime so that rows from other tests do not collide.
 */
package com.talrero.sc.distributedlocking;

import static org.junit.Assert.*;

import com.talrero.sc.distributedlocking.util.ConfigHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.Test;

/**
 * Jobs 2 and 3 on one database: the subclass binds a data source at java:webmethods/jdbc/LOCKS
 * in the host's naming context and calls {@link #prepare}.
 */
public abstract class LockJobs {

    static Context ctx;
    static DataSource ds;
    static LockManagerConfig cfg;

    static void prepare(Context c) throws Exception {
        ctx = c;
        ds = (DataSource) c.lookup("java:webmethods/jdbc/LOCKS");
        try (Connection con = ds.getConnection()) {
            // Dropping and then creating gives every run empty tables, whatever an earlier run
            // left behind.
            LockManager.dropDerbyTables(con);
            LockManager.initDerbyTables(con);
            LockManager.initDerbyTables(con);   // finds the tables it made
        }
        cfg = ConfigHelper.loadLockManagerConfigFromFile(LockConfigTest.configFile());
    }

    @Test
    public void twoHoldersContendForOneTarget() throws Exception {
        // m1 is the process-wide default instance and m2 a separate one on the same configuration,
        // so the holders contend only through the database rows.
        LockManager.initDefaultInstance(cfg, ctx);
        LockManager m1 = LockManager.defaultInstance();
        LockManager m2 = LockManager.newInstance(cfg, ctx);
        String t = "contend-" + System.nanoTime();
        Lock a = m1.acquireLock(LockType.SHARED, t, "h1");
        Lock b = m2.acquireLock(LockType.SHARED, t, "h2");
        assertNotNull(a);
        assertNotNull(b);
        // Without a timeout the exclusive request returns null at once. The 200 ms form below must
        // wait at least that long before giving up.
        assertNull(m2.acquireLock(LockType.EXCLUSIVE, t, "h3"));
        long t0 = System.currentTimeMillis();
        assertNull(m2.acquireLock(LockType.EXCLUSIVE, t, "h3", 200));
        assertTrue(System.currentTimeMillis() - t0 >= 200);
        assertNull(m1.promoteLock(a));           // h2 still shares the target
        m2.releaseLock(b);
        Lock ax = m1.promoteLock(a, 500);
        assertEquals(LockType.EXCLUSIVE, ax.getType());
        Thread releaser = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            m1.releaseLock(ax);
        });
        releaser.start();
        // WAIT_FOREVER blocks until the releaser thread frees ax about 300 ms later. Without that
        // release the test would hang here.
        Lock c = m2.acquireLock(LockType.EXCLUSIVE, t, "h3", LockManager.WAIT_FOREVER);
        assertEquals("h3", c.getLockHolder());
        assertEquals(1, m1.listLocksForTarget(t).length);
        assertEquals(1, m1.releaseLocksByHolder("h3"));
        assertEquals(0, m1.listLocksForTarget(t).length);
    }

    @Test
    public void anInterruptEndsAWaitForever() throws Exception {
        LockManager m = LockManager.newInstance(cfg, ctx);
        String t = "interrupt-" + System.nanoTime();
        Lock a = m.acquireLock(LockType.EXCLUSIVE, t, "i1");
        // The one-element array lets the lambda write its result back. It starts as a, so a null
        // afterwards proves the waiter itself returned null.
        Lock[] got = { a };
        Thread waiter = new Thread(() -> got[0] = m.acquireLock(LockType.EXCLUSIVE, t, "i2", LockManager.WAIT_FOREVER));
        waiter.setDaemon(true);
        waiter.start();
        // interrupt during a nap; an interrupt inside a driver call is the driver's business
        while (waiter.isAlive() && !Arrays.toString(waiter.getStackTrace()).contains("snooze")) {
            Thread.sleep(1);
        }
        // The loop above waits until the waiter's stack shows a frame whose text contains snooze,
        // so the interrupt arrives between attempts.
        waiter.interrupt();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // An interrupted wait-forever acquisition returns null rather than throwing, so the thread
        // ends and overwrites got[0].
        assertNull(got[0]);
        m.releaseLock(a);
    }

    @Test
    public void promotionFailsWhenAnotherHolderJoinsAfterTheCheck() throws Exception {
        LockManager m = LockManager.newInstance(cfg, ctx);
        String t = "join-" + System.nanoTime();
        Lock a = m.acquireLock(LockType.SHARED, t, "j1");
        // a second holder's increment lands; its shared row is not yet written
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(
                 "UPDATE WM_EXCL_DIST_LOCK SET LOCK_SHARE_COUNT = LOCK_SHARE_COUNT + ? WHERE TARGET_ID = ?")) {
            c.setAutoCommit(true);
            ps.setInt(1, 1);
            ps.setString(2, t);
            assertEquals(1, ps.executeUpdate());
            // The raised LOCK_SHARE_COUNT counts two shares while only a's shared row exists.
            // Promotion therefore returns null and leaves a shared, which the next assertion
            // checks.
            assertNull(m.promoteLock(a));
            assertEquals(LockType.SHARED, m.listLocksForTarget(t)[0].getType());
            ps.setInt(1, -1);
            assertEquals(1, ps.executeUpdate());
        }
        m.releaseLock(a);
        assertEquals(0, m.listLocksForTarget(t).length);
    }

    @Test
    public void queriesFindLocksByIdHolderTargetAndAge() throws Exception {
        LockManager m = LockManager.newInstance(cfg, ctx);
        String t = "query-" + System.nanoTime();
        int before = m.activeLockCount();
        Lock a = m.acquireLock(LockType.SHARED, t, "q1");
        Lock b = m.acquireLock(LockType.SHARED, t, "q2");
        assertEquals(t, m.lookupLock(a.getLockId()).getTargetId());
        assertEquals(1, m.listLocksByHolder("q1").length);
        assertEquals(1, m.listLocksForTargetAndHolder(t, "q2").length);
        assertEquals(before + 2, m.activeLockCount());
        assertTrue(m.listOlderLocks(System.currentTimeMillis() + 1000).length >= 2);
        // A cutoff a minute before a's lock time matches none of these locks. The future cutoff
        // above uses >= because rows from other tests may also match.
        assertEquals(0, m.listOlderLocks(a.getLockTime().getTime() - 60000).length);
        m.releaseLocksByHolder("q1", t);
        m.releaseLock(b.getLockId());
        assertNull(m.lookupLock(a.getLockId()));
        assertEquals(before, m.activeLockCount());
        try {
            // Promoting by an id that no longer exists throws with the id in the message, whereas
            // promoting a held Lock that cannot be promoted returns null.
            m.promoteLock(a.getLockId());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("No lock with ID " + a.getLockId() + " to promote.", e.getMessage());
        }
        m.shutdown();
    }

    @Test
    public void orphansArePurgedAndFailedStatementsHandTheirConnectionToTheListener() throws Exception {
        LockManager m = LockManager.newInstance(cfg, ctx);
        String t = "orphan-" + System.nanoTime();
        assertNotNull(m.acquireLock(LockType.SHARED, t, "o1"));
        // Deleting only the shared row leaves a row in the exclusive table with no holder, and
        // purgeExclusiveOrphans counts and removes that row.
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(
                 "DELETE FROM WM_SHAR_DIST_LOCK WHERE LOCK_HOLDER = ?")) {
            c.setAutoCommit(true);
            ps.setString(1, "o1");
            assertEquals(1, ps.executeUpdate());
        }
        assertEquals(1, cfg.getFactory(ctx).purgeExclusiveOrphans());
        assertEquals(0, m.listLocksForTarget(t).length);

        // with no tables every statement fails; cleanup hands the open connection to the listener
        // and the host gives it back (more failures than the pool has connections)
        List<Connection> heard = new ArrayList<>();
        m.setDatabaseConnectionListener((conn, e) -> heard.add(conn));
        try (Connection c = ds.getConnection()) {
            LockManager.dropDerbyTables(c);
        }
        try {
            // Three failures exceed the two-connection MariaDB pool, so each handed-over
            // connection is closed before the next attempt needs one.
            for (int i = 0; i < 3; i++) {
                try {
                    m.acquireLock(LockType.EXCLUSIVE, t, "o2");
                    fail();
                } catch (DistributedLockingException e) {
                    assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot add an exclusive lock on " + t));
                }
                assertFalse(heard.get(i).isClosed());
                heard.get(i).close();
            }
        } finally {
            try (Connection c = ds.getConnection()) {
                LockManager.initDerbyTables(c);
            }
        }
        assertEquals(3, heard.size());
        m.removeDatabaseConnectionListener();
        assertNotNull(m.acquireLock(LockType.EXCLUSIVE, t, "o2"));
        assertEquals(1, m.releaseLocksByHolder("o2"));
    }
}
