/*
 * Runs the auditing component end to end through queues whose provider is UniversalMessaging,
 * backed by one broker session inside this JVM. start opens the session and binds a data source
 * for it under java:umDS in the test JNDI context. It then writes a configuration with three
 * queues using that provider and starts auditing. stop shuts auditing down and then closes the
 * session. Each test logs through one configured logger and waits for the record's text to appear
 * in the output under logs.
 */
package com.talrero.sc.auditing;

import static com.talrero.sc.auditing.AuditTestSupport.FAILED;
import static com.talrero.sc.auditing.AuditTestSupport.RETRY_QUEUES;
import static com.talrero.sc.auditing.AuditTestSupport.ROLL;
import static com.talrero.sc.auditing.AuditTestSupport.ROOT;
import static com.talrero.sc.auditing.AuditTestSupport.await;
import static com.talrero.sc.auditing.AuditTestSupport.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.talrero.sc.auditing.api.queue.IWmAuditUMDataSource;
import com.talrero.sc.auditing.api.queue.IWmAuditUMSession;
import com.talrero.sc.auditing.logger.IWmFailableDestinationLogger;

/** Job 2 with UniversalMessaging queues, on an ActiveMQ broker embedded in this JVM. */
public class UmQueueJobTest {
    /**
     * Shared by start, every test and stop; set only after the configuration has been applied.
     */
    private static IWmAuditingAdministrator admin;
    /**
     * The data source's lambda reads this field when it is called, so start must open the session
     * before auditing starts.
     */
    private static nSession session;

    /** The host's data source: one session on the broker, handed to every caller. */
    static class BrokerDataSource implements IWmAuditUMDataSource {
        /**
         * The reconnect flag is ignored; every call returns a new wrapper around the same shared
         * session.
         */
        @Override
        public IWmAuditUMSession getAuditUMSession(boolean reconnect) {
            return () -> session;
        }

        /**
         * Nothing is released here, because the shared session is closed only in stop.
         */
        @Override
        public void returnAuditUMSession(IWmAuditUMSession s) {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The broker runs in-process with persistence and JMX turned off, so no queued data
        // outlives the test run.
        session = nSessionFactory.create(new nSessionAttributes("vm://audit?broker.persistent=false&broker.useJmx=false"));
        session.init();
        // The java: subcontext must exist before java:umDS can be bound inside it.
        AuditTestSupport.CTX.createSubcontext("java:");
        AuditTestSupport.CTX.bind("java:umDS", new BrokerDataSource());
        // One provider fragment, reused by all three queues, points them at the bound data source.
        final String um = "<provider><name>UniversalMessaging</name><uri>java:umDS</uri></provider>";
        // UmQueue and UmSmall both write to the AuditDir directory, and UmSmall holds at most one
        // event. UmBroken targets the test:broken destination, with 2 retries 10 ms apart.
        AuditTestSupport.config("um.xml", "<logDestinations>" + FAILED
                + "<logDestination><name>AuditDir</name><uri>dir:logs/umdir</uri>" + ROLL + "</logDestination>"
                + "<logDestination><name>Broken</name><uri>test:broken</uri></logDestination>"
                + "</logDestinations><queues>" + RETRY_QUEUES
                + "<queue><name>UmQueue</name><type>guaranteed</type><destination>AuditDir</destination>" + um + "</queue>"
                + "<queue><name>UmBroken</name><type>guaranteed</type><destination>Broken</destination>"
                + "<num-retries>2</num-retries><backoff-millisecs>10</backoff-millisecs>" + um + "</queue>"
                + "<queue><name>UmSmall</name><type>guaranteed</type><destination>AuditDir</destination>"
                + "<max-size>1</max-size>" + um + "</queue>"
                + "</queues><loggers>"
                + "<logger><name>UmLogger</name><queue>UmQueue</queue></logger>"
                + "<logger><name>BrokenLogger</name><queue>UmBroken</queue></logger>"
                + "<logger><name>SmallLogger</name><queue>UmSmall</queue></logger>"
                + "</loggers>");
        admin = AuditTestSupport.admin();
        admin.configure("um.xml", AuditTestSupport.CTX);
        // startAuditing must report success, or every test in the class would only time out
        // waiting for output.
        assertTrue(admin.startAuditing());
    }

    @AfterClass
    public static void stop() {
        // Auditing stops first, while the session its queues read from is still open.
        admin.shutdownAuditing();
        nSessionFactory.close(session);
    }

    @Test
    public void recordsPassThroughTheBrokerQueueToTheDestination() throws Exception {
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("UmLogger");
        l.pushContext();
        final IWmAuditRecord r = order("UM-1", 1);
        l.logRecord(r);
        // The file found under logs/umdir must carry the record's generated message id, not only
        // its order text.
        assertTrue(await(new File(ROOT, "logs/umdir"), "AUDIT_ORDERS", "UM-1").contains(r.getMessageId()));
    }

    @Test
    public void theReaderCountCanBeSetWhileTheQueueIsStopped() throws Exception {
        // The reader count is changed only while the queue is stopped; the finally block restarts
        // it even if the setter throws, so later tests get a running queue.
        final IWmAuditQueueAdmin q = admin.getAuditQueueAdmin("UmQueue");
        q.stop();
        try {
            q.setReaderThreadsCount(2);
        } finally {
            q.start();
        }
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("UmLogger");
        l.pushContext();
        l.logRecord(order("UM-COUNT-2", 2));
        assertTrue(await(new File(ROOT, "logs/umdir"), "AUDIT_ORDERS", "UM-COUNT-2").contains("UM-COUNT-2"));
    }

    @Test
    public void aFullChannelSendsTheEventToTheLocalQueue() throws Exception {
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("SmallLogger");
        l.pushContext();
        ((IWmFailableDestinationLogger) l).setFailFast(true);
        try {
            Thread.sleep(300); // the workers end their current reads and hold
            l.logRecord(order("FULL-1", 1));
            l.logRecord(order("FULL-2", 2)); // the channel holds 1 event
            // With max-size 1, FULL-1 fills the UmSmall channel, so FULL-2 goes to the
            // UmSmall-LOCAL queue; each holds exactly one event.
            assertEquals(1, admin.getAuditQueueAdmin("UmSmall").getNumEventsInQueue());
            assertEquals(1, admin.getAuditQueueAdmin("UmSmall-LOCAL").getNumEventsInQueue());
        } finally {
            ((IWmFailableDestinationLogger) l).setFailFast(false);
        }
        // Once fail-fast is off, both records still reach the AuditDir output, including the one
        // sent to the local queue.
        assertTrue(await(new File(ROOT, "logs/umdir"), "AUDIT_ORDERS", "FULL-1").contains("FULL-1"));
        assertTrue(await(new File(ROOT, "logs/umdir"), "AUDIT_ORDERS", "FULL-2").contains("FULL-2"));
    }

    @Test
    public void aRejectedEventIsRedeliveredThenFailedOver() throws Exception {
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("BrokenLogger");
        l.pushContext();
        // The Broken destination rejects the event; after UmBroken's 2 retries, the record must
        // show up in a file matched by "failed" under logs.
        l.logRecord(order("UM-LOST-2", 2));
        assertTrue(await(new File(ROOT, "logs"), "failed", "UM-LOST-2").contains("UM-LOST-2"));
    }
}
