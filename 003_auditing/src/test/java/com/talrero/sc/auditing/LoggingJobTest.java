/*
 * Starts one component for the class from jobs.xml. It has a delimited file destination, a
 * directory destination, a destination named Broken, three queues over them, and a logger of each
 * kind. The tests log through these shared loggers and check the written files by polling. A test
 * that stops a logger or sets a fail-fast flag restores it in finally, so the others see started
 * loggers with default flags.
 */
package com.talrero.sc.auditing;

import static com.talrero.sc.auditing.AuditTestSupport.FAILED;
import static com.talrero.sc.auditing.AuditTestSupport.RETRY_QUEUES;
import static com.talrero.sc.auditing.AuditTestSupport.ROLL;
import static com.talrero.sc.auditing.AuditTestSupport.ROOT;
import static com.talrero.sc.auditing.AuditTestSupport.await;
import static com.talrero.sc.auditing.AuditTestSupport.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.logger.IWmAsyncAuditLogger;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.talrero.sc.auditing.api.logger.IWmCompositeAuditLogger;

/** Jobs 1 and 2: configure, start, log through every logger kind and queue kind, stop. */
public class LoggingJobTest {
    private static IWmAuditingAdministrator admin;

    @BeforeClass
    public static void start() throws Exception {
        // AuditFile puts | between fields and no record delimiter, which the substring checks in
        // the first test depend on. BrokenQueue retries once after 10 ms, so its failed record
        // reaches the failed log quickly.
        AuditTestSupport.config("jobs.xml", "<logDestinations>" + FAILED
                + "<logDestination><name>AuditFile</name><uri>file:logs/audit.log</uri>" + ROLL
                + "<delimiter fieldDelimStr=\"|\" recordDelimStr=\"\"/></logDestination>"
                + "<logDestination><name>AuditDir</name><uri>dir:logs/dir</uri>" + ROLL + "</logDestination>"
                + "<logDestination><name>Broken</name><uri>test:broken</uri></logDestination>"
                + "</logDestinations><queues>" + RETRY_QUEUES
                + "<queue><name>AuditQueue</name><type>guaranteed</type><destination>AuditDir</destination></queue>"
                + "<queue><name>VolQueue</name><type>volatile</type><destination>AuditDir</destination></queue>"
                + "<queue><name>BrokenQueue</name><type>guaranteed</type><destination>Broken</destination>"
                + "<num-retries>1</num-retries><backoff-millisecs>10</backoff-millisecs></queue>"
                + "</queues><loggers>"
                + "<logger><name>SyncLogger</name><destination>AuditFile</destination></logger>"
                + "<logger><name>AsyncLogger</name><queue>AuditQueue</queue></logger>"
                + "<logger><name>VolLogger</name><queue>VolQueue</queue></logger>"
                + "<logger><name>CompositeLogger</name><destination>AuditFile</destination><queue>VolQueue</queue></logger>"
                + "<logger><name>BrokenLogger</name><queue>BrokenQueue</queue></logger>"
                + "<logger><name>AltLogger</name><destination>AuditFile</destination>"
                + "<altOutput destination=\"ALT_DEST\" sourceId=\"src1\" fieldDelimStr=\",\" recordDelimStr=\"\"/></logger>"
                + "</loggers>");
        admin = AuditTestSupport.admin();
        admin.configure("jobs.xml", AuditTestSupport.CTX);
        assertTrue(admin.startAuditing());
    }

    @AfterClass
    public static void stop() {
        admin.shutdownAuditing();
    }

    /**
     * Pushes a context on each call, since logging with an empty context stack is refused with key
     * 3302.
     */
    private static IWmAuditLogger logger(String name) throws Exception {
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger(name);
        l.pushContext();
        return l;
    }

    @Test
    public void eachLoggerKindWritesTheRecordWithItsMessageId() throws Exception {
        final IWmAuditRecord a = order("SYNC-1", 1);
        logger("SyncLogger").logRecord(a);
        final IWmAuditRecord b = order("ASYNC-2", 2);
        logger("AsyncLogger").logRecord(b);
        final IWmAuditRecord c = order("VOL-3", 3);
        logger("VolLogger").logRecord(c);
        final IWmAuditRecord d = order("COMP-4", 4);
        logger("CompositeLogger").logRecord(d);

        // COMP-4 is logged last, so once it appears in the audit file the synchronous SYNC-1
        // record is expected there too. The message id is followed by the server id, and the order
        // id by the amount, each pair separated by |.
        final String file = await(new File(ROOT, "logs"), "audit", "COMP-4");
        assertTrue(file, file.contains("|" + a.getMessageId() + "|server1|") && file.contains("SYNC-1|1"));
        // Queued records land in the directory destination in a file whose name starts with the
        // table name.
        assertTrue(await(new File(ROOT, "logs/dir"), "AUDIT_ORDERS", "ASYNC-2").contains(b.getMessageId()));
        assertTrue(await(new File(ROOT, "logs/dir"), "AUDIT_ORDERS", "VOL-3").contains(c.getMessageId()));
    }

