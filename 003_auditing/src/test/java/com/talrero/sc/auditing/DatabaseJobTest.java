/*
 * Runs the database destinations and the review server against a live PostgreSQL and a live
 * MariaDB database. Each is reached through a DataSource bound in the naming context under the
 * name its destination URI gives. Methods run in name order and depend on it: a_ writes the rows
 * the review server reads, b_ only queries, c_ ends with the Pg destination closed after a fatal
 * error, and d_ drops the table, so it must come last.
 */
package com.talrero.sc.auditing;

import static com.talrero.sc.auditing.AuditTestSupport.FAILED;
import static com.talrero.sc.auditing.AuditTestSupport.RETRY_QUEUES;
import static com.talrero.sc.auditing.AuditTestSupport.order;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.postgresql.ds.PGSimpleDataSource;

import com.mysql.cj.jdbc.MysqlDataSource;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.destination.WmFatalDestinationException;
import com.talrero.sc.auditing.api.destination.WmTransientDestinationException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.ws.AuditContextNode;
import com.talrero.sc.auditing.api.ws.AuditRecordBean;
import com.talrero.sc.auditing.api.ws.RootAuditContext;
import com.talrero.sc.auditing.api.ws.WmAuditServiceException;
import com.talrero.sc.auditing.destination.WmDatabaseReader;

