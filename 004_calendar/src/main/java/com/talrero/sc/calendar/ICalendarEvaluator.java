package com.talrero.sc.calendar;

import java.util.Date;
import java.util.List;

/**
 * Evaluates dates in relation to a calendar.
 * 
 * An instance of this class is obtained from the CalendarSystem object.
 *
 */

public interface ICalendarEvaluator {

	/**
	 * Returns the sequence of period events between two dates
	 * @param d1 one date bounding the search
	 * @param d2 another date bounding the search
	 * @return a list of Day Events 
	 */
	public List<PeriodEvent> queryWorkDays(Date d1, Date d2);

	/**
	 * Returns the workday event for the supplied date
	 *   
	 * @param d input date
	 * @return a PeriodEvent for the workday of d
	 */
	public PeriodEvent getWorkday(Date d);

	/**
	 * Returns the next workday greater or equal to the supplied date
	 * 
	 * @param d	the input date
	 * @return a PeriodEvent for the next workday
	 */
	public PeriodEvent getNextWorkday(Date d);

	/**
	 * Adds workdays to a date.
	 * @param date the start date
	 * @param duration the number of workdays to add
	 * @return a date resulting from the addition of the duration to date.
	 */
	public Date addWorkdays(Date date, int duration);

	/**
	 * Adds work hours to a date.
	 * @param date the start date
	 * @param workHours the number of work hours to add
	 * @return a date resulting from the addition of the duration to date in working hours
	 */
	public Date addWorkhours(Date date, int workHours);

	/**
	 * Adds work minutes to a date.
	 * @param date the start date
	 * @param workMinutes the number of work minutes to add
	 * @return a date resulting from the addition of the duration to date in working minutes.
	 */
	public Date addWorkminutes(Date date, int workMinutes);
	
}
