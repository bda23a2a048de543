/*
 * Declares the entry point that yields managers, builders and evaluators for one transport.
 * CalendarSystemFactory calls checkPrerequisites before returning a system, and its no-argument
 * lookup treats a thrown CalendarException as that transport being unusable.
 */
package com.talrero.sc.calendar;

import java.util.Date;

/**
 * Entry point for the Calendar API.
 * 
 *
 */
public interface ICalendarSystem {
	
	public Transport getTransport();
	public ICalendarManager getCalendarManager() throws CalendarException;
	public ICalendarManager getCalendarManager(String serverIdentifier) throws CalendarException;
	
	public ICalendarBuilder getCalendarBuilder();
	
	public ICalendarEvaluator getCalendarEvaluator(Date useDate, IWorkdayCalendar primaryCalendar);
	public ICalendarEvaluator getCalendarEvaluator(Date useDate, IWorkdayCalendar primaryCalendar, IWorkdayCalendar fallbackCalendar);
	
	default public void checkPrerequisites() throws CalendarException {
	    
	}	
}
