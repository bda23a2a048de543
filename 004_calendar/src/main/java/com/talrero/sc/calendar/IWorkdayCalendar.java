/*
 * Extends the calendar with its lists of workdays and events.
 */
package com.talrero.sc.calendar;

import java.util.List;

public interface IWorkdayCalendar extends ICalendar {
	
	public List<Workday> getWorkdays();
	public List<Event> getEvents();
}
