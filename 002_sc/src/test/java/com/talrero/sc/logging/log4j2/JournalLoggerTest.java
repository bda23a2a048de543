/*
 * Checks the journal logger built by WmLoggerFactory: message keys looked up in a resource bundle,
 * and component, subcomponent, key and code fields written by the project's pattern converters. It
 * also covers level control and the changes Log4j2ConfigurationTools makes to live loggers. Each
 * test attaches capture appenders that format events into out and compares out with the expected
 * lines. JUnit 4 makes a new test object for every test method, so out starts empty in each test.
 */
package com.talrero.sc.logging.log4j2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrero.sc.logging.log4j2.logger.LogMessageContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;
import com.talrero.sc.logging.log4j2.util.Log4j2ConfigurationTools;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.filter.AbstractFilterable;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.Test;

public class JournalLoggerTest {
    /**
     * Base name of the bundle that holds the JL.0007 text. The expected lines show that this text
     * takes a name and a count.
     */
    private static final String BUNDLE = "com.talrero.sc.logging.journal";
    private final List<String> out = new ArrayList<>();

    /** An appender writing the journal fields through 002's pattern converters into out. */
    private Appender capture(String name) {
        // The expected lines show that %scgMsgCode{6} pads the code to six digits (000007 for
        // JL.0007). %ex{short.message} adds only the exception's message, " boom".
        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern("[%scgComp.%scgSubComp.%scgMsgKey %scgMsgCode{6}] %level: %m%ex{short.message}").build();
        // No filter is given, so every event the logger passes on reaches append.
        AbstractAppender a = new AbstractAppender(name, null, layout, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent e) {
                out.add(layout.toSerializable(e));
            }
        };
        // Log4j2 only delivers events to an appender once it has been started.
        a.start();
        return a;
    }

    @Test
    public void keyedLinesAreLocalizedAndFollowSetLevel() {
        WmJournalLogger log = WmLoggerFactory.getInstance().create(BUNDLE, getClass().getClassLoader(), "COMP", "sub");
        // The appender is attached at INFO, so the debug call below produces no line.
        Log4j2ConfigurationTools.addAppender(log.getLoggerName(), capture("jl"), Level.INFO);
        log.info("JL.0007", new Object[] {"svc", 3});
        log.error("JL.0007", new Object[] {"db", 0}, new IllegalStateException("boom"));
        // The overload that takes a LogMessageContext gives the same line as the one without it.
        log.error("JL.0007", new Object[] {"ctx", 1}, new IllegalStateException("boom"), LogMessageContext.getInstance());
        log.debug("JL.0007", new Object[] {"dbg", 1});
        // After setLevel(WARN), the next info call is dropped, while the warn call still gets
        // through.
        log.setLevel(Level.WARN);
        log.info("JL.0007", new Object[] {"hidden", 0});
        log.warn("JL.0007", new Object[] {"net", 2});
        assertEquals(Arrays.asList("[COMP.sub.JL.0007 000007] INFO: Started svc with 3 items",
                "[COMP.sub.JL.0007 000007] ERROR: Started db with 0 items boom",
                "[COMP.sub.JL.0007 000007] ERROR: Started ctx with 1 items boom",
                "[COMP.sub.JL.0007 000007] WARN: Started net with 2 items"), out);
    }

    @Test
    public void withoutBundleOrAsStringTheKeyIsTheTextAlsoOnAdditionalLoggers() {
        WmJournalLogger log = WmLoggerFactory.getInstance().create(null, null, "COMP", "nob", new String[] {"jl.extra"});
        Log4j2ConfigurationTools.addAppender(log.getLoggerName(), capture("nob"), Level.INFO);
        Log4j2ConfigurationTools.addAppender("jl.extra", capture("extra"), Level.INFO);
        // With no bundle, the text is used as both key and message. jl.extra is an additional
        // logger with its own capture appender, so this one warn yields two identical lines.
        log.warn("disk full");
        WmJournalLogger keyed = WmLoggerFactory.getInstance().create(BUNDLE, null, "COMP", "str");
        Log4j2ConfigurationTools.addAppender(keyed.getLoggerName(), capture("str"), Level.INFO);
        // infoString takes its argument as plain text even when a bundle is present. The key and
        // code fields therefore show UnknownKey, while the message stays JL.0007.
        keyed.infoString("JL.0007");
        assertEquals(Arrays.asList("[COMP.nob.disk full disk full] WARN: disk full",
                "[COMP.nob.disk full disk full] WARN: disk full",
                "[COMP.str.UnknownKey UnknownKey] INFO: JL.0007"), out);
    }

    @Test
    public void nullKeyIsRefusedWithTheBundlesText() {
        try {
            // The cast selects the warn(String) overload. The null key is refused with a message
            // taken from the bundle.
            WmLoggerFactory.getInstance().create(BUNDLE, null, "COMP", "nul").warn((String) null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("The journal log message key must not be null.", e.getMessage());
        }
    }

    @Test
    public void toolsWithoutContextChangeTheLoggersInUse() {
        // The change applies to the running configuration, so a logger fetched from LogManager
        // sees DEBUG at once.
        Log4j2ConfigurationTools.setLoggerLevel("jl.lvl", Level.DEBUG, true);
        assertTrue(LogManager.getLogger("jl.lvl").isDebugEnabled());
        Log4j2ConfigurationTools.addAppender("jl.t", capture("t"), Level.INFO);
        // The expected list shows that the regex must match the whole logger name. jl.t.child,
        // which falls under jl.t's settings, is dropped.
        Log4j2ConfigurationTools.addFilterToLogger("jl.t", "jl\\.t", null, null, null);
        LogManager.getLogger("jl.t").info("kept");
        LogManager.getLogger("jl.t.child").info("denied");
        Log4j2ConfigurationTools.removeAppender("jl.t", "t");
        // After the appender is removed, nothing more reaches out, so the list holds only "kept".
        LogManager.getLogger("jl.t").info("after removal");
        // Events from a plain Log4j2 logger print the journal fields as none.
        assertEquals(Arrays.asList("[none.none.none none] INFO: kept"), out);
    }

    @Test
    public void configurationNamesWmLoggerFilter() throws Exception {
        // A separate LoggerContext built from the test resource keeps this configuration apart
        // from the shared one. It is stopped in finally.
        LoggerContext ctx = new LoggerContext("wmf", null, getClass().getResource("/com/talrero/sc/logging/wmfilter.xml").toURI());
        ctx.start();
        try {
            // This is the filter the configuration places on appender C. The built events carry
            // only a logger name, so the two results differ only in that name.
            Filter f = ((AbstractFilterable) ctx.getConfiguration().getAppender("C")).getFilter();
            assertEquals(Filter.Result.NEUTRAL, f.filter(Log4jLogEvent.newBuilder().setLoggerName("app.x").build()));
            assertEquals(Filter.Result.DENY, f.filter(Log4jLogEvent.newBuilder().setLoggerName("other").build()));
        } finally {
            ctx.stop();
        }
    }
}