/**
 * Job 2 with java: destinations (PostgreSQL and MariaDB through DataSources in the naming
 * context) and job 6, the review server reading them back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseJobTest {
    /**
     * The id columns are CHAR(36), the length of a UUID string. ORDERID is NOT NULL, which c_ uses
     * to provoke a constraint error by logging a null order id.
     */
    private static final String DDL = "CREATE TABLE AUDIT_ORDERS (ROOTCONTEXTID CHAR(36) NOT NULL, "
            + "PARENTCONTEXTID CHAR(36), CONTEXTID CHAR(36), MSGID CHAR(36), SERVERID VARCHAR(255), "
            + "AUDITTIMESTAMP TIMESTAMP NULL, INSERTTIMESTAMP TIMESTAMP NULL, ORDERID VARCHAR(20) NOT NULL, AMOUNT INTEGER)";
    private static DataSource pg;
    private static DataSource maria;
    private static IWmAuditingAdministrator admin;

    @BeforeClass
    public static void start() throws Exception {
        final PGSimpleDataSource p = new PGSimpleDataSource();
        p.setUrl("jdbc:postgresql://127.0.0.1:5432/sctest");
        p.setUser("sctest");
        p.setPassword("sctest");
        final MysqlDataSource m = new MysqlDataSource();
        m.setUrl("jdbc:mysql://127.0.0.1:3306/sctest");
        m.setUser("sctest");
        m.setPassword("sctest");
        pg = p;
        maria = m;
        // Dropping and recreating the table in both databases clears rows from earlier runs, which
        // the exact root-context count in a_ relies on.
        for (final DataSource ds : new DataSource[] {pg, maria}) {
            try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
                s.execute("DROP TABLE IF EXISTS AUDIT_ORDERS");
                s.execute(DDL);
            }
        }
        // The java: subcontext must exist before names are bound under it; the destination URIs
        // java:pgDS and java:mariaDS are then looked up in this context.
        AuditTestSupport.CTX.createSubcontext("java:");
        AuditTestSupport.CTX.bind("java:pgDS", pg);
        AuditTestSupport.CTX.bind("java:mariaDS", maria);
        // Pg and Maria are the database destinations. PgLogger and MariaLogger validate records,
        // while PlainLogger writes to Pg with no validate element and is the logger c_ uses for
        // records with a null order id.
        AuditTestSupport.config("db.xml", "<logDestinations>" + FAILED
                + "<logDestination><name>Pg</name><uri>java:pgDS</uri></logDestination>"
                + "<logDestination><name>Maria</name><uri>java:mariaDS</uri></logDestination>"
                + "</logDestinations><queues>" + RETRY_QUEUES + "</queues><loggers>"
                + "<logger><name>PgLogger</name><destination>Pg</destination><validate>true</validate></logger>"
                + "<logger><name>MariaLogger</name><destination>Maria</destination><validate>true</validate></logger>"
                + "<logger><name>PlainLogger</name><destination>Pg</destination></logger>"
                + "</loggers>");
        admin = AuditTestSupport.admin();
        admin.configure("db.xml", AuditTestSupport.CTX);
        assertTrue(admin.startAuditing());
    }

    @AfterClass
    public static void stop() {
        admin.shutdownAuditing();
    }

    /**
     * Reads one row by message id and joins root, context, server, order id and amount with
     * slashes, for example root/ctx/server1/PG-1/11. It returns null when no row matches. The CHAR
     * columns are trimmed because fixed-width values may come back padded.
     */
    private static String row(DataSource ds, String msgId) throws Exception {
        try (Connection c = ds.getConnection();
                PreparedStatement s = c.prepareStatement(
                        "SELECT ROOTCONTEXTID, CONTEXTID, SERVERID, ORDERID, AMOUNT FROM AUDIT_ORDERS WHERE MSGID = ?")) {
            s.setString(1, msgId);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getString(1).trim() + "/" + rs.getString(2).trim() + "/" + rs.getString(3)
                        + "/" + rs.getString(4) + "/" + rs.getInt(5) : null;
            }
        }
    }

    @Test
    public void a_recordsGoToTheDatabasesAndTheReviewServerReadsThemBack() throws Exception {
        final IWmAuditLogger pgl = WmAuditingComponent.getLoggerProvider().getAuditLogger("PgLogger");
        // An empty stack clears contexts left by earlier tests; the two pushes give a root at
        // index 0 and a child context on top.
        pgl.setContextStack(new UUID[0]);
        pgl.pushContext();
        final UUID root = pgl.getContextStack()[0];
        pgl.pushContext();
        final IWmAuditRecord a = order("PG-1", 11);
        pgl.logRecord(a);
        // MariaLogger pushes nothing, yet its row is expected with pgl's root and context, so the
        // context stack is not kept per logger.
        final IWmAuditLogger ml = WmAuditingComponent.getLoggerProvider().getAuditLogger("MariaLogger");
        final IWmAuditRecord b = order("MARIA-2", 22);
        ml.logRecord(b);
        final UUID[] stack = pgl.getContextStack();
        final String ctx = stack[stack.length - 1].toString();
        assertEquals(root + "/" + ctx + "/server1/PG-1/11", row(pg, a.getMessageId()));
        assertEquals(root + "/" + ctx + "/server1/MARIA-2/22", row(maria, b.getMessageId()));

        // The review server must list OrderRecord among the record types and only Pg and Maria as
        // database destinations. The names are sorted before comparing so the check does not
        // depend on the returned order.
        final WmAuditLogServer server = new WmAuditLogServer();
        final String type = OrderRecord.class.getName();
        assertTrue(Arrays.asList(server.getAuditRecordTypes()).contains(type));
        final String[] dests = server.getDatabaseDestinations();
        Arrays.sort(dests);
        assertArrayEquals(new String[] {"Maria", "Pg"}, dests);
        // Only the user columns are listed, not the id and timestamp columns of the table.
        assertTrue(Arrays.asList(server.getAuditRecordColumnNames(type)).equals(Arrays.asList("ORDERID", "AMOUNT")));
        // Both stored rows share one root, one row in each database, and the expected count is 2.
        assertEquals(2, server.getRootAuditContextCount(type));
        final AuditRecordBean bean = server.getAuditRecord(b.getMessageId());
        assertEquals("MARIA-2", bean.getUserField("ORDERID"));
        final AuditContextNode tree = server.getAuditTree(new RootAuditContext("AUDIT_ORDERS", root.toString(), null, 1));
        assertEquals(1, tree.getTotalMessageCount());
        // A fresh root stored only in MariaDB must still give a tree, so tree lookups reach the
        // second destination too.
        ml.setContextStack(new UUID[0]);
        ml.pushContext(); // a root stored in the second destination only
        ml.logRecord(order("MARIA-3", 33));
        final String mroot = ml.getContextStack()[0].toString();
        assertEquals(1, server.getAuditTree(new RootAuditContext("AUDIT_ORDERS", mroot, null, 1)).getTotalMessageCount());
    }

    @Test
    public void c_sqlErrorsAreTransientWhenTheirStateOrCodeIsListed() throws Exception {
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("PlainLogger");
        l.pushContext();
        // The cast holds because start built pg as a PGSimpleDataSource. Pointing its URL at an
        // unreachable database is expected to redirect the Pg destination without reconfiguring
        // it.
        final PGSimpleDataSource p = (PGSimpleDataSource) pg;
        p.setUrl("jdbc:postgresql://127.0.0.1:1/sctest"); // refused: SQLState 08001 is listed
        // A listed connection failure is transient, so a transient exception is thrown and the
        // destination stays open; the URL is restored in finally.
        try {
            l.logRecord(order("DOWN-1", 1));
            fail();
        } catch (WmTransientDestinationException e) {
            assertTrue(admin.getAuditDestinationAdmin("Pg").isOpen());
        } finally {
            p.setUrl("jdbc:postgresql://127.0.0.1:5432/sctest");
        }
        // The shipped list of transient SQL errors is edited to list 23502 in place of 08001. It
        // is then read again at once instead of waiting for the file monitor.
        final File codes = new File(AuditTestSupport.ROOT, "config/auditing/transient.sql.errors.xml");
        final String shipped = AuditTestSupport.read(codes);
        AuditTestSupport.write(codes, shipped.replace("<error>08001</error>", "<error>23502</error>"));
        ((WmAuditingImpl) admin).readSqlCodes(); // what a change to the file seen while running does
        try {
            l.logRecord(order(null, 3)); // 23502 is listed now
            fail();
        } catch (WmTransientDestinationException e) {
            assertTrue(admin.getAuditDestinationAdmin("Pg").isOpen());
        } finally {
            // Restoring the file and rereading it in finally puts the shipped list back for the
            // last attempt and for other tests.
            AuditTestSupport.write(codes, shipped);
            ((WmAuditingImpl) admin).readSqlCodes();
        }
        try {
            // With 23502 no longer listed, the same failure is fatal and closes the Pg
            // destination. It stays closed for d_, which reads through its own reader.
            l.logRecord(order(null, 2)); // NOT NULL column: neither 23502 nor code 0 is listed
            fail();
        } catch (WmFatalDestinationException e) {
            assertFalse(admin.getAuditDestinationAdmin("Pg").isOpen());
        }
    }

    @Test
    public void d_aFailedQueryForADefinedTypeIsAnErrorNotNoRecords() throws Exception {
        // The reader is built from the Pg destination's configuration, not from the destination
        // that c_ left closed.
        final WmDatabaseReader reader = new WmDatabaseReader(admin.getAuditDestinationAdmin("Pg").getConfiguration());
        // Dropping the table makes the query for a defined record type fail; the reader must raise
        // key 1601 instead of returning an empty result.
        try (Connection c = pg.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE AUDIT_ORDERS");
        }
        final PGSimpleDataSource p = (PGSimpleDataSource) pg;
        try {
            try {
                reader.fetchRecords("AUDIT_ORDERS");
                fail();
            } catch (WmAuditDestinationException e) {
                assertEquals("1601", e.getMessageKey());
            }
            // With no database reachable, fetchRecords and getURL both raise the same key.
            p.setUrl("jdbc:postgresql://127.0.0.1:1/sctest"); // no connection at all
            try {
                reader.fetchRecords("AUDIT_ORDERS");
                fail();
            } catch (WmAuditDestinationException e) {
                assertEquals("1601", e.getMessageKey());
            }
            try {
                reader.getURL();
                fail();
            } catch (WmAuditDestinationException e) {
                assertEquals("1601", e.getMessageKey());
            }
            // fetchRecord instead returns null when no table can be read.
            assertNull(reader.fetchRecord("no-such-message")); // each table is logged and skipped
        } finally {
            // The URL is restored and the reader closed even if an assertion fails. The table
            // stays dropped, which is why this test sorts last.
            p.setUrl("jdbc:postgresql://127.0.0.1:5432/sctest");
            reader.closeReader();
        }
    }

    @Test
    public void b_pagingRootContextsHasNoSqlForPostgresOrMariaDb() throws Exception {
        // Paging root contexts is refused with key 5401 for these databases instead of running a
        // query.
        try {
            new WmAuditLogServer().getRootAuditContexts(OrderRecord.class.getName(), 1, 10);
            fail();
        } catch (WmAuditServiceException e) {
            assertEquals("5401", e.getMessageKey());
        }
    }
}
