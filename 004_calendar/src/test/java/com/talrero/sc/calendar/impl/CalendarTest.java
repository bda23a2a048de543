package com.talrero.sc.calendar.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.Holiday;
import com.talrero.sc.calendar.ICalendarEvaluator;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.Workday;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class CalendarTest {

	private static final String TZ = "Europe/Berlin";

	private static Date at(String s) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone(TZ));
		return f.parse(s);
	}

	private static IWorkdayCalendar officeHours(CalendarSystem cs) throws Exception {
		List<Workday> days = new ArrayList<>();
		for (int d = 2; d <= 6; d++) {
			days.add(new Workday(d, 9, 0, 12, 0));
			days.add(new Workday(d, 13, 0, 17, 0));
		}
		List<Event> events = new ArrayList<>();
		events.add(new Holiday("Labour Day", at("2024-05-01 00:00"), 1));
		return cs.getCalendarBuilder().createWorkdayCalendar(null, "office", "Office hours", TZ, events, days);
	}

	@Test
	public void evaluatesWorkTimeAroundAHoliday() throws Exception {
		CalendarSystem cs = new CalendarSystem();
		ICalendarEvaluator ev = cs.getCalendarEvaluator(at("2024-04-30 11:00"), officeHours(cs));
		assertEquals(at("2024-05-02 17:00"), ev.addWorkdays(at("2024-04-30 11:00"), 2));
		assertEquals(at("2024-04-30 15:00"), ev.addWorkhours(at("2024-04-30 11:00"), 3));
		assertEquals(at("2024-04-30 11:30"), ev.addWorkminutes(at("2024-04-30 14:00"), -90));
	}

	@Test
	public void storesLooksUpAndDeletesThroughTheHost() throws Exception {
		PortalSystem.main(new String[0]);
		CalendarSystem cs = new CalendarSystem();
		ICalendarManager cm = cs.getCalendarManager("sysadmin");
		String folder = PortalSystem.getPortalSystem().acquireURI("calendars.folder").toString();
		IWorkdayCalendar cal = officeHours(cs);
		cm.storeCalendar(folder, cal);
		cm.setDefaultCalendarID(cal.getID());

		IWorkdayCalendar read = (IWorkdayCalendar) cm.getCalendarByAlias("office");
		assertEquals(cal, read);
		assertEquals(cal.getID(), cm.getDefaultCalendarID());
		assertEquals(1, cm.listCalendars(folder).size());

		read.setName("Renamed");
		cm.storeCalendar(folder, read);
		assertEquals("Renamed", cm.getCalendarByID(cal.getID()).getName());

		cm.deleteCalendar(cal.getID());
		assertNull(cm.getCalendarByAlias("office"));
		assertEquals(0, cm.listCalendars(folder).size());
	}
}
