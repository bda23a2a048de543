/*
 * Starts the library with settings that must fail and checks what LibraryServerStatus records.
 * After a failed start the status is FAILED, the library is neither initialized nor running, and
 * each failure is added once to the startup exception list. The cases are a wrong database
 * password, a driver the library rejects and a JDBC pool alias that is not registered.
 */
package com.talrero.sc.mws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Job 2's failure side: a start that fails is recorded once and the library is not running. */
public class LibraryServerStatusTest {

    /**
     * Runs after every test, so a half-started library and its properties do not carry over into
     * the next test.
     */
    @After
    public void clear() {
        MWSLibrary.shutdown();
        ConfigDb.clearProperties();
    }

    /**
     * Returns the exception thrown by init and fails the test if init returns normally. fail
     * throws, so the final return is never reached.
     */
    private static Throwable failedStart() {
        try {
            MWSLibrary.init();
        } catch (Exception e) {
            return e;
        }
        fail("init should fail");
        return null;
    }

    @Test
    public void failedStartIsRecordedOnce() throws Exception {
        System.setProperty("com.talrero.sc.mws.db.url", ConfigDb.PG_URL);
        System.setProperty("com.talrero.sc.mws.db.driver", "org.postgresql.Driver");
        System.setProperty("com.talrero.sc.mws.db.user", ConfigDb.USER);
        System.setProperty("com.talrero.sc.mws.db.password", "wrong");
        // The list is counted first because it may already hold failures from earlier starts in
        // the same JVM.
        int before = LibraryServerStatus.getStartupExceptions().size();
        Throwable first = failedStart();
        assertEquals(LibraryServerStatus.LibraryStatus.FAILED, LibraryServerStatus.getLibraryStatus());
        assertFalse(MWSLibrary.isInitialized());
        assertFalse(LibraryServerStatus.isServerRunning());
        List<Throwable> recorded = LibraryServerStatus.getStartupExceptions();
        assertEquals(before + 1, recorded.size());
        // assertSame checks that the recorded entry is the very exception that init threw.
        assertSame(first, recorded.get(before));
        // the same failure again is not recorded twice; the password property is kept for a retry
        failedStart();
        assertEquals(before + 1, recorded.size());
        assertEquals("wrong", System.getProperty("com.talrero.sc.mws.db.password"));
    }

    @Test
    public void unsupportedDriverAndUnknownAliasFailTheStart() throws Exception {
        System.setProperty("com.talrero.sc.mws.db.url", "jdbc:h2:mem:x");
        System.setProperty("com.talrero.sc.mws.db.driver", "org.h2.Driver");
        System.setProperty("com.talrero.sc.mws.db.user", ConfigDb.USER);
        System.setProperty("com.talrero.sc.mws.db.password", ConfigDb.PW);
        Throwable e = failedStart();
        // The unsupported-driver text is in the cause, while the unknown-alias message below is on
        // the thrown exception itself.
        assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Unsupported database driver: org.h2.Driver"));
        ConfigDb.clearProperties();
        System.setProperty("com.talrero.sc.config.configRoot", java.nio.file.Files.createTempDirectory("jdbc").toString());
        // The pools are initialized under a fresh temporary root, so the alias lookup has a pools
        // instance to ask and reports NOPE as not found.
        com.talrero.sc.database.jdbcpools.JDBCPools.initialize();
        System.setProperty("com.talrero.sc.mws.jdbc.pool.alias", "NOPE");
        e = failedStart();
        assertEquals("JDBC pool alias NOPE not found.", e.getMessage());
        assertFalse(LibraryServerStatus.isServerRunning());
    }
}
