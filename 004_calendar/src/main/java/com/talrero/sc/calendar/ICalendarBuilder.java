package com.talrero.sc.calendar;

import java.util.List;

/**
 * Provides access to Calendar Object Builders. Builders are factory like classes that encapsulate the construction of various calendar objects.
 * 
 *
 */
public interface ICalendarBuilder {
	
	/**
	 * Creates an empty workday calendar. 
	 * 
	 * @param name user friendly name displayable in a UI
	 * @param calendarAlias a symbolic name or an alternative easy to use identifier for retrieving the calendar
	 * @param timeZone time zone on which the calendar is based
	 * @return a workday calendar
	 * @throws CalendarException in the case of an invalid value
	 */
	public IWorkdayCalendar createWorkdayCalendar(String name, String calendarAlias, String timeZone) throws CalendarException;

	/**
	 * 
	 * Creates a populated workday calendar
	 * @param id the unique identifier of the calendar
	 * @param name user friendly name displayable in a UI
	 * @param calendarAlias a symbolic name or an alternative easy to use identifier for retrieving the calendar
	 * @param timeZone time zone on which the calendar is based
	 * @param events discrete calendar events  
	 * @param workdays workdays within the scope of the calendar
	 * 
	 * @return a workday calendar
	 */
	public IWorkdayCalendar createWorkdayCalendar(String id, String name, String calendarAlias, String timeZone, List<Event> events, List<Workday> workdays);
	
}
