/*
 * Tests the in-process calendar system: choosing a transport once the portal runs, and work-time
 * arithmetic with holidays and personal busy periods. It also covers storing, finding and deleting
 * calendars through the host folder, and listing a user's personal events. officeHours builds a
 * Monday-to-Friday calendar with spans 9-12 and 13-17 and a one-day Labour Day holiday. Dates are
 * parsed in Europe/Berlin unless a test passes the JVM default zone.
 */
package com.talrero.sc.calendar.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrero.caf.faces.data.calendar.ICalendarEvent;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.dir.IPrincipalAttributeBizPolicy;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.CalendarSystemFactory;
import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.Holiday;
import com.talrero.sc.calendar.ICalendarEvaluator;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.PeriodEvent;
import com.talrero.sc.calendar.Transport;
import com.talrero.sc.calendar.Workday;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class CalendarTest {

	private static final String TZ = "Europe/Berlin";

	@BeforeClass
	public static void libraryMode() {
		// Set once before any test, so portal and calendar calls in this class see library mode.
		System.setProperty("com.talrero.library.mode", "true");
	}

	private static Date at(String s) throws Exception {
		return at(s, TimeZone.getTimeZone(TZ));
	}

	/**
	 * Parses minute-precision text in the given zone; seconds are always zero.
	 */
	private static Date at(String s, TimeZone tz) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(tz);
		return f.parse(s);
	}

	private static IWorkdayCalendar officeHours(CalendarSystem cs) throws Exception {
		List<Workday> days = new ArrayList<>();
		// Days 2 to 6 are Monday to Friday; each gets two spans, leaving 12:00-13:00 outside
		// working time.
		for (int d = 2; d <= 6; d++) {
			days.add(new Workday(d, 9, 0, 12, 0));
			days.add(new Workday(d, 13, 0, 17, 0));
		}
		List<Event> events = new ArrayList<>();
		events.add(new Holiday("Labour Day", at("2024-05-01 00:00"), 1));
		return cs.getCalendarBuilder().createWorkdayCalendar(null, "office", "Office hours", TZ, events, days);
	}

	/**
	 * Starts the portal and returns the calendars folder URI, which the store tests need; the
	 * transport test calls it after shutting the portal down.
	 */
	private static String folder() throws Exception {
		PortalSystem.main(new String[0]);
		return PortalSystem.getPortalSystem().acquireURI("calendars.folder").toString();
	}

	@Test
	public void choosesTheInProcessSystemOnceThePortalRuns() throws Exception {
		// With the portal down, the factory must refuse to choose a system rather than fall back
		// to one.
		PortalSystem.getPortalSystem().shutdown();
		try {
			CalendarSystemFactory.getCalendarSystem();
			fail("chose a calendar system before the portal ran");
		} catch (CalendarException expected) {
			assertEquals("The portal library is not initialized.", expected.getMessage());
		}
		folder();
		assertEquals(Transport.INPROC, CalendarSystemFactory.getCalendarSystem().getTransport());
	}

	@Test
	public void evaluatesWorkTimeAroundAHoliday() throws Exception {
		CalendarSystem cs = new CalendarSystem();
		ICalendarEvaluator ev = cs.getCalendarEvaluator(at("2024-04-30 11:00"), officeHours(cs));
		assertEquals(at("2024-05-02 17:00"), ev.addWorkdays(at("2024-04-30 11:00"), 2));
		// From 11:00, one hour runs to 12:00, the 12-13 gap is skipped, and two more hours run
		// from 13:00, giving 15:00.
		assertEquals(at("2024-04-30 15:00"), ev.addWorkhours(at("2024-04-30 11:00"), 3));
		// Counting back 90 minutes from 14:00: 60 minutes reach 13:00, the gap is skipped, and 30
		// more from 12:00 give 11:30.
		assertEquals(at("2024-04-30 11:30"), ev.addWorkminutes(at("2024-04-30 14:00"), -90));
		// The next workday after Tuesday skips the Wednesday holiday and spans Thursday 9:00 to
		// 17:00 as one period, across the midday gap.
		assertEquals(new PeriodEvent(at("2024-05-02 09:00"), at("2024-05-02 17:00")),
				ev.getNextWorkday(at("2024-04-30 11:00")));
		assertEquals(4, ev.queryWorkDays(at("2024-04-29 00:00"), at("2024-05-03 00:00")).size());

		// 4 days from Good Friday end on Tuesday 00:00, although summer time begins on the Sunday
		IWorkdayCalendar easter = officeHours(cs);
		// The holiday is added to the list returned by getEvents after the calendar was built, and
		// the evaluator still honours it.
		easter.getEvents().add(new Holiday("Easter", at("2024-03-29 00:00"), 4));
		assertEquals(new PeriodEvent(at("2024-04-02 09:00"), at("2024-04-02 17:00")),
				cs.getCalendarEvaluator(at("2024-03-28 11:00"), easter).getNextWorkday(at("2024-03-28 11:00")));

		// the user is out of the office all Thursday
		List<Event> away = new ArrayList<>();
		// The trip ends at 23:00, so it covers all of Thursday's working spans.
		away.add(new PeriodEvent("Out of the office", "Trip", at("2024-05-02 00:00"), at("2024-05-02 23:00")));
		IWorkdayCalendar user = cs.getCalendarBuilder().createWorkdayCalendar(null, "me", "Me", TZ, away,
				new ArrayList<Workday>());
		ev = cs.getCalendarEvaluator(at("2024-04-30 11:00"), officeHours(cs), user);
		// Combined with the user's trip, Thursday is no longer a workday, so the result moves from
		// Thursday 17:00 to Friday 17:00.
		assertEquals(at("2024-05-03 17:00"), ev.addWorkdays(at("2024-04-30 11:00"), 2));

		ev = cs.getCalendarEvaluator(at("2024-05-04 10:00"), WorkdayCalendar.create247WorkCalendar());
		// On the 24/7 calendar a Saturday counts fully: 10:00 plus 5 hours is 15:00.
		assertEquals(at("2024-05-04 15:00"), ev.addWorkhours(at("2024-05-04 10:00"), 5));
	}

	@Test
	public void userCalendarAloneLeavesOutBusyTime() throws Exception {
		TimeZone local = TimeZone.getDefault();
		List<Event> busy = new ArrayList<>();
		busy.add(new PeriodEvent("Busy", "Meeting", at("2024-04-30 07:00", local), at("2024-04-30 10:00", local)));
		CalendarSystem cs = new CalendarSystem();
		IWorkdayCalendar user = cs.getCalendarBuilder().createWorkdayCalendar(null, "me", "Me", local.getID(), busy,
				new ArrayList<Workday>());
		// A null base calendar leaves the user's calendar alone to decide work time.
		ICalendarEvaluator ev = cs.getCalendarEvaluator(at("2024-04-30 08:00", local), null, user);
		// The meeting ends at 10:00 and work resumes at 10:01, so 30 minutes from 08:00 end at
		// 10:31.
		assertEquals(at("2024-04-30 10:31", local), ev.addWorkminutes(at("2024-04-30 08:00", local), 30));
		List<PeriodEvent> days = ev.queryWorkDays(at("2024-04-30 08:00", local), at("2024-04-30 20:00", local));
		assertEquals(at("2024-04-30 10:01", local), days.get(0).getStartDate());
	}

	@Test
	public void userCalendarAloneCountsBackAndOverLaterDays() throws Exception {
		TimeZone local = TimeZone.getDefault();
		List<Event> busy = new ArrayList<>();
		busy.add(new PeriodEvent("Busy", "Night shift", at("2024-04-30 20:00", local), at("2024-05-01 06:00", local)));
		CalendarSystem cs = new CalendarSystem();
		IWorkdayCalendar user = cs.getCalendarBuilder().createWorkdayCalendar(null, "me", "Me", local.getID(), busy,
				new ArrayList<Workday>());
		ICalendarEvaluator ev = cs.getCalendarEvaluator(at("2024-04-30 12:00", local), null, user);
		assertEquals(at("2024-04-30 11:30", local), ev.addWorkminutes(at("2024-04-30 12:00", local), -30));
		// The workday containing 12:00 starts there and ends at 19:59, one minute before the night
		// shift.
		assertEquals(new PeriodEvent(at("2024-04-30 12:00", local), at("2024-04-30 19:59", local)),
				ev.getWorkday(at("2024-04-30 12:00", local)));
		// 19:00 to 19:59 gives 59 minutes; work resumes at 06:01 the next day, and the remaining
		// 61 minutes end at 07:02.
		assertEquals(at("2024-05-01 07:02", local), ev.addWorkminutes(at("2024-04-30 19:00", local), 120));
	}

	@Test
	public void storesLooksUpAndDeletesThroughTheHost() throws Exception {
		String folder = folder();
		CalendarSystem cs = new CalendarSystem();
		ICalendarManager cm = cs.getCalendarManager("sysadmin");
		IWorkdayCalendar cal = officeHours(cs);
		cm.storeCalendar(folder, cal);
		cm.setDefaultCalendarID(cal.getID());

		IWorkdayCalendar read = (IWorkdayCalendar) cm.getCalendarByAlias("office");
		// The calendar read back equals the original by its base fields, via the value equality in
		// Calendar.
		assertEquals(cal, read);
		assertEquals(cal.getID(), cm.getDefaultCalendarID());
		assertEquals(1, cm.listCalendars(folder).size());
		try {
			// A second calendar with the same alias is rejected, even though it is a new object.
			cm.storeCalendar(folder, officeHours(cs));
			fail("stored a second calendar under the same alias");
		} catch (CalendarException expected) {
			assertEquals("A calendar with alias office already exists.", expected.getMessage());
		}

		read.setName("Renamed");
		// Storing the read calendar again under its existing id updates it in place.
		cm.storeCalendar(folder, read);
		assertEquals("Renamed", cm.getCalendarByID(cal.getID()).getName());

		cm.deleteCalendar(cal.getID());
		// After deletion, lookups by alias return null and the folder lists nothing.
		assertNull(cm.getCalendarByAlias("office"));
		assertEquals(0, cm.listCalendars(folder).size());

		IWorkdayCalendar noAlias = cs.getCalendarBuilder().createWorkdayCalendar(null, null, "No alias", TZ,
				new ArrayList<Event>(), new ArrayList<Workday>());
		cm.storeCalendar(folder, noAlias);
		// A calendar without an alias can be stored, and its alias reads back as null.
		assertNull(cm.getCalendarByID(noAlias.getID()).getAlias());
		cm.deleteCalendar(noAlias.getID());
	}

	@Test
	public void listsAUsersPersonalCalendarEvents() throws Exception {
		String folder = folder();
		// Creates user ann so the principal attribute below has a user to attach to.
		PortalSystem.seed(new ByteArrayInputStream("user.ann.password=x\n".getBytes()));
		CalendarSystem cs = new CalendarSystem();
		List<Event> events = new ArrayList<>();
		events.add(new PeriodEvent("Busy", "Meeting", at("2024-04-30 10:00"), at("2024-04-30 11:00")));
		events.add(new PeriodEvent("Out of the office", "Trip", at("2024-05-02 00:00"), at("2024-05-03 00:00")));
		IWorkdayCalendar mine = cs.getCalendarBuilder().createWorkdayCalendar(null, "ann", "Ann", TZ, events,
				new ArrayList<Workday>());
		cs.getCalendarManager("sysadmin").storeCalendar(folder, mine);
		String ann = "/directory/system/user/ann";
		IPrincipalAttributeBizPolicy pap = (IPrincipalAttributeBizPolicy) ((IBizPolicyManager) PortalSystem
				.getComponentProvider(IBizPolicyManager.class)).getBizPolicy("principalAttribute");
		// The user is linked to the calendar through the userPersonalCalendar attribute, which
		// holds the calendar id.
		pap.modifyPrincipal(null, PortalSystem.getPortalSystem().acquireURI(ann),
				(IThingID) PortalSystem.getPortalSystem().acquireURI("pap.user.calendar"), "userPersonalCalendar",
				mine.getID());

		List<ICalendarEvent> list = new UserCalendarEventProvider(ann).getEventList();
		assertEquals(2, list.size());
		assertFalse(list.get(0).isAllDay());
		// The one-hour meeting is not all-day, but the trip, which spans a whole day, is.
		assertTrue(list.get(1).isAllDay());
		// The all-day event's end is reported one second before midnight of 2024-05-03.
		assertEquals(at("2024-05-03 00:00").getTime() - 1000, list.get(1).getEnd().getTime());
		cs.getCalendarManager("sysadmin").deleteCalendar(mine.getID());
		// Once the linked calendar is deleted, the provider returns an empty list rather than
		// failing.
		assertEquals(0, new UserCalendarEventProvider(ann).getEventList().size());
	}
}
