/*
 * Prepares the inherited lock jobs against a local MariaDB database. It creates a temporary
 * configuration root with a copy of the password manager config and starts a two-connection pool
 * through the pools admin on an in-memory naming context. It then binds the alias LOCKS to that
 * pool and passes the context to prepare.
 */
package com.talrero.sc.distributedlocking;

import com.talrero.sc.database.jdbcpools.JDBCPools;
import com.talrero.sc.database.jdbcpools.JDBCPoolsAdmin;
import com.talrero.sc.database.jdbcpools.pool.IJDBCConnectionPoolAdmin;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPoolConfig;
import com.talrero.sc.stubs.naming.MemoryContext;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.Context;

import org.junit.BeforeClass;

/** The lock jobs on MariaDB; the host starts 008's pools, which bind the alias LOCKS. */
public class MariaDbLockTest extends LockJobs {

    @BeforeClass
    public static void startPools() throws Exception {
        Path root = Files.createTempDirectory("locks");
        Path pm = Files.createDirectories(root.resolve("security/passman"));
        Files.copy(Path.of("../015_security/config/security/passman/scPassMan.config.xml"), pm.resolve("scPassMan.config.xml"));
        // Points the configuration root at the temporary directory that holds the copied password
        // manager file, before the pools are initialized.
        System.setProperty("com.talrero.sc.config.configRoot", root.toString());
        Context c = new MemoryContext(null);
        JDBCPoolsAdmin admin = JDBCPools.initialize(c);
        JDBCConnectionPoolConfig p = new JDBCConnectionPoolConfig();
        p.setName("LOCKPOOL");
        p.setUrl("jdbc:mysql://127.0.0.1:3306/sctest");
        p.setUserId("sctest");
        p.setPassword("sctest");
        p.setDriverClass("com.mysql.cj.jdbc.Driver");
        // The failing-statement test in LockJobs makes more attempts than this limit of two
        // connections.
        p.setMaxConnections(2);
        IJDBCConnectionPoolAdmin pool = admin.createPool(p);
        admin.createAlias("LOCKS", "locks", pool);
        pool.start();
        prepare(c);
    }
}
