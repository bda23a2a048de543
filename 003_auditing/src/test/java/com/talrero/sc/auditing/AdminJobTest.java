package com.talrero.sc.auditing;

import static com.talrero.sc.auditing.AuditTestSupport.ROOT;
import static com.talrero.sc.auditing.AuditTestSupport.await;
import static com.talrero.sc.auditing.AuditTestSupport.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.talrero.sc.auditing.logger.IWmFailableDestinationLogger;

/** Job 5: run-time administration, and job 1's stop and restart, on the shipped configuration. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminJobTest {
    /**
     * Shared by all tests; its state carries from one test to the next.
     */
    private static IWmAuditingAdministrator admin;

    @BeforeClass
    public static void start() throws Exception {
        admin = AuditTestSupport.admin();
        // auditing.xml is the copy that AuditTestSupport wrote under its temporary config root,
        // with log paths rewritten to point into that root.
        admin.configure("auditing.xml", AuditTestSupport.CTX);
        assertTrue(admin.startAuditing());
    }

    /**
     * All logging in these tests goes through this helper, so every logger has a context pushed
     * before its first record.
     */
    private static IWmAuditLogger logger(String name) {
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger(name);
        l.pushContext();
        return l;
    }

    @Test
    public void a_namesAdminsAndStatistics() throws Exception {
        // The name arrays have no fixed order, so they are sorted before comparing.
        assertEquals(Arrays.asList("AsyncLogger", "SyncLogger"), sorted(admin.getLoggerNames()));
        assertEquals(Arrays.asList("AuditQueue", "GuaranteedRetryQueue", "VolatileRetryQueue"), sorted(admin.getQueueNames()));
        assertEquals(Arrays.asList("AuditDir", "AuditFile", "FailedAuditLog"), sorted(admin.getDestinationNames()));
        // The URI string is built from ROOT in the same way the configuration's paths were
        // rewritten.
        assertEquals(Arrays.asList("AsyncLogger"), admin.getLoggerNamesForURIString("dir:" + ROOT.getPath() + "/logs/dir"));
        // The count is read before logging, so the check holds no matter how many records reached
        // AuditFile earlier.
        final long before = admin.getAuditDestinationAdmin("AuditFile").getNumberOfRecordsLogged();
        // The expected count is checked straight away with no waiting, so SyncLogger must have
        // written both records before returning.
        logger("SyncLogger").logRecord(new com.talrero.sc.auditing.api.IWmAuditRecord[] {order("S-1", 1), order("S-2", 2)});
        assertEquals(before + 2, admin.getAuditDestinationAdmin("AuditFile").getNumberOfRecordsLogged());
        assertEquals(1000, admin.getAuditQueueAdmin("AuditQueue").getMaxQueueSize());
        try {
            admin.getLoggerNamesForURIString("");
            fail();
        } catch (IllegalArgumentException e) {
            // An empty URI is refused with a non-empty message.
            assertTrue(e.getMessage().length() > 0);
        }
    }

    @Test
    public void b_failFastHoldsEventsInTheQueueUntilCleared() throws Exception {
        final IWmAuditLogger l = logger("AsyncLogger");
        final IWmAuditQueueAdmin q = admin.getAuditQueueAdmin("AuditQueue");
        ((IWmFailableDestinationLogger) l).setFailFast(true);
        try {
            Thread.sleep(300); // the worker ends its current read (timeout 100 ms)
            // With fail-fast on, the worker is expected not to write the record. After 500 ms it
            // is still counted in the queue and is absent from the files.
            l.logRecord(order("HELD-1", 1));
            Thread.sleep(500);
            assertEquals(1, q.getNumEventsInQueue());
            assertFalse(AuditTestSupport.readAll(new File(ROOT, "logs/dir"), "AUDIT_ORDERS").contains("HELD-1"));
        } finally {
            ((IWmFailableDestinationLogger) l).setFailFast(false);
        }
        // Once fail-fast is off, the held record is delivered. await polls for up to 10 s, and the
        // queue is empty afterwards.
        assertTrue(await(new File(ROOT, "logs/dir"), "AUDIT_ORDERS", "HELD-1").contains("HELD-1"));
        assertEquals(0, q.getNumEventsInQueue());
    }

    @Test
    public void c_stopLeavesNoWorkerThreadsAndRestartDelivers() throws Exception {
        final IWmAuditLogger held = logger("AsyncLogger");
        ((IWmFailableDestinationLogger) held).setFailFast(true);
        try {
            Thread.sleep(300); // the worker ends its current read (timeout 100 ms)
            held.logRecord(order("DRAIN-1", 1));
            held.logRecord(order("DRAIN-2", 2));
            assertTrue(admin.shutdownAuditing()); // the stopping worker drains the queue
        } finally {
            ((IWmFailableDestinationLogger) held).setFailFast(false);
        }
        // The files are read without polling, so both records must already be written by the time
        // shutdown returns.
        final String drained = AuditTestSupport.readAll(new File(ROOT, "logs/dir"), "AUDIT_ORDERS");
        assertTrue(drained.contains("DRAIN-1") && drained.contains("DRAIN-2"));
        assertFalse(admin.isAuditingStarted());
        // The pause gives worker threads time to finish exiting before the threads are listed.
        Thread.sleep(200);
        for (final Thread t : Thread.getAllStackTraces().keySet()) {
            // pool-N-thread-M is the naming of the default Executors thread factory. No such
            // thread may still be alive and non-daemon after shutdown.
            assertFalse(t.getName(), t.isAlive() && !t.isDaemon() && t.getName().startsWith("pool-"));
        }
        // Adding and starting a queue on a stopped system must not throw.
        try {
            ((WmAuditingImpl) admin).addAndStartNewQueue(admin.getConfiguration().getQueues()[0]);
        } catch (WmAuditException e) {
            fail("a stopped system ignores added parts");
        }
        assertTrue(admin.startAuditing());
        logger("AsyncLogger").logRecord(order("AGAIN-1", 1));
        assertTrue(await(new File(ROOT, "logs/dir"), "AUDIT_ORDERS", "AGAIN-1").contains("AGAIN-1"));
        // d_ configures and starts again from this killed state.
        assertTrue(((WmAuditingImpl) admin).killAuditing());
    }

    @Test
    public void d_aNewServerIdAfterKillReachesNewRecords() throws Exception {
        // The new file differs only in its server id, so records logged after reconfiguring show
        // which configuration is active.
        final File aud = new File(ROOT, "config/auditing");
        AuditTestSupport.write(new File(aud, "killed.xml"),
                AuditTestSupport.read(new File(aud, "auditing.xml")).replace(">server1<", ">server9<"));
        admin.configure("killed.xml", AuditTestSupport.CTX);
        assertTrue(admin.startAuditing());
        final com.talrero.sc.auditing.api.IWmAuditRecord r = order("K-1", 1);
        logger("SyncLogger").logRecord(r);
        final String file = await(new File(ROOT, "logs"), "audit", r.getMessageId());
        // The record line must hold the message id followed by the new server id, each closed by a
        // | separator.
        assertTrue(file, file.contains("|" + r.getMessageId() + "|server9|"));
    }

    /**
     * Sorts the given array in place, then wraps it as a list.
     */
    private static java.util.List<String> sorted(String[] a) {
        Arrays.sort(a);
        return Arrays.asList(a);
    }
}
