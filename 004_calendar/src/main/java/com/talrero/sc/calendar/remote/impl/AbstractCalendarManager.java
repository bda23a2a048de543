/*
 * Maps calendar management calls onto named remote commands. Each method packs its arguments into
 * a string-keyed map and passes it, with a command name and the expected result class, to
 * invokeCommand, which subclasses implement; it then converts the result. Calendar maps returned
 * by lookups are wrapped in the remote WorkdayCalendar without decoding. Stores flatten a calendar
 * into properties, with its events and workdays serialized and Base64-encoded.
 */
package com.talrero.sc.calendar.remote.impl;

import com.talrero.caf.common.ObjectUtil;
import com.talrero.rtl.encode.Base64;
import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.ICalendar;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.IWorkdayCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractCalendarManager implements ICalendarManager
{
	protected String userID;	// user ID

	static final String DEFAULT_CALENDAR_ALIAS = "calendar.default";
	static final String PROPERTY_ALIAS         = "lookupName";
	static final String PROPERTY_TIMEZONE      = "timeZone";
	static final String PROPERTY_HOLIDAYS      = "holidayCal";
	static final String PROPERTY_WORKDAYS      = "workdayCal";
	static final String CALENDAR_XTYPE_NAME    = "wm_xt_calendar";
	static final String CALENDAR_ALIAS_PREFIX  = "buscal.";

	public AbstractCalendarManager(String userID)
	{
		this.userID = userID;
	}

	// --------------------------------------------------------------------------------

	// ---== Abstract Methods ==---

	/**
	 * Wrapper method for the invokeCommand made by different impl
	 * @param command
	 * @param args
	 * @param resultType
	 * @return
	 * @throws CalendarException
	 */
	protected abstract <T> T invokeCommand(String command, Map<String, Object> args, Class<T> resultType) throws CalendarException;

	// ---== ICalendarManager Interface Methods ==---

	public ICalendar getCalendarByID(String calendarID) throws CalendarException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("calendarID", calendarID);

		@SuppressWarnings("unchecked")
		Map<String, Object> map = invokeCommand("lookupcalendarbyid", args, Map.class);
		// A null result means no calendar has that ID and is passed on as null; otherwise the
		// returned map becomes the calendar's backing store as it is.
		return (map == null) ? null : new WorkdayCalendar(map);
	}

	public ICalendar getCalendarByAlias(String alias) throws CalendarException
	{
		// Aliases are looked up as IDs with the prefix added, so alias "emea" is fetched as ID
		// "buscal.emea".
		return getCalendarByID(CALENDAR_ALIAS_PREFIX + alias);
	}

	public List<ICalendar> listCalendars(String location) throws CalendarException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("location", location);

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> listOfMap = invokeCommand("listcalendars", args, List.class);
		List<ICalendar> calList = new ArrayList<ICalendar>();
		// A null result from the command gives an empty list, so callers never get null from this
		// method.
		if (listOfMap != null)
		{
			for (Map<String, Object> map : listOfMap)
			{
				// Each map is wrapped directly, one calendar per entry, in the order the command
				// returned them.
				ICalendar cal = new WorkdayCalendar(map);
				calList.add(cal);
			}
		}
		return calList;
	}

	public void deleteCalendar(String calendarID) throws CalendarException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("calendarID", calendarID);

		// The command's result is ignored; failures reach the caller as a CalendarException thrown
		// by invokeCommand.
		invokeCommand("deletecalendar", args, Object.class);
	}

	public void storeCalendar(String location, ICalendar calendar) throws CalendarException
	{
		Map<String, Object> args = new HashMap<String, Object>(getCalendarProperties(calendar));
		args.put("id", calendar.getID());
		args.put("location", location);
		// The alias is sent twice, under "alias" and under the lookupName key, both taken from the
		// same calendar value.
		args.put("alias", args.get(PROPERTY_ALIAS));

		// The returned ID replaces the calendar's own, for the remote WorkdayCalendar and for the
		// in-process calendars, such as the 24/7 factory calendar.
		String newCalendarID = invokeCommand("storecalendar", args, String.class);
		// For any ICalendar that is neither of these two classes, the new ID is discarded and the
		// calendar keeps its old one.
		if (calendar instanceof WorkdayCalendar)
		{
			((WorkdayCalendar) calendar).setID(newCalendarID);
		}
		else if (calendar instanceof com.talrero.sc.calendar.impl.Calendar)
		{
			((com.talrero.sc.calendar.impl.Calendar) calendar).setID(newCalendarID);
		}
	}

	public String getDefaultCalendarID() throws CalendarException
	{
		String calendarID;

		Map<String, Object> args = new HashMap<String, Object>();
		calendarID = invokeCommand("getdefaultcalendarid", args, String.class);
		return calendarID;
	}

	public void setDefaultCalendarID(String calendarID) throws CalendarException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("calendarID", calendarID);

		// The string returned by the command is discarded.
		invokeCommand("setdefaultcalendarid", args, String.class);
	}
	
	private Map<String, Object> getCalendarProperties(ICalendar calendar)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", calendar.getName());
		map.put(PROPERTY_ALIAS, calendar.getAlias());
		map.put(PROPERTY_TIMEZONE, calendar.getTimeZone());

		// Only workday calendars carry holidays and workdays; each list is written with
		// ObjectUtil.save and then Base64-encoded into a string property.
		if (calendar instanceof IWorkdayCalendar)
		{
			IWorkdayCalendar wcalendar = (IWorkdayCalendar) calendar;
			String holidaysValue = new String(Base64.encode(ObjectUtil.save(wcalendar.getEvents())));
			String workdaysValue = new String(Base64.encode(ObjectUtil.save(wcalendar.getWorkdays())));

			map.put(PROPERTY_HOLIDAYS, holidaysValue);
			map.put(PROPERTY_WORKDAYS, workdaysValue);
		}
		return map;
	}
}
