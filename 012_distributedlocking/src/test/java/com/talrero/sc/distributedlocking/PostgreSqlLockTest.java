package com.talrero.sc.distributedlocking;

import com.talrero.sc.stubs.naming.MemoryContext;

import javax.naming.Context;

import org.junit.BeforeClass;
import org.postgresql.ds.PGSimpleDataSource;

/** The lock jobs on PostgreSQL; the host binds the driver's data source in its naming service. */
public class PostgreSqlLockTest extends LockJobs {

    @BeforeClass
    public static void bindDataSource() throws Exception {
        PGSimpleDataSource d = new PGSimpleDataSource();
        d.setUrl("jdbc:postgresql://127.0.0.1:5432/sctest");
        d.setUser("sctest");
        d.setPassword("sctest");
        Context c = new MemoryContext(null);
        c.createSubcontext("java:").createSubcontext("webmethods").createSubcontext("jdbc").bind("LOCKS", d);
        prepare(c);
    }
}
