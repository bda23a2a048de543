/*
 * Tests the pool registry end to end against a live database. Every test shares one registry,
 * built in @BeforeClass from an empty configuration root, so each test uses its own pool and alias
 * names. Pools are made by newPool with no minimum connections, wrapped in aliases, started,
 * borrowed from and stopped, and saved files land under JDBC/pools and JDBC/components of the
 * root. expectFailure accepts only a JDBCPoolsException whose message does not start with "Unable
 * to".
 */
package com.talrero.sc.database.jdbcpools;

import static org.junit.Assert.*;

import com.talrero.sc.database.jdbcpools.alias.IJDBCFunctionalAliasAdmin;
import com.talrero.sc.database.jdbcpools.alias.IJDBCFunctionalAliasUser;
import com.talrero.sc.database.jdbcpools.alias.JDBCFunctionalAliasConfigurator;
import com.talrero.sc.database.jdbcpools.alias.JDBCFunctionalAliasConfig.TxnIsolationLevel;
import com.talrero.sc.database.jdbcpools.connection.CacheNotConfiguredException;
import com.talrero.sc.database.jdbcpools.connection.IJDBCPooledConnection;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolAdmin;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPool;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPoolConfig;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPoolMonitor;
import com.talrero.sc.database.jdbcpools.ws.JDBCConnectionPoolConfigBean;
import com.talrero.sc.database.jdbcpools.ws.JDBCFunctionalAliasConfigBean;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 3 and 5: administration, borrowing and monitoring, starting with no configuration folders. */
public class JDBCPoolsAdminTest {

    /**
     * The configuration root made by MariaDb.newConfigRoot; files the registry writes are looked
     * for beneath it.
     */
    private static File root;
    private static JDBCPoolsAdmin admin;

    /**
     * Runs once for the class; the root must be made first because newConfigRoot sets the system
     * properties for the configuration root and the naming factory that the InitialContext reads.
     */
    @BeforeClass
    public static void initializeWithoutFolders() throws Exception {
        root = MariaDb.newConfigRoot();
        admin = JDBCPools.initialize(new InitialContext());
    }

    /**
     * Registers a pool that is not started; min 0 means no connection is opened before a borrow,
     * max caps concurrent borrows, and cache is the statement cache size, where 0 leaves
     * getStatement throwing CacheNotConfiguredException.
     */
    private static IJDBCConnectionPoolAdmin newPool(String name, int max, int cache) {
        JDBCConnectionPoolConfig c = new JDBCConnectionPoolConfig();
        c.setName(name);
        c.setUrl(MariaDb.URL);
        c.setUserId(MariaDb.USER);
        c.setPassword(MariaDb.PW);
        c.setDriverClass(MariaDb.DRIVER);
        c.setMinConnections(0);
        c.setMaxConnections(max);
        c.setMaxCachedStatements(cache);
        return admin.createPool(c);
    }

    @Test
    public void quickConfigAndStartGivesAWorkingAliasAndFiles() throws Exception {
        // One call makes the pool and the alias, writes both files and starts the pool, so a
        // connection can be borrowed straight away.
        IJDBCFunctionalAliasUser a = admin.quickConfigAndStart("QA", "QP", MariaDb.URL, MariaDb.USER, MariaDb.PW,
                                                               MariaDb.DRIVER, "qa.xml", "qp.xml");
        IJDBCPooledConnection c = a.getConnection("t1");
        try (ResultSet rs = c.createStatement().executeQuery("select 1")) {
            assertTrue(rs.next());
        }
        a.releaseConnection(c);
        // Pool files go under JDBC/pools and alias files under JDBC/components.
        assertTrue(new File(root, "JDBC/pools/qp.xml").isFile());
        assertTrue(new File(root, "JDBC/components/qa.xml").isFile());
        assertEquals("QP", admin.getPoolAffinity("QA"));
        assertEquals("Open", new JDBCConnectionPoolMonitor().getPoolStatus("QP").getStatus());
    }

    @Test
    public void aliasSettingsApplyToBorrowedConnections() throws Exception {
        IJDBCConnectionPoolAdmin p = newPool("SP", 1, 0);
        IJDBCFunctionalAliasAdmin a = admin.createAlias("SA", "settings", p);
        a.setAutocommit(true);
        a.setReadonly(true);
        a.setTxnIsolationLevel(TxnIsolationLevel.SERIALIZABLE);
        p.start();
        IJDBCFunctionalAliasUser u = JDBCPools.getPoolsUser().lookupAlias("SA");
        // The alias's autocommit, read-only and isolation settings show on the borrowed
        // connection.
        IJDBCPooledConnection c = u.getConnection("t2");
        assertTrue(c.getAutoCommit());
        assertTrue(c.isReadOnly());
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
        // the only connection is out: a second borrower waits one second and gets none
        long t0 = System.currentTimeMillis();
        // With max 1 and that connection out, a borrow with timeout 1 returns null after about a
        // second; the 900 ms bound allows for timer slack, and the time-out counter must have
        // risen.
        assertNull(u.getConnection("t3", 1));
        assertTrue(System.currentTimeMillis() - t0 >= 900);
        assertEquals(1, p.numOutstandingConnections());
        u.releaseConnection(c);
        // The released connection stays in the pool as available.
        assertEquals(1, p.numAvailableConnections());
        assertTrue(p.numConnectRequestTimeOuts() >= 1);
    }