    @Test
    public void alternateOutputWritesTheRecordWithItsMessageId() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final IWmAuditLoggerAdmin la = admin.getAuditLoggerAdmin("AltLogger");
        la.stopLogger(); // the target is taken on start
        la.setAltStreamTarget(new PrintStream(out, true));
        la.startLogger();
        final IWmAuditRecord r = order("ALT-7", 7);
        logger("AltLogger").logRecord(r);
        // Polls up to 50 times at 100 ms for the record to reach the captured stream.
        for (int i = 0; i < 50 && !out.toString().contains("ALT-7"); i++) {
            Thread.sleep(100);
        }
        // Alternate output starts with the source id and then the table name, comma separated. The
        // record must not also reach the audit file.
        assertTrue(out.toString(), out.toString().startsWith("src1,AUDIT_ORDERS,") && out.toString().contains("," + r.getMessageId() + ","));
        assertFalse(AuditTestSupport.readAll(new File(ROOT, "logs"), "audit").contains("ALT-7"));
    }

    @Test
    public void aStoppedSyncOrCompositeLoggerRefusesRecordsUntilStarted() throws Exception {
        // A stopped logger throws key 3015 and stays stopped. It is restarted in finally so the
        // other tests can still log through it.
        for (final String name : new String[] {"SyncLogger", "CompositeLogger"}) {
            final IWmAuditLoggerAdmin la = admin.getAuditLoggerAdmin(name);
            la.stopLogger();
            try {
                logger(name).logRecord(order("STOPPED", 0));
                fail(name);
            } catch (WmAuditException e) {
                assertEquals("3015", e.getMessageKey());
                assertFalse(la.isStarted());
            } finally {
                la.startLogger();
            }
            assertTrue(la.isStarted());
        }
    }

    @Test
    public void failedDeliveryIsRetriedThenWrittenToTheFailedAuditLog() throws Exception {
        // BrokenLogger queues to the Broken destination; after its retry the record is expected in
        // a file whose name starts with failed.
        logger("BrokenLogger").logRecord(order("LOST-5", 5));
        assertTrue(await(new File(ROOT, "logs"), "failed", "LOST-5").contains("LOST-5"));
        final IWmAuditRecord f = order("FAIL-6", 6);
        // failRecord sends the record straight to the failed log and returns true; the file is
        // then searched by message id.
        assertTrue(logger("SyncLogger").failRecord(f));
        assertTrue(await(new File(ROOT, "logs"), "failed", "FAIL-6").contains(f.getMessageId()));
    }

    @Test
    public void aConfigurationWithoutTheFailedAuditLogIsRefused() throws Exception {
        // Without the FAILED destination the new configuration is rejected with key 4227 on the
        // exception's cause, and the component stays started on its running configuration.
        AuditTestSupport.config("nofail.xml", "<logDestinations><logDestination><name>AuditFile</name>"
                + "<uri>file:logs/x.log</uri>" + ROLL + "</logDestination></logDestinations><queues>" + RETRY_QUEUES
                + "</queues><loggers><logger><name>L</name><destination>AuditFile</destination></logger></loggers>");
        try {
            admin.configure("nofail.xml", AuditTestSupport.CTX);
            fail();
        } catch (WmAuditException e) {
            assertEquals("4227", ((WmAuditException) e.getCause()).getMessageKey());
        }
        assertTrue(admin.isAuditingStarted());
    }

    @Test
    public void loggingWithoutAContextIsRefused() throws Exception {
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("SyncLogger");
        // Pops every context; the null check covers a logger that reports no stack at all.
        while (l.getContextStack() != null && l.getContextStack().length > 0) {
            l.popContext();
        }
        try {
            l.logRecord(order("NOCTX", 0));
            fail();
        } catch (WmAuditException e) {
            assertEquals("3302", e.getMessageKey());
        }
    }

    @Test
    public void queueFailFastWithoutALocalQueueStillQueuesTheRecord() throws Exception {
        // AsyncLogger is made queue-fail-fast, and CompositeLogger both queue-fail-fast and
        // fail-fast. Both records must still arrive in the directory destination. The flags are
        // reset in finally.
        final IWmAsyncAuditLogger a = (IWmAsyncAuditLogger) logger("AsyncLogger");
        final IWmCompositeAuditLogger c = (IWmCompositeAuditLogger) logger("CompositeLogger");
        final IWmAuditRecord r1 = order("QFF-8", 8);
        final IWmAuditRecord r2 = order("QFF-9", 9);
        a.setQueueFailFast(true);
        c.setQueueFailFast(true);
        c.setFailFast(true);
        try {
            a.logRecord(r1);
            c.logRecord(r2);
        } finally {
            a.setQueueFailFast(false);
            c.setQueueFailFast(false);
            c.setFailFast(false);
        }
        // The directory files are searched by message id rather than by order id.
        assertTrue(await(new File(ROOT, "logs/dir"), "AUDIT_ORDERS", r1.getMessageId()).contains(r1.getMessageId()));
        assertTrue(await(new File(ROOT, "logs/dir"), "AUDIT_ORDERS", r2.getMessageId()).contains(r2.getMessageId()));
    }
}
