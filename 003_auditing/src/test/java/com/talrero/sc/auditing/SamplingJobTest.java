/*
 * Captures the component's log messages with a log4j appender added to one logger configuration.
 * It then checks event sampling on a synchronous logger and the fill warning of a volatile queue
 * limited to four events. Both tests match exact message text collected in LOGGED.
 */
package com.talrero.sc.auditing;

import static com.talrero.sc.auditing.AuditTestSupport.FAILED;
import static com.talrero.sc.auditing.AuditTestSupport.RETRY_QUEUES;
import static com.talrero.sc.auditing.AuditTestSupport.ROLL;
import static com.talrero.sc.auditing.AuditTestSupport.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.logger.IWmFailableDestinationLogger;
import com.talrero.sc.auditing.sampling.CachingSampleListener;
import com.talrero.sc.auditing.sampling.SamplingDataResult;
import com.talrero.sc.auditing.sampling.SamplingManager;

/** Job 7: event sampling, and the queue capacity warnings. */
public class SamplingJobTest {
    private static IWmAuditingAdministrator admin;
    /**
     * A thread-safe list, since messages may be appended while a test streams over it.
     */
    private static final List<String> LOGGED = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // The appender keeps only the formatted message text; it is started before being attached.
        final AbstractAppender app = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent e) {
                LOGGED.add(e.getMessage().getFormattedMessage());
            }
        };
        app.start();
        final LoggerContext lc = (LoggerContext) LogManager.getContext(false);
        // Attaching at INFO and then calling updateLoggers applies the change to loggers that
        // already exist.
        lc.getConfiguration().getLoggerConfig("WEBMETHODS").addAppender(app, Level.INFO, null);
        lc.updateLoggers();
        AuditTestSupport.config("sampling.xml", "<logDestinations>" + FAILED
                + "<logDestination><name>AuditFile</name><uri>file:logs/sampled.log</uri>" + ROLL + "</logDestination>"
                + "</logDestinations><queues>" + RETRY_QUEUES
                + "<queue><name>SmallQueue</name><type>volatile</type><destination>AuditFile</destination>"
                + "<max-size>4</max-size></queue></queues><loggers>"
                + "<logger><name>SyncLogger</name><destination>AuditFile</destination></logger>"
                + "<logger><name>SmallLogger</name><queue>SmallQueue</queue></logger></loggers>");
        admin = AuditTestSupport.admin();
        admin.configure("sampling.xml", AuditTestSupport.CTX);
        assertTrue(admin.startAuditing());
    }

    @AfterClass
    public static void stop() {
        admin.shutdownAuditing();
    }

    @Test
    public void samplesCountAndSizeTheLoggedEvents() throws Exception {
        final SamplingManager mgr = new SamplingManager(admin);
        final CachingSampleListener listener = new CachingSampleListener();
        mgr.registerListener(listener);
        // Sampling a logger succeeds once; a second start for the same logger and a start for an
        // unknown logger both return false.
        assertTrue(mgr.startSampling("SyncLogger", 1, 1));
        assertFalse("a logger is sampled once", mgr.startSampling("SyncLogger", 1, 1));
        assertFalse("unknown logger", mgr.startSampling("NoSuchLogger", 1, 1));
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("SyncLogger");
        l.pushContext();
        l.logRecord(order("S-off", 0)); // sampling starts with an "off" second
        // Sleeping past one second moves sampling out of the off second, so only the three records
        // logged after it are counted.
        Thread.sleep(1100);
        for (int i = 0; i < 3; i++) {
            l.logRecord(order("S-" + i, i));
        }
        Thread.sleep(300);
        mgr.stopAllSampling(); // reports the open sample
        final SamplingDataResult r = listener.getSamples().get(0);
        assertEquals(3, r.getEventsCount());
        assertTrue(r.getMinimumEventsSize() > 0 && r.getMinimumEventsSize() <= r.getMaximumEventsSize());
        // The average may be rounded, so the total is compared with three averages within a delta
        // of 3.
        assertEquals(3 * r.getAverageEventsSize(), r.getTotalEventsSize(), 3);
        assertTrue(mgr.formatResult(r), mgr.formatResult(r).startsWith("Sampling of logger SyncLogger"));
        // The formatted result must also appear among the captured log messages, so stopping
        // reports the sample to the log.
        assertTrue(LOGGED.contains(mgr.formatResult(r)));
    }

    @Test
    public void aFillingQueueIsReported() throws Exception {
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("SmallLogger");
        l.pushContext();
        ((IWmFailableDestinationLogger) l).setFailFast(true);
        // Fail-fast holds the queue worker, so the three records stay queued; three of a maximum
        // of four is the 75 percent asserted at the end.
        try {
            Thread.sleep(300); // the worker ends its current read (timeout 50 ms) and holds
            for (int i = 0; i < 3; i++) {
                l.logRecord(order("Q-" + i, i));
            }
            // Polls up to 20 times at 100 ms for any fill warning. Fail-fast is turned off in
            // finally so the logger returns to normal delivery.
            for (int i = 0; i < 20 && LOGGED.stream().noneMatch(m -> m.contains("percent full")); i++) {
                Thread.sleep(100);
            }
        } finally {
            ((IWmFailableDestinationLogger) l).setFailFast(false);
        }
        assertTrue(LOGGED.toString(), LOGGED.stream().anyMatch(m -> m.equals("Queue SmallQueue is 75 percent full")));
    }
}