    @Test
    public void poolLifecycleRules() throws Exception {
        IJDBCConnectionPoolAdmin p = newPool("LP", 2, 0);
        IJDBCFunctionalAliasAdmin a = admin.createAlias("LA", "life", p);
        assertTrue(p.test());
        p.saveConfigurationToFile("lp.xml");
        p.start();
        // Starting a running pool fails, and so does creating a second pool under a name already
        // registered.
        expectFailure(() -> p.start());
        expectFailure(() -> admin.createPool(nameOf(p)));
        IJDBCPooledConnection c = ((IJDBCFunctionalAliasUser) a).getConnection("t4");
        // After softStop the pool reports state 1 and status Closing until the last borrowed
        // connection comes back, then it reaches 0.
        p.softStop();
        assertEquals(1, p.getState());     // stopping while a connection is out
        assertEquals("Closing", new JDBCConnectionPoolMonitor().getPoolStatus("LP").getStatus());
        ((IJDBCFunctionalAliasUser) a).releaseConnection(c);
        assertEquals(0, p.getState());
        p.start();
        c = ((IJDBCFunctionalAliasUser) a).getConnection("t4");
        // hardStop does not wait for borrowed connections, and releasing one afterwards still goes
        // through.
        p.hardStop();
        assertEquals(0, p.getState());     // at once, with the connection still out
        ((IJDBCFunctionalAliasUser) a).releaseConnection(c);
        // softStop on a pool that is already stopped fails.
        expectFailure(() -> p.softStop());
        expectFailure(() -> admin.removePool("LP"));    // an alias still uses it
        // The alias has to be removed first; only then does removePool succeed and lookupPool
        // return null.
        assertTrue(admin.removeAlias("LA"));
        assertTrue(admin.removePool("LP"));
        assertNull(admin.lookupPool("LP"));
    }

    @Test
    public void restartWhileStoppingKeepsTheMaximum() throws Exception {
        // Starting again during a soft stop must keep the maximum of 1, so the connection returned
        // after the restart counts as available.
        IJDBCConnectionPoolAdmin p = newPool("RP", 1, 0);
        IJDBCFunctionalAliasUser a = (IJDBCFunctionalAliasUser) admin.createAlias("RA", "restart", p);
        p.start();
        IJDBCPooledConnection c = a.getConnection("t7");
        p.softStop();
        p.start();
        a.releaseConnection(c);
        assertEquals(1, p.numAvailableConnections());
    }

    @Test
    public void failedQuickConfigLeavesNoPoolBehind() throws Exception {
        // Quick config with an alias name already taken must fail without leaving pool XP
        // registered, because the next quick config reusing XP succeeds; null file names are
        // accepted.
        admin.createAlias("UA", "in use", newPool("UP", 1, 0));
        expectFailure(() -> admin.quickConfigAndStart("UA", "XP", MariaDb.URL, MariaDb.USER, MariaDb.PW,
                                                      MariaDb.DRIVER, null, null));
        assertNotNull(admin.quickConfigAndStart("XA", "XP", MariaDb.URL, MariaDb.USER, MariaDb.PW,
                                                MariaDb.DRIVER, null, null));
    }

    /**
     * A config with only the name, URL and driver of an existing pool, used to show that
     * createPool refuses a name already registered.
     */
    private static JDBCConnectionPoolConfig nameOf(IJDBCConnectionPoolAdmin p) {
        JDBCConnectionPoolConfig c = new JDBCConnectionPoolConfig();
        c.setName(p.getName());
        c.setUrl(MariaDb.URL);
        c.setDriverClass(MariaDb.DRIVER);
        return c;
    }

