/*
 * Builds workday calendars: both factory methods construct a WorkdayCalendar, passing this builder
 * and the fixed value 2, one from alias, name and time zone alone, the other also with an id,
 * holidays and workdays.
 */
package com.talrero.sc.calendar.impl;

import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.ICalendarBuilder;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.Workday;

import java.util.List;

public class CalendarBuilder implements ICalendarBuilder
{
	/**
	 * 82800000 + 3540000 + 59000 + 999 = 86399999, one millisecond short of a day, so midnight
	 * plus this value is 23:59:59.999 of the same day.
	 */
	static final long ONE_DAY_MILLIS = 23*60*60*1000+59*60*1000+59*1000+999; //86399999

	public CalendarBuilder()
	{
	}

	@Override
	public IWorkdayCalendar createWorkdayCalendar (String alias, String name, String timeZone)
	{
		return new WorkdayCalendar(this, 2, alias, name, timeZone);
	}

	@Override
	public IWorkdayCalendar createWorkdayCalendar (String id, String alias, String name, String timeZone, List<Event> holidays, List<Workday> workdays)
	{
		return new WorkdayCalendar(this, id, 2, alias, name, timeZone, holidays, workdays);
	}
}
