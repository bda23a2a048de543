/*
 * Runs the calendar manager over the REST transport against a local server on a free port. start
 * starts the portal, and seeds the user WEBM_CLUSTERUSER with the password that clientPassword
 * also names. It then points frontEndUrl at the server and selects REST before any test asks the
 * factory for a system. The tests store, read, evaluate and delete calendars remotely. The last
 * one restarts the server to check that the client signs in again, and that a wrong password
 * fails.
 */
package com.talrero.sc.calendar.rest.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.CalendarSystemFactory;
import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.Holiday;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.ICalendarSystem;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.Transport;
import com.talrero.sc.calendar.Workday;
import com.talrero.sc.calendar.impl.WorkdayCalendar;
import com.talrero.sc.stubs.server.StandInServer;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestCalendarTest {
    private static StandInServer server;
    private static String folder;

    @BeforeClass
    public static void start() throws Exception {
        PortalSystem.main(new String[0]);
        // The seeded password pw must match the clientPassword property below, or sign-in fails.
        PortalSystem.seed(new ByteArrayInputStream("user.WEBM_CLUSTERUSER.password=pw\n".getBytes()));
        folder = PortalSystem.getPortalSystem().acquireURI("calendars.folder").toString();
        // Port 0 lets the system pick a free port, which frontEndUrl then uses.
        server = new StandInServer(0);
        System.setProperty("com.talrero.sc.mws.frontEndUrl", "http://127.0.0.1:" + server.getPort());
        System.setProperty("com.talrero.sc.mws.clientPassword", "pw");
        // Makes the factory's default choice REST, which the first test asserts.
        System.setProperty("com.talrero.cds.remote.transport.protocols", "REST");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    static Date at(String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return f.parse(s);
    }

    @Test
    public void storesLooksUpListsAndDeletesOverRest() throws Exception {
        ICalendarSystem cs = CalendarSystemFactory.getCalendarSystem();
        assertEquals(Transport.REST, cs.getTransport());
        ICalendarManager cm = cs.getCalendarManager();
        List<Workday> days = new ArrayList<>();
        for (int d = 2; d <= 6; d++) {
            days.add(new Workday(d, 9, 0, 17, 0));
        }
        List<Event> events = new ArrayList<>();
        events.add(new Holiday("Labour Day", at("2024-05-01 00:00"), 1));
        IWorkdayCalendar cal = cs.getCalendarBuilder().createWorkdayCalendar(null, "rest", "Over REST", "Europe/Berlin",
                events, days);
        cm.storeCalendar(folder, cal);
        cm.setDefaultCalendarID(cal.getID());
        assertEquals(cal.getID(), cm.getDefaultCalendarID());

        IWorkdayCalendar read = (IWorkdayCalendar) cm.getCalendarByAlias("rest");
        // The calendar survives the round trip with equal id, type, alias, name and time zone.
        assertEquals(cal, read);
        // Tuesday holds the start time, Wednesday is the holiday
        assertEquals(at("2024-05-03 17:00"),
                cs.getCalendarEvaluator(at("2024-04-30 11:00"), read).addWorkdays(at("2024-04-30 11:00"), 2));
        assertEquals(1, cm.listCalendars(folder).size());

        cm.deleteCalendar(cal.getID());
        // After deletion, the id lookup returns null instead of throwing.
        assertNull(cm.getCalendarByID(cal.getID()));
        assertEquals(0, cm.listCalendars(folder).size());
    }

    @Test
    public void storesTheInProcessFactoryCalendarOverRest() throws Exception {
        ICalendarManager cm = CalendarSystemFactory.getCalendarSystem(Transport.REST).getCalendarManager();
        IWorkdayCalendar cal = WorkdayCalendar.create247WorkCalendar();
        cm.storeCalendar(folder, cal);
        // A 24/7 calendar from the in-process factory stores over REST and keeps its name
        // calendar_24/7.
        assertEquals("calendar_24/7", cm.getCalendarByID(cal.getID()).getName());
        cm.deleteCalendar(cal.getID());
    }

    @Test
    public void signsInAgainWhenTheSessionIsGoneAndFailsOnAWrongPassword() throws Exception {
        ICalendarManager cm = CalendarSystemFactory.getCalendarSystem(Transport.REST).getCalendarManager();
        // This first call signs in and opens a pooled connection to the current server.
        cm.getDefaultCalendarID();
        int port = server.getPort();
        server.close();
        // A new server on the same port has no record of the earlier session.
        server = new StandInServer(port);
        Thread.sleep(2100); // the client checks idle pooled connections after 2 s
        cm.getDefaultCalendarID(); // answered 401, signed in again

        System.setProperty("com.talrero.sc.mws.clientPassword", "wrong");
        try {
            // A fresh manager signs in with the wrong password and must raise CalendarException.
            CalendarSystemFactory.getCalendarSystem(Transport.REST).getCalendarManager().getDefaultCalendarID();
            fail("signed in with a wrong password");
        } catch (CalendarException expected) {
        } finally {
            // The password is restored even on failure, so later tests still sign in.
            System.setProperty("com.talrero.sc.mws.clientPassword", "pw");
        }
    }
}