    @Test
    public void statementCacheAndIdleEviction() throws Exception {
        // Max 2 connections and a one-statement cache; the 1-second idle limit lets eviction be
        // seen inside the test.
        IJDBCConnectionPoolAdmin p = newPool("CP", 2, 1);
        p.setIdleSeconds(1);
        IJDBCFunctionalAliasUser a = (IJDBCFunctionalAliasUser) admin.createAlias("CA", "cache", p);
        p.start();
        IJDBCPooledConnection c = a.getConnection("t5");
        PreparedStatement ps = c.prepareStatement("select ?");
        // cacheStatement returns the statement when it is stored and null when the cache is full;
        // with size 1, r is refused while q stays retrievable.
        assertSame(ps, c.cacheStatement("q", ps));
        assertNull(c.cacheStatement("r", c.prepareStatement("select 2")));   // cache full
        assertSame(ps, c.getStatement("q"));
        a.releaseConnection(c);
        // The idle connection counts in size; after the 1100 ms sleep passes the 1-second limit,
        // pruneExpiredConnections on the concrete pool closes it at a known point.
        assertEquals(1, p.size());
        Thread.sleep(1100);
        ((JDBCConnectionPool) p).pruneExpiredConnections();
        assertEquals(0, p.size());

        IJDBCConnectionPoolAdmin plain = newPool("NP", 1, 0);
        IJDBCFunctionalAliasUser pa = (IJDBCFunctionalAliasUser) admin.createAlias("NA", "nocache", plain);
        plain.start();
        IJDBCPooledConnection n = pa.getConnection("t6");
        // A pool with cache 0 has no statement cache, so getStatement throws; finally hands the
        // connection back even when the assertion fails.
        try {
            n.getStatement("q");
            fail();
        } catch (CacheNotConfiguredException expected) {
        } finally {
            pa.releaseConnection(n);
        }
    }

    @Test
    public void driverCheckRefusesUnlistedDrivers() throws Exception {
        JDBCConnectionPoolConfig c = new JDBCConnectionPoolConfig();
        c.setName("PG");
        c.setUrl("jdbc:postgresql://127.0.0.1:5432/sctest");
        c.setUserId(MariaDb.USER);
        c.setPassword(MariaDb.PW);
        c.setDriverClass("org.postgresql.Driver");
        IJDBCConnectionPoolAdmin p = admin.createPool(c);
        // Both test and start fail for this driver, and the pool stays in state 0.
        expectFailure(() -> p.test());
        expectFailure(() -> p.start());
        assertEquals(0, p.getState());
    }

    @Test
    public void configuratorsWriteReadAndCheckFiles() throws Exception {
        JDBCConnectionPoolConfigurator pc = new JDBCConnectionPoolConfigurator();
        JDBCConnectionPoolConfigBean b = pc.createPoolConfig();
        b.name = "FP";
        b.fileName = "fp.xml";
        b.url = MariaDb.URL;
        b.userId = MariaDb.USER;
        b.password = MariaDb.PW;
        b.driverClass = MariaDb.DRIVER;
        b.maxConnections = 3;
        // testConnection works from the bean alone, before anything is saved.
        assertTrue(pc.testConnection(b));
        pc.savePoolConfig(b);
        JDBCConnectionPoolConfigBean read = pc.loadPoolConfig("fp.xml");
        assertEquals(3, read.maxConnections);
        assertEquals(MariaDb.PW, read.password);     // kept in the shared password manager
        b.minConnections = 4;
        // min 4 above max 3 must fail validation.
        expectFailure(() -> pc.validate(b));

        JDBCFunctionalAliasConfigurator ac = new JDBCFunctionalAliasConfigurator();
        JDBCFunctionalAliasConfigBean ab = ac.createAliasConfig();
        ab.name = "FA";
        ab.poolName = "FP";
        ab.fileName = "fa.xml";
        ab.txnIsolationLevel = "READ_COMMITTED";
        ac.saveAliasConfig(ab);
        assertEquals("READ_COMMITTED", ac.loadAliasConfig("fa.xml").txnIsolationLevel);
        // The saved alias file naming FP makes hasAssociatedAlias true and blocks deleting the
        // pool file, so the alias file is deleted first at the end.
        assertTrue(pc.hasAssociatedAlias("FP"));
        expectFailure(() -> pc.deletePoolConfig("fp.xml"));     // an alias file names the pool
        // An isolation level name that is not a known level fails validation.
        ab.txnIsolationLevel = "SOMETIMES";
        expectFailure(() -> ac.validate(ab));
        ac.deleteAliasConfig("fa.xml");
        pc.deletePoolConfig("fp.xml");
        // Once its file is deleted, the pool's configuration is gone from the configurator too.
        assertNull(pc.getPoolConfig("FP"));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the lambdas can call methods that
     * declare them.
     */
    interface Action {
        void run() throws Exception;
    }

    static void expectFailure(Action a) throws Exception {
        try {
            a.run();
            fail("expected a JDBCPoolsException");
        } catch (JDBCPoolsException expected) {
            // The message doubles as the assertion text, so a failing run shows it.
            assertFalse(expected.getMessage(), expected.getMessage().startsWith("Unable to"));
        }
    }
}
