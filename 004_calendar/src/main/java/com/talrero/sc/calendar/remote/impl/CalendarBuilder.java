/*
 * Creates remote WorkdayCalendar objects by filling a fresh backing map with alias, name, time
 * zone and the workday type. It then sets the event and workday lists directly on the calendar
 * rather than encoding them into the map.
 */
package com.talrero.sc.calendar.remote.impl;

import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.ICalendarBuilder;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.Workday;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarBuilder implements ICalendarBuilder
{
	/****************************************************************************
	 * Workday calendar creation methods
	 ***************************************************************************/

	public IWorkdayCalendar createWorkdayCalendar(String alias, String name, String timeZone) throws CalendarException
	{
		Map<String, Object> backingData = new HashMap<String, Object>();
		backingData.put("alias", alias);
		backingData.put("name", name);
		backingData.put("timeZone", timeZone);
		backingData.put("type", IWorkdayCalendar.TYPE_WORKDAY);

		WorkdayCalendar workdayCalendar = new WorkdayCalendar(backingData);
		// Presetting empty lists means the getters return these instances and skip decoding the
		// map, which has no "events" or "workdays" entries.
		workdayCalendar.setEvents(new ArrayList<Event>());
		workdayCalendar.setWorkdays(new ArrayList<Workday>());

		return workdayCalendar;
	}

	public IWorkdayCalendar createWorkdayCalendar(String id, String alias, String name, String timeZone,
	        List<Event> holidays, List<Workday> workdays)
	{
		Map<String, Object> backingData = new HashMap<String, Object>();
		// The caller's lists are kept by reference; if either is null, the matching getter falls
		// back to building an empty list from the map.
		backingData.put("id", id);
		backingData.put("alias", alias);
		backingData.put("name", name);
		backingData.put("timeZone", timeZone);
		backingData.put("type", IWorkdayCalendar.TYPE_WORKDAY);

		WorkdayCalendar workdayCalendar = new WorkdayCalendar(backingData);
		workdayCalendar.setEvents(holidays);
		workdayCalendar.setWorkdays(workdays);

		return workdayCalendar;
	}
}
