/*
 * Supplies a user's personal calendar events to a UI calendar event provider. The user is given as
 * a principal URI, and changing it clears both cached event lists so that the next getEventList
 * call reloads them. Loading resolves the user in the directory, reads the calendar ID from a
 * principal attribute, and loads that calendar through a calendar manager. It then turns each
 * period event into a display event, marking spans of a day or more as all-day. A missing
 * attribute or calendar gives an empty list, and any other failure is rethrown unchecked.
 */
package com.talrero.sc.calendar.impl;

import com.talrero.caf.common.StringTools;
import com.talrero.caf.faces.data.calendar.CalendarEvent;
import com.talrero.caf.faces.data.calendar.CalendarEventProvider;
import com.talrero.caf.faces.data.calendar.ICalendarEvent;
import com.talrero.caf.faces.data.calendar.ICalendarEventProvider;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.IContextProvider;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.dir.IDirSystemBizPolicy;
import com.talrero.portal.bizPolicy.biz.dir.IPrincipalAttributeBizPolicy;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.calendar.CalendarSystemFactory;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.ICalendarSystem;
import com.talrero.sc.calendar.IWorkdayCalendar;
import com.talrero.sc.calendar.PeriodEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UserCalendarEventProvider extends CalendarEventProvider
	implements ICalendarEventProvider
{
	public static final String ATTRIBUTE_PERSONAL_CALENDAR = "userPersonalCalendar";

	protected String principalURI = null;

	public UserCalendarEventProvider()
	{
		super();
	}

	public UserCalendarEventProvider( String principalURI )
	{
		this();
		setPrincipalURI( principalURI );
	}

	public String getPrincipalURI()
	{
		return principalURI;
	}

	public void setPrincipalURI( String principalURI )
	{
		// The caches are cleared only when the URI really changes, so setting the same value again
		// keeps the loaded events.
		if ( !StringTools.equals( principalURI, this.principalURI, true ) )
		{
			m_eventList = null;
			m_filteredEventList = null;
		}
		this.principalURI = principalURI;
	}

	@Override
	public List<ICalendarEvent> getEventList()
	{
		// Events are loaded once and cached until the principal changes. When a filter is active,
		// the base class's filtered list is returned instead.
		if ( m_eventList == null )
			m_eventList = getUserCalendarEventList();
		List<ICalendarEvent> retList = Collections.emptyList();
		if ( hasFilter() )
			retList = getFilteredEventList();
		else
			retList = m_eventList;
		return retList;
	}

	public List<ICalendarEvent> getUserCalendarEventList()
	{
		List<ICalendarEvent> userEvents = null;
		try
		{
			PeriodEvent[] periodEvents = getUserPersonalCalendar();
			userEvents = new ArrayList<ICalendarEvent>( periodEvents.length );
			for ( int i = 0; i < periodEvents.length; i++ )
			{
				PeriodEvent periodEvent = periodEvents[i];
				// A span of 24 hours or more counts as all-day. For example, 00:00 to 00:00 the
				// next day is 86,400,000 ms, so allDay is true and the end becomes 23:59:59 on the
				// first day.
				boolean allDay = periodEvent.getEndDate().getTime() - periodEvent.getStartDate().getTime() >= 24*60*60*1000L;
				// According to iCal, All Day events end at 00:00, we decrement the
				// end date by 1 second in order to work with FCS
				Date endDate = ( allDay ? new Date( periodEvent.getEndDate().getTime() -
					1000 ) : periodEvent.getEndDate() );
				// NOTE: This style will be applied to the day header
				String style = "background-color:#dddddd;";
				if ( allDay )
					style = "background-color:#ccccff;";
				// TODO: Internationalize title and description
				userEvents.add( CalendarEvent.create( periodEvent.getStartDate(), endDate, allDay,
					null, "", style ) );
			}
		}
		catch (Exception ex)
		{
			// Checked failures from lookup and loading are wrapped so that getEventList keeps its
			// unchecked signature.
			throw new RuntimeException( ex );
		}
		return userEvents;
	}


	protected PeriodEvent[] getUserPersonalCalendar() throws Exception
	{
		PeriodEvent[] eventsArray = null;

		IURI userURI = PortalSystem.getPortalSystem().acquireURI(
			getPrincipalURI() );

		IBizPolicyManager bpm =
			(IBizPolicyManager)PortalSystem.getComponentProvider(
				IBizPolicyManager.class );
		IDirSystemBizPolicy dirSysBizPolicy =
			(IDirSystemBizPolicy)bpm.getBizPolicy(
				"directorysystem" );
		IContextProvider cp =
			(IContextProvider)PortalSystem.getComponentProvider(
				IContextProvider.class );
		// Directory and attribute lookups run under the context from acquireContext(true), not
		// under the requested user's own context.
		IContext mwsContext = cp.acquireContext( true );
		IDirPrincipal user = dirSysBizPolicy.lookupPrincipalByURI(
			mwsContext, userURI );

		IPrincipalAttributeBizPolicy papBizPolicy =
			(IPrincipalAttributeBizPolicy)bpm.getBizPolicy(
				"principalAttribute" );
		IURI principalAttributeProviderID =
			PortalSystem.getPortalSystem().acquireURI(
				"pap.user.calendar" );
		String calendarID = null;
		// If the attribute provider alias does not resolve to a thing, calendarID stays null and
		// an empty array is returned.
		if ( principalAttributeProviderID instanceof IThingID )
		{
			calendarID = (String)papBizPolicy.getAttribute(
				mwsContext, user.getDirectoryURI(),
				(IThingID)principalAttributeProviderID,
				"userPersonalCalendar" );
		}
		if(StringTools.isEmpty(calendarID))
			return new PeriodEvent[0];

		ICalendarSystem calendarSystem = CalendarSystemFactory.getCalendarSystem();
		// The manager is closed by try-with-resources, including on the early empty return inside
		// the block.
		try ( ICalendarManager cm = calendarSystem.getCalendarManager() )
		{
			IWorkdayCalendar calendar = (IWorkdayCalendar)cm.getCalendarByID( calendarID );
			if ( calendar == null )
				return new PeriodEvent[0];
			// Only the calendar's events are taken. toArray throws ArrayStoreException if any
			// element is not a PeriodEvent.
			eventsArray = calendar.getEvents().toArray( new PeriodEvent[0] );
		}
		return eventsArray;
	}
}
