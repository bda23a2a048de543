/*
 * Starts a second JVM running main, with the same class path and test root. main queues one record
 * in the guaranteed AuditQueue with delivery held, then halts. The child's exit status is 0 only
 * if exactly one event was queued. The parent then starts the component on the same configuration
 * and waits for the record to reach the directory destination.
 */
package com.talrero.sc.auditing;

import static com.talrero.sc.auditing.AuditTestSupport.ROOT;
import static com.talrero.sc.auditing.AuditTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.logger.IWmFailableDestinationLogger;

/** Job 2: an event in a guaranteed queue outlives a crash of the JVM that queued it. */
public class GuaranteedQueueRestartTest {

    /** The crashing host: queues one event with delivery held (fail-fast), then halts. */
    public static void main(String[] args) throws Exception {
        final IWmAuditingAdministrator admin = AuditTestSupport.admin();
        admin.configure("auditing.xml", AuditTestSupport.CTX);
        admin.startAuditing();
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("AsyncLogger");
        ((IWmFailableDestinationLogger) l).setFailFast(true);
        // Gives the queue worker time to end its current read and hold before the record is
        // queued, so the event stays in the queue.
        Thread.sleep(300);
        l.pushContext();
        l.logRecord(AuditTestSupport.order("KEPT-1", 1));
        // halt ends the JVM without running shutdown hooks, so the queue gets no normal shutdown,
        // as in a crash.
        Runtime.getRuntime().halt(admin.getAuditQueueAdmin("AuditQueue").getNumEventsInQueue() == 1 ? 0 : 1);
    }

    @Test
    public void theNextStartDeliversIt() throws Exception {
        final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Daudit.test.root=" + ROOT, getClass().getName()).inheritIO().start();
        assertEquals(0, p.waitFor());
        final IWmAuditingAdministrator admin = AuditTestSupport.admin();
        admin.configure("auditing.xml", AuditTestSupport.CTX);
        admin.startAuditing();
        assertTrue(await(new File(ROOT, "logs/dir"), "AUDIT_ORDERS", "KEPT-1").contains("KEPT-1"));
        admin.shutdownAuditing();
    }
}
