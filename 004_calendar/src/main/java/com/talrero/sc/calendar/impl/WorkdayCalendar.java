package com.talrero.sc.calendar.impl;

import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.Workday;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds the events and workdays as plain lists. equals compares them on top of whatever the
 * superclass compares.
 */
public class WorkdayCalendar extends Calendar implements IWorkdayCalendar
{
	private static final long serialVersionUID = -8363350767900023420L;

	protected List<Event>	events;
	protected List<Workday>	workdays;

	/**
	 * Copy constructor; the event and workday lists are copied into new lists.
	 * 
	 * @param source
	 */
	public WorkdayCalendar(WorkdayCalendar source)
	{
		super(source.builder, source.id, source.type, source.alias, source.name, source.timeZone);

		// copy the events and workdays into new lists:
		events = new ArrayList<Event>(source.events);
		workdays = new ArrayList<Workday>(source.workdays);
	}

	public WorkdayCalendar(CalendarBuilder builder, int type, String alias, String name, String timeZone)
	{
		super(builder, null, type, alias, name, timeZone);
		events = new ArrayList<Event>();
		workdays = new ArrayList<Workday>();
	}

	public WorkdayCalendar(CalendarBuilder builder, String id, int type, String alias, String name, String timeZone,
			List<Event> holidayList, List<Workday> workdayList)
	{
		super(builder, id, type, alias, name, timeZone);
		// Unlike the copy constructor, this keeps the caller's lists as given, so later changes
		// the caller makes to them show through.
		events = holidayList;
		workdays = workdayList;
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.calendar.IWorkdayCalendar#getEvents()
	 */
	public List<Event> getEvents()
	{
		return events;
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.calendar.IWorkdayCalendar#getWorkdays()
	 */
	public List<Workday> getWorkdays()
	{
		return workdays;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (!(obj instanceof WorkdayCalendar))
			return false;
		WorkdayCalendar wdc = (WorkdayCalendar)obj;
		return super.equals(obj) && workdays.equals(wdc.workdays) && events.equals(wdc.events);
	}
	
	// Creates a calendar in the default time zone where every day of the week is a full workday.
	public static WorkdayCalendar create247WorkCalendar()
	{
		String alias = "calendar_24/7";
		String name = "calendar_24/7";
		
		String timeZoneId = TimeZone.getDefault().getID();
		CalendarBuilder auxBuilder = new CalendarBuilder();
		// Passes the same type value the builder methods give workday calendars.
		WorkdayCalendar result = new WorkdayCalendar(auxBuilder, 2, 
				alias, name, timeZoneId);

		// Replaces the empty list made by the constructor.
		result.workdays = new ArrayList<Workday>();
		// Days 1 to 7, each running from 00:00 to 23:59.
		for (int i = 1; i <= 7; i++)
			result.workdays.add(new Workday(i, 0, 0, 23, 59));

		result.events = new ArrayList<Event>();
		return result;
	}
}
