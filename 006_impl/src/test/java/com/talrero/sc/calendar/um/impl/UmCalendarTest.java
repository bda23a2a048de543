/*
 * Runs the calendar manager over the UM transport. start learns a free local port for the broker
 * address, and sets the JNDI provider URL, cluster id and UM password. It then selects UM and
 * starts a local server. The tests store, look up, list and delete calendars, and check that one
 * conversation keeps every call with a single responder. A last test checks that a command failing
 * on the server arrives as CalendarException.
 */
package com.talrero.sc.calendar.um.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.CalendarSystemFactory;
import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.ICalendarSystem;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.PeriodEvent;
import com.talrero.sc.calendar.Transport;
import com.talrero.sc.calendar.Workday;
import com.talrero.sc.stubs.server.StandInServer;
import com.talrero.sc.stubs.server.UmResponder;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UmCalendarTest {
    private static StandInServer server;
    private static String folder;
    private static String broker;

    @BeforeClass
    public static void start() throws Exception {
        PortalSystem.main(new String[0]);
        // Creates the dir.admin.user account, giving it password x.
        PortalSystem.seed(new ByteArrayInputStream("user.dir.admin.user.password=x\n".getBytes()));
        folder = PortalSystem.getPortalSystem().acquireURI("calendars.folder").toString();
        // The socket is bound to port 0 and closed at once; only the chosen port number is kept
        // for the broker address.
        try (ServerSocket s = new ServerSocket(0)) {
            broker = "127.0.0.1:" + s.getLocalPort();
        }
        // The JNDI URL uses the nsp scheme; UmResponder below reaches the same host and port with
        // tcp.
        System.setProperty("com.talrero.sc.mws.jndiProviderUrl", "nsp://" + broker);
        System.setProperty("com.talrero.sc.mws.clusterId", "test");
        System.setProperty("com.talrero.sc.mws.um.password", "pw");
        System.setProperty("com.talrero.cds.remote.transport.protocols", "UM");
        server = new StandInServer(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void storesLooksUpListsAndDeletesOverTheBroker() throws Exception {
        ICalendarSystem cs = CalendarSystemFactory.getCalendarSystem();
        assertEquals(Transport.UM, cs.getTransport());
        // The manager is AutoCloseable; try-with-resources closes its broker connection.
        try (ICalendarManager cm = cs.getCalendarManager()) {
            List<Event> events = new ArrayList<>();
            // The busy period runs from the epoch to one hour later, stored in the UTC calendar.
            events.add(new PeriodEvent("Busy", "Meeting", new Date(0), new Date(3600000)));
            List<Workday> days = new ArrayList<>();
            // One Monday span, 8:30 to 16:30.
            days.add(new Workday(2, 8, 30, 16, 30));
            IWorkdayCalendar cal = cs.getCalendarBuilder().createWorkdayCalendar(null, "um", "Over UM", "UTC",
                    events, days);
            cm.storeCalendar(folder, cal);
            cm.setDefaultCalendarID(cal.getID());
            assertEquals(cal.getID(), cm.getDefaultCalendarID());
            // The calendar read back over the broker equals the original by its base fields.
            assertEquals(cal, cm.getCalendarByAlias("um"));
            assertEquals(1, cm.listCalendars(folder).size());
            cm.deleteCalendar(cal.getID());
            assertNull(cm.getCalendarByID(cal.getID()));
        }
    }

    @Test
    public void aConversationStaysWithTheServerThatFirstAnswered() throws Exception {
        ICalendarManager cm = CalendarSystemFactory.getCalendarSystem(Transport.UM).getCalendarManager();
        // A second responder joins the same cluster "test", so two servers can answer.
        try (UmResponder other = new UmResponder("tcp://" + broker, "test", "other")) {
            cm.beginConversation();
            for (int i = 0; i < 6; i++) {
                cm.getDefaultCalendarID();
            }
            cm.endConversation();
            // All six calls in the conversation go to one server, so the other responder handled
            // either none or all six, never a split.
            assertTrue(other.getHandled() == 0 || other.getHandled() == 6);
        } finally {
            // This manager is outside the try-with-resources, so it is closed here.
            cm.close();
        }
    }

    @Test
    public void aFailedCommandComesBackAsAnError() throws Exception {
        try (ICalendarManager cm = CalendarSystemFactory.getCalendarSystem(Transport.UM).getCalendarManager()) {
            cm.listCalendars("no.such.folder");
            fail("listed a folder that does not exist");
        } catch (CalendarException expected) {
            // The server's error text is carried into the CalendarException message.
            assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid id specified: no.such.folder"));
        }
    }
}
