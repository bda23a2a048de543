/*
 * Writes one pool file, three alias files and a hand-made broken pool file before the registry is
 * first initialized, then checks what initialize loaded. Pool P is loaded but not started, aliases
 * A and B are bound in the naming context under their names, and the broken pool and the alias of
 * a missing pool are left out.
 */
package com.talrero.sc.database.jdbcpools;

import static org.junit.Assert.*;

import com.talrero.sc.database.jdbcpools.alias.JDBCFunctionalAliasConfig;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPoolConfig;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1 and 4: a host starts the registry from its configuration folders and binds the aliases. */
public class JDBCPoolsInitializeTest {

    private static JDBCPoolsAdmin admin;

    @BeforeClass
    public static void writeConfigAndInitialize() throws Exception {
        File root = MariaDb.newConfigRoot();
        JDBCConnectionPoolConfig p = new JDBCConnectionPoolConfig();
        p.setName("P");
        p.setUrl(MariaDb.URL);
        p.setUserId(MariaDb.USER);
        p.setPassword(MariaDb.PW);
        p.setDriverClass(MariaDb.DRIVER);
        p.setMaxConnections(2);
        // storeToXML writes under the configuration root set by newConfigRoot, which initialize
        // later reads.
        p.storeToXML("p.xml");
        // Each alias file is named after its alias in lower case; C names a pool that no file
        // defines.
        for (String[] a : new String[][] {{"A", "P"}, {"B", "P"}, {"C", "NOPOOL"}}) {
            JDBCFunctionalAliasConfig ac = new JDBCFunctionalAliasConfig();
            ac.setName(a[0]);
            ac.setPoolName(a[1]);
            ac.storeToXML(a[0].toLowerCase() + ".xml");
        }
        Files.writeString(new File(root, "JDBC/pools/broken.xml").toPath(), "<connection-pool><name>Q</name></connection-pool>");
        admin = JDBCPools.initialize(new InitialContext());
    }

    @Test
    public void loadedPoolStaysStoppedUntilStartedAndAliasesAreBound() throws Exception {
        assertEquals(0, admin.lookupPool("P").getState());
        admin.lookupPool("P").start();
        // Starting moves the state from 0 to 2, after which the DataSource bound for B hands out a
        // working connection.
        assertEquals(2, admin.lookupPool("P").getState());
        DataSource ds = (DataSource) new InitialContext().lookup("java:webmethods/jdbc/B");
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("select 41+1")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
        assertNotNull(new InitialContext().lookup("java:webmethods/jdbc/A"));
    }

    @Test
    public void filesThatCannotBeUsedAreSkipped() throws Exception {
        // broken.xml has no URL or driver; alias C names a pool that is not loaded
        assertEquals(1, admin.getNumPools());
        // Set.of makes the check ignore the order in which the two aliases are returned.
        assertEquals(Set.of("A", "B"), Set.of(admin.getAliasAffinity("P")));
        assertNull(admin.lookupAlias("C"));
        // a later initialize keeps the first registry
        assertSame(admin, JDBCPools.initialize());
    }
}
