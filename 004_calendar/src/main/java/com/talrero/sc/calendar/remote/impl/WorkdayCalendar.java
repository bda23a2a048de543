/*
 * Presents a calendar held as a string-keyed map. Scalar properties are read from and written to
 * the map directly, while the workday and event lists are decoded from lists of maps on first
 * access and cached in transient fields. The list setters replace only the cache and leave the map
 * untouched. Equality covers the properties and both decoded lists; the hash covers only the
 * properties.
 */
package com.talrero.sc.calendar.remote.impl;

import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.Holiday;
import com.talrero.sc.calendar.ICalendar;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.PeriodEvent;
import com.talrero.sc.calendar.Workday;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WorkdayCalendar implements ICalendar, IWorkdayCalendar
{
	private static final long                     serialVersionUID = 3600450244964241060L;
	/**
	 * SimpleDateFormat is not thread-safe, so every parse of this shared instance locks on it. The
	 * pattern expects milliseconds and a numeric zone offset such as +0100.
	 */
	private static final SimpleDateFormat DATE_FORMAT =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); 
	
	// This is the actual backing store for all data:
	protected Map<String, Object> backingData;

	// Some of the collections have to be built on-the-fly the first access is made:
	protected transient List<Workday> workdayList;
	/**
	 * Being transient, both caches are null after deserialization and are rebuilt from the map on
	 * the next call.
	 */
	protected transient List<Event>   eventList;

	public WorkdayCalendar(Map<String, Object> backingData)
	{
		// The map is kept, not copied, so the setters write through to anyone else holding it.
		this.backingData = backingData;
	}

	public String getID()
	{
		return (String) backingData.get("id");
	}

	public void setID(String id)
	{
		backingData.put("id", id);
	}

	public int getType()
	{
		Integer i = (Integer) backingData.get("type");
		// A missing type reads as 0.
		if (i == null) {
			return 0;
		}
		return i.intValue();
	}
	
	public String getName()
	{
		return (String)backingData.get("name");
	}

	public String getAlias()
	{
		return (String)backingData.get("alias");
	}

	public String getTimeZone()
	{
		return (String)backingData.get("timeZone");
	}

	public void setTimeZone(String timeZone)
	{
		backingData.put("timeZone", timeZone);
	}

	public void setName(String name)
	{
		backingData.put("name", name);
	}

	public void setAlias(String alias)
	{
		backingData.put("alias", alias);
	}

	// Builds the workday list from the backing data on first access:
	@SuppressWarnings("unchecked")
    public List<Workday> getWorkdays() 
	{
		// Once built, the list is cached, so later changes to the "workdays" map entry are not
		// seen.
		if (workdayList == null)
		{
			workdayList = new ArrayList<Workday>();
			
			List<?> workdaysList = (List<?>)backingData.get("workdays");
			if (workdaysList != null)
			{
				for (Object object : workdaysList)
				{
					// Each entry is a map of integers keyed day, startHour, startMinute, endHour
					// and endMinute.
					Map<String, Integer> itemObj = (Map<String, Integer>) object;
					Workday w = new Workday(   itemObj.get   ("day")
											 , itemObj.get   ("startHour")
											 , itemObj.get   ("startMinute")
											 , itemObj.get   ("endHour")
											 , itemObj.get   ("endMinute"));
					workdayList.add (w);
				}
			}
		}
		return workdayList;

	}

	protected void setWorkdays(List<Workday> workdays)
	{
		this.workdayList = workdays;
	}

	@SuppressWarnings("unchecked")
    public List<Event> getEvents()
	{
		if (eventList == null)
		{
			eventList = new ArrayList<Event>();
			
			List<?> eventsList = (List<?>)backingData.get("events");
			if (eventsList != null)
			{
				for (Object object : eventsList)
				{
					Map<String, Object> itemObj = (Map<String, Object>) object;
					String type = (String)itemObj.get("type");
					String name = (String)itemObj.get("name");
					// Only the exact type "Holiday" makes a Holiday, built from startDate and a
					// required duration; if duration is absent, unboxing it throws a
					// NullPointerException. Any other type, null included, makes a PeriodEvent
					// carrying that type string.
					if ("Holiday".equals(type))
					{
						Date date = convertToDate((String)itemObj.get("startDate"));
						int duration = ((Integer)itemObj.get("duration")).intValue();
						Holiday e = new Holiday (name, date, duration);
						eventList.add (e);
					}
					else
					{
						Date startDate = convertToDate((String)itemObj.get("startDate"));
						Date endDate   = convertToDate((String)itemObj.get("endDate"));
						PeriodEvent e = new PeriodEvent (type, name, startDate, endDate);
						eventList.add (e);
					}
				}
			}
		}
		return eventList;
		
	}
	
	/**
	 * A null value yields a null date. An unparsable one is wrapped in CalendarException, which
	 * must be unchecked because getEvents declares no exceptions.
	 */
	protected Date convertToDate(String value) throws CalendarException
	{
		Date date = null;
		if (value != null)
		{
			try
            {
	            synchronized (DATE_FORMAT) { date = DATE_FORMAT.parse(value); }
            }
            catch (ParseException e)
            {
            	throw new CalendarException(e);
            }
		}
		return date;
	}

	protected void setEvents(List<Event> events)
	{
		this.eventList = events;
	}
	
	//--------------------------------------------------------------------------------

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only the scalar properties are hashed, which stays consistent with equals because
		// calendars that are equal also agree on every one of them.
		result = prime * result + ((getID() == null) ? 0 : getID().hashCode());
		result = prime * result + getType();
		result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
		result = prime * result + ((getAlias() == null) ? 0 : getAlias().hashCode());
		result = prime * result + ((getTimeZone() == null) ? 0 : getTimeZone().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes exactly means a subclass instance never equals a WorkdayCalendar.
		if (getClass() != obj.getClass())
			return false;
		WorkdayCalendar other = (WorkdayCalendar) obj;
		if (!equals(this.getID(), other.getID()))
			return false;
		if (!equals(Integer.valueOf(this.getType()), Integer
				.valueOf(other.getType())))
			return false;
		if (!equals(this.getName(), other.getName()))
			return false;
		if (!equals(this.getAlias(), other.getAlias()))
			return false;
		if (!equals(this.getTimeZone(), other.getTimeZone()))
			return false;

		// Comparing the lists forces both calendars to decode and cache their workdays and events.
		if (!equals(this.getWorkdays(), other.getWorkdays()))
			return false;

		if (!equals(this.getEvents(), other.getEvents()))
			return false;

		return true;
	}

	/**
	 * Null-safe comparison: two nulls count as equal, while a null against a value does not.
	 */
	private boolean equals(Object o1, Object o2)
	{
		if (o1 == null)
		{
			if (o2 != null)
			{
				return false;
			}
		}
		else
		{
			if (!o1.equals(o2))
			{
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString()
	{
		return "WorkdayCalendar [getID()=" + getID() + ", getType()="
				+ getType() + ", getName()=" + getName() + ", getAlias()="
				+ getAlias() + "]";
	}
}
