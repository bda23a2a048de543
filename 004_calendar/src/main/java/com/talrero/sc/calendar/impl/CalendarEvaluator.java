package com.talrero.sc.calendar.impl;

import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.Holiday;
import com.talrero.sc.calendar.ICalendarEvaluator;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.PeriodEvent;
import com.talrero.sc.calendar.Workday;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class CalendarEvaluator implements ICalendarEvaluator
{
	IWorkdayCalendar userCalendar, businessCalendar;
	Date baseDate;
	int advanceUnit = 2;
	int advanceValue = 1;
	DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL);

	public CalendarEvaluator(Date baseDate, IWorkdayCalendar businessCalendar, IWorkdayCalendar userCalendar)
	{
		this.baseDate = baseDate;
		this.userCalendar = userCalendar;
		this.businessCalendar = businessCalendar;
		if (isValidBusinessCalendar()) {
			dateFormat.setTimeZone(TimeZone.getTimeZone(businessCalendar.getTimeZone()));
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		stripTime(cal);
	}
	
	/**
	 * Returns the next working day relative to the given dateTime.
	 * A workday that contains dateTime or ends before it is skipped.
	 * 
	 */
	@Override
	public PeriodEvent getNextWorkday(Date dateTime)
	{
		if (!isValidCalendar())
		{
			return new PeriodEvent(dateTime, addWorkdays(dateTime, 1));
		}
		return (PeriodEvent)consume(dateTime, null, new FindWorkdayConsumer(dateTime, true), false);
	}
	
	/**
	 * Returns the workday that contains the given dateTime, or the first one after it.
	 * 	
	 */
	@Override
	public PeriodEvent getWorkday(Date dateTime) {
		if (!isValidCalendar())
		{
			return new PeriodEvent(dateTime, getEndOfDay(dateTime));
		}
		// Without a business calendar the search is limited to the end of the same day.
		Date endDate = isValidBusinessCalendar() ? null : getEndOfDay(dateTime);
		return (PeriodEvent)consume(dateTime, endDate, new FindWorkdayConsumer(dateTime, false), false);
	}
	
	@Override
	public List<PeriodEvent> queryWorkDays(Date start, Date end) {
		if (!isValidCalendar()) {
			return new ArrayList<PeriodEvent>();
		}
		return (List<PeriodEvent>) consume(start,end,new WorkdayQueryConsumer(),false);		
	}
	
	class WorkdayQueryConsumer implements IConsumer
	{
	    List<PeriodEvent> result = new ArrayList<PeriodEvent>();

		@Override
		public boolean consume(ArrayList<PeriodEvent> periods)
		{
			if (periods.size()==0)
			{
				return false;
			}

			// the workday starts with the first period
			PeriodEvent first = periods.get(0);
			Date wdStartDate = first.getStartDate();

			// and ends with the last period
			PeriodEvent last = periods.get(periods.size()-1);
			Date wdEndDate = last.getEndDate();

			PeriodEvent wdPeriod = new PeriodEvent(new Date(wdStartDate.getTime()), new Date(wdEndDate.getTime()));
		
			result.add(wdPeriod);
			// Never stops early, so every workday up to end is collected.
			return (false);
		}
		@Override
		public Object getResult() {
			return result;
		}
	}

	class FindWorkdayConsumer implements IConsumer
	{
		Date dateTime;
		PeriodEvent result;
		boolean next;
		
		public FindWorkdayConsumer(Date dateTime, boolean next)
		{
			this.dateTime = dateTime;
			this.next = next; //next workday vs current workday
		}
		
		@Override
		public boolean consume(ArrayList<PeriodEvent> periods)
		{
			if (periods.size()==0)
			{
				return false;
			}

			// the workday starts with the first period
			PeriodEvent first = periods.get(0);
			Date startDate = first.getStartDate();

			// and ends with the last period
			PeriodEvent last = periods.get(periods.size()-1);
			Date endDate = last.getEndDate();
		
			// Days that end before dateTime are skipped. With next, the day containing dateTime is
			// skipped as well.
			if ((dateTime.getTime()>endDate.getTime()) ||
				(next && 
				 dateTime.getTime()>=startDate.getTime() &&
				 dateTime.getTime()<=endDate.getTime()))
			{
				return false; //continue consuming
			}
			else
			{
				result = new PeriodEvent(new Date(startDate.getTime()), new Date(endDate.getTime()));
				return true; //will stop consuming
			}
		}
		
		@Override
		public Object getResult()
		{
			return result;
		}
	}
	
	/**
	 * Adds N workhours to the given dateTime
	 * 
	 * @param dateTime
	 * @param value
	 * @return
	 */
	@Override
	public Date addWorkhours(Date dateTime, int value)
	{
		if (!isValidCalendar())
		{
			// Without any calendar, time is plain clock time: hours times 60 minutes, and for
			// addWorkdays days times 1440 minutes.
			return addWorkminutes(dateTime, value*60);
		}
		return (Date)consume(dateTime, null, new TimeConsumer(dateTime, value*60), value<0);
	}
	
	/**
	 * Adds N workminutes to the given dateTime
	 * 
	 * @param dateTime
	 * @param value
	 */
	@Override
	public Date addWorkminutes(Date dateTime, int value)
	{
		if (!isValidCalendar())
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateTime);
			cal.add(Calendar.MINUTE, value);
			return cal.getTime();
		}
		return (Date)consume(dateTime, null, new TimeConsumer(dateTime, value), value<0);
	}
	
	/**
	 * Adds N workdays to the given dateTime
	 * 
	 * @param dateTime
	 * @param value
	 */
	@Override
	public Date addWorkdays(Date dateTime, int value)
	{
		if (!isValidCalendar())
		{
			return addWorkminutes(dateTime, value*24*60);
		}
		return (Date)consume(dateTime, null, new WorkdayConsumer(dateTime, value), value<0);
	}

	class TimeConsumer extends WorkdayConsumer
	{
		public TimeConsumer(Date dateTime, int value)
		{
			super(dateTime, value);
		}
		
		@Override
		public boolean consume(ArrayList<PeriodEvent> periods)
		{
			if (value<0) //advancing in time, in the past
			{
				//order the time periods from most recent to oldest
				List<PeriodEvent> list = new ArrayList<PeriodEvent>();
				for (Iterator<PeriodEvent> it=periods.iterator(); it.hasNext(); )
				{
					list.add(0, it.next());
				}

				for (Iterator<PeriodEvent> it=list.iterator(); it.hasNext(); )
				{
					PeriodEvent p = it.next();
					long lEventBegin = p.getStartDate().getTime();
					long lEventEnd = p.getEndDate().getTime();
					if (lEventBegin<dateTime.getTime())
					{
						if (lEventBegin < dateTime.getTime() && dateTime.getTime() < lEventEnd) {
							lEventEnd = dateTime.getTime();
						}
					} else {
						continue;
					}
					
					// Whole minutes, truncated. With dateTime at 14:00, value -90 and periods 9-12
					// and 13-17: the clipped 13-14 gives 60, so value becomes -30, and 9-12 then
					// yields 12:00 - 30 = 11:30.
					long periodMinutes = (lEventEnd-lEventBegin)/(60*1000);
					if (periodMinutes>=-value) //N mins between given unit
					{
						result=new Date(lEventEnd+value*60*1000); //with sign
						return true; //will stop consuming
					}
					else
					{
						// value is a field, so the remainder carries into the next day's call.
						value+=periodMinutes;
					}
					
				}
			}
			else
			{
				for (Iterator<PeriodEvent> it=periods.iterator(); it.hasNext(); )
				{
					PeriodEvent p = it.next();
					long lEventBegin = p.getStartDate().getTime();
					long lEventEnd = p.getEndDate().getTime();
					if (lEventEnd>dateTime.getTime())
					{
						if (dateTime.getTime()>lEventBegin && dateTime.getTime()<lEventEnd)
						{
							lEventBegin=dateTime.getTime();
						}
					} 
					else
					{
						continue;
					}
					
					// Forward case: with dateTime at 11:00, value 90 and periods 9-12 and 13-17,
					// 11-12 gives 60 and leaves 30, so the result is 13:30.
					long periodMinutes = (lEventEnd-lEventBegin)/(60*1000);
					if (periodMinutes>=value) //N mins between given unit
					{
						result=new Date(lEventBegin+value*60*1000); //with sign
						return true; //will stop consuming
					}
					else
					{
						value-=periodMinutes;
					}
				}
			}
			return false;
		}
	}

	class WorkdayConsumer implements IConsumer
	{
		Date dateTime;
		Date result;
		int value;
		
		public WorkdayConsumer(Date dateTime, int value)
		{
			this.dateTime = dateTime;
			this.value = value;
		}
		
		@Override
		public boolean consume(ArrayList<PeriodEvent> periods)
		{
			if (periods.size()==0)
			{
				return false; 
			}
			else
			{
				// the workday periods are ordered from oldest to newest, so the last one ends the day
				int periodSize = periods.size();
				PeriodEvent p = periods.get(periodSize-1);
				// Counting forward skips the day whose last period includes dateTime, so counting
				// begins on the following day.
				if (p.includes(dateTime) && value>0) {
					return false;
				}

				if (value>=0)
				{
					if (dateTime.after(p.getEndDate()))
					{
						return false; //continue to consume
					}
					
					// From Monday 08:00 with periods 9-17 and value 2, Monday brings value to 1
					// and Tuesday to 0, so the result is Tuesday 17:00. A value of 0 returns the
					// end of the first eligible day.
					if (--value<=0)
					{
						//setting date to the end of the workday.
						result = new Date(p.getEndDate().getTime());
						return true; //will stop consuming
					}
					else
					{
						return false; //continue to consume
					}
				}
				else //value<0
				{
					// Counting backward skips days that start after dateTime. The result is the
					// start of that day's first period.
					if (dateTime.before(p.getStartDate()))
					{
						return false; //continue to consume
					}
					//++ because: if +2, will add two workdays
					//if -2, will go back two workdays (value--)
					if (++value==0)
					{
						//bring the current date back to the beginning of the first period 
						p = periods.get(0);
						result = new Date(p.getStartDate().getTime());
						return true; //will stop consuming (found our value to handle)
					}
					return false; //continuing to consume
				}
			}
		}
		
		@Override
		public Object getResult()
		{
			return result;
		}
		
	}
	
	interface IConsumer 
	{
		boolean consume(ArrayList<PeriodEvent> events);
		Object getResult();
	}

	Object consume(Date startDate, Date endDate, IConsumer consumer, boolean reverse)
	{
		//Consume, one unit (ie: one DAY) at a time,
		//forwarding the workday periods of each unit to the consumer until it stops.
		
		List<Event> userHolidays = getOnlyBusyAndOffice();
		
		TimeZone tz = isValidBusinessCalendar()? TimeZone.getTimeZone(businessCalendar.getTimeZone()) : TimeZone.getDefault();
		Calendar start=Calendar.getInstance(tz);
		Calendar end=Calendar.getInstance(tz);
		end.setTime(startDate);
		
		// Without a business calendar the walk starts at the exact time of startDate rather than
		// at midnight.
		if (isValidBusinessCalendar()) {
			// Strip out any time w/ the core business calendar.
			stripTime(end);
		}
		if (reverse && isValidBusinessCalendar())
		{
			// Moves one day forward so the first backward step covers the day of startDate. For
			// example, Tuesday 10:00 is stripped to Tuesday 00:00 and bumped to Wednesday 00:00,
			// so the first request is Tuesday 00:00 to Wednesday 00:00.
			end.set(Calendar.DAY_OF_YEAR, end.get(Calendar.DAY_OF_YEAR)+1);
		}

		boolean done=false;
		while(!done)
		{
			if (isValidBusinessCalendar()) {
				// Setup the calendar to process by day. This process does not take into account the actual 
				// workdays defined within the calendar.
				start.setTimeInMillis(end.getTimeInMillis());
				end.set(Calendar.DAY_OF_YEAR, end.get(Calendar.DAY_OF_YEAR)+(reverse?-1:1));
			}
			else if (reverse) {
				// Process from the start of the same day up to the current time.
				start.setTimeInMillis(end.getTimeInMillis());
				stripTime(start);
			}
			else {
				// Process from the current time up to the end of the same day.
				start.setTimeInMillis(end.getTimeInMillis());
				// Each step runs from the current instant to 23:59:59.999 of the same day.
				end.setTime(getEndOfDay(start.getTime()));
			}

			//check if we've reached our limit
			done=(endDate!=null && start.getTimeInMillis()>endDate.getTime()); 
			
			if (!done)
			{
				PeriodEvent request;
				if (!reverse || !isValidBusinessCalendar())
				{
					request = new PeriodEvent(start.getTime(), end.getTime());
				}
				else
				{
					// In reverse with a business calendar, end is the earlier instant, so the two are
					// swapped to keep every request running from earlier to later.
					request = new PeriodEvent(end.getTime(), start.getTime());
				}
				
				//if its a holiday, this isnt a workday unit
				if (!isValidBusinessCalendar() && userCalendar != null)
				{
					PeriodEvent ev = isHolidayEvent(request, userHolidays);
					if (ev != null) {
						if (reverse) {
							if (ev.getEndDate().getTime() >= request.getEndDate().getTime()) {
								// the holiday covers the end of the span, so work ends one minute
								// before it starts, on the day it starts.
								end.setTime(ev.getStartDate());
								end.add(Calendar.MINUTE, -1);
								start.setTimeInMillis(end.getTimeInMillis());
								stripTime(start);
							}
							else {
								// the holiday covers the start of the span only.
								start.setTime(ev.getEndDate());
								start.add(Calendar.MINUTE, 1);
							}
						}
						else if (ev.getStartDate().getTime() <= request.getStartDate().getTime()) {
							// whole day or start of day is considered a holiday.
							start = Calendar.getInstance(tz);
							start.setTime(ev.getEndDate());
							// The holiday covers the start of the day, so work resumes one minute
							// after it ends and runs to the end of that day.
							start.add(Calendar.MINUTE, 1);
							end.setTime(getEndOfDay(start.getTime()));
						}
						else if (request.getEndDate().getTime() < ev.getEndDate().getTime()) {
							// the holiday starts within the day and lasts beyond it.
							end.setTime(ev.getStartDate());
							end.add(Calendar.MINUTE, -1);
						}
						else {
							// the holiday lies within the day. Consider the whole day.
							end.setTime(getEndOfDay(start.getTime()));
						}
					}
					// Without a business calendar, each day's span, trimmed by any
					// overlapping holiday, is handed to the consumer as a single period.
					ArrayList<PeriodEvent> day = new ArrayList<PeriodEvent>();
					day.add(new PeriodEvent(start.getTime(), end.getTime()));
					if (consumer.consume(day)) {
						return consumer.getResult();
					}
					// Step to the next day, or back to the end of the previous day in reverse.
					end.setTimeInMillis(reverse ? stripTime(start).getTimeInMillis() - 1 : getEndOfDay(start.getTime()).getTime() + 1);
				}
				else
				{
					boolean bBusinessCalHoliday = isValidBusinessCalendar() ? isHoliday(request,businessCalendar.getEvents()) : false;
					if (!bBusinessCalHoliday && !isHoliday(request, userHolidays))
					{ //then we have to care...
						
						ArrayList<PeriodEvent> workDays = isWorkday(request);
						// Days without matching Workday entries are skipped, so the consumer is
						// never called for them.
						if (workDays.size()>0)
						{
							done=consumer.consume(workDays);
						}
					}
				}
			}
		}
		return (consumer.getResult());
	}
	
	private boolean isValidCalendar()
	{
		return (isValidBusinessCalendar() || userCalendar!=null);
	}
	private boolean isValidBusinessCalendar()
	{
		// A business calendar with no workdays counts as absent.
		return (businessCalendar!=null && businessCalendar.getWorkdays().size()>0);
	}
	private boolean isHoliday(PeriodEvent request, List<Event> events)
	{
		return isHolidayEvent(request, events) != null;
	}
	private PeriodEvent isHolidayEvent(PeriodEvent request, List<Event> events)
	{
		Event e;
		PeriodEvent event;
		boolean checkStart;
		boolean checkEnd;
		for (Iterator<Event> it = events.iterator(); it.hasNext(); )
		{
			e = it.next();
			// Every event in the list must be a PeriodEvent, or the cast throws.
			event = (PeriodEvent)e;
			// A holiday of n days ends at the same wall-clock time n days later in the calendar's
			// time zone, so a daylight-saving change within it does not move its end.
			long eventEnd = event.getEndDate().getTime();
			if (event instanceof Holiday)
			{
				Calendar end = Calendar.getInstance(isValidBusinessCalendar() ? TimeZone.getTimeZone(businessCalendar.getTimeZone()) : TimeZone.getDefault());
				end.setTime(event.getStartDate());
				end.add(Calendar.DAY_OF_YEAR, ((Holiday)event).getDuration());
				eventEnd = end.getTimeInMillis();
			}
			// A match needs the request start in [eventStart, eventEnd) or the request end
			// strictly inside (eventStart, eventEnd). An event lying wholly inside the request
			// matches neither, e.g. a 12:00-13:00 event against a 00:00-24:00 request. The first
			// match in list order wins.
			checkStart = (request.getStartDate().getTime() >= event.getStartDate().getTime() &&
						request.getStartDate().getTime() < eventEnd);
			checkEnd = (request.getEndDate().getTime() > event.getStartDate().getTime() &&
					request.getEndDate().getTime() < eventEnd);
			if (checkStart || checkEnd)
			{
				return event;
			}
		}
		return null;
	}
	
	/**
	 * Returns a list of time periods that match for a given day.
	 * Note that a day can be splitted in multiple periods.
	 * <p>ie for "Week1 MondayToFriday 9am-5pm" is:<pre>
	 * 		if today is Monday, it returns 9-5
	 * 		if today is Wednesday, it returns 9-5
	 * 		if today is Friday, it returns 9-5
	 * 		if today is Saturday, it returns an empty array
	 * </pre>
	 * <p>ie for "Week1 Monday 8h-13h+14h-18h
	 * <pre>
	 * 		isWorkday(monday), returns (8h-13h and 14h-18h)
	 * 		isWorkday(others-day) come back empty
	 */
	private ArrayList<PeriodEvent> isWorkday(PeriodEvent request)
	{
		ArrayList<PeriodEvent> list = new ArrayList<PeriodEvent>();
		
		TimeZone tz = isValidBusinessCalendar() ? TimeZone.getTimeZone(businessCalendar.getTimeZone()) : TimeZone.getDefault();
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(request.getStartDate());
		// Workday.getDay() is compared against Calendar.DAY_OF_WEEK numbering, where Sunday is 1.
		int requestDay = cal.get(Calendar.DAY_OF_WEEK);
		for (Workday workday : businessCalendar.getWorkdays())
		{
			if (workday.getDay() == requestDay)
			{
				Calendar start = Calendar.getInstance(tz);
				Calendar end = Calendar.getInstance(tz);
				start.setTime(request.getStartDate());
				end.setTime(request.getStartDate());
				start.set(Calendar.HOUR_OF_DAY, workday.getStartHour());
				start.set(Calendar.MINUTE, workday.getStartMinute());
				start.set(Calendar.SECOND, 0);
				end.set(Calendar.HOUR_OF_DAY, workday.getEndHour());
				end.set(Calendar.MINUTE, workday.getEndMinute());
				end.set(Calendar.SECOND, 0);
				// Make sure that the workday periods are added in order, starting w/ the oldest time first.
				if (list.size() == 0)
				{
					list.add(new PeriodEvent(start.getTime(), end.getTime()));
				}
				else { 
					boolean added = false;
					// Order the list from oldest to newest.
					for (int i = 0; i < list.size(); i++)
					{
						// Keeps periods sorted by start. An equal start goes after the existing
						// period. Consumers take the first period as the day's start and the last
						// as its end.
						if (list.get(i).getStartDate().after(start.getTime()))
						{
							list.add(i, new PeriodEvent(start.getTime(), end.getTime()));
							added = true;
							break;
						}
					}
					if (!added)
					{
						// Append the period after all earlier ones.
						list.add(new PeriodEvent(start.getTime(), end.getTime()));
					}
				}
			}
		}
		return (list);
	}
	
	private List<Event> getOnlyBusyAndOffice()
	{
		List<Event> returnList = new ArrayList<Event>();
		if (userCalendar == null)
		{
			return returnList;
		}
		for (Event e : userCalendar.getEvents())
		{
			// Exact, case-sensitive match. Other event types do not block time.
			if (e.getType().equals("Busy") ||
				e.getType().equals("Out of the office"))
			{
				returnList.add(e);
			}
		}
		return returnList;
	}
	
	// Return same date w/ time set to 23:59:59.999
	private static Date getEndOfDay(Date date) {
		// Uses the default time zone, even when a business calendar is set.
		Calendar result = Calendar.getInstance();
		result.setTime(date);
		result.set(Calendar.HOUR_OF_DAY, 23);
		result.set(Calendar.MINUTE, 59);
		result.set(Calendar.SECOND, 59);
		result.set(Calendar.MILLISECOND, 999);
		return result.getTime();
	}
	
	private static Calendar stripTime(Calendar cal) {
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
