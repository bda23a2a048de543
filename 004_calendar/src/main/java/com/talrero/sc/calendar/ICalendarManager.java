/*
 * Declares storage of calendars by ID, lookup by ID or alias, listing by time zone, and a default
 * calendar ID, each of which may fail with CalendarException.
 */
package com.talrero.sc.calendar;

import java.util.List;

public interface ICalendarManager extends AutoCloseable {

	public ICalendar getCalendarByID(String id) throws CalendarException;
	public ICalendar getCalendarByAlias(String alias) throws CalendarException;

	public List<ICalendar> listCalendars(String timeZone) throws CalendarException;
	
	public void deleteCalendar(String id) throws CalendarException;
	public void storeCalendar(String id, ICalendar vc) throws CalendarException;

	public String getDefaultCalendarID() throws CalendarException;
	public void setDefaultCalendarID(String id) throws CalendarException;
	
	/**
	 * Redeclared without a throws clause, so try-with-resources on a manager needs no
	 * checked-exception handling.
	 */
	public void close();
	
	/**
	 * The conversation hooks do nothing by default, and isConversation reports false.
	 */
	default public void beginConversation() {
		
	}
	
	default public void endConversation() {
		
	}
	
	default public boolean isConversation() {
		return false;
	}
}
