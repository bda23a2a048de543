/*
 * Stores, loads, lists and deletes business calendars that are kept as portal things, and manages
 * the aliases that name them. Each public method installs the calendar system's journal logger,
 * restores the previous logger in finally, and wraps PortalException in CalendarException. Loading
 * goes through getCalendar. It reuses a calendar cached on the thing through ICalendarObject, or
 * rebuilds one from Base64-encoded serialized properties, and returns a copy. storeCalendar writes
 * the properties built by getCalendarProperties, so writing and reading must agree on property
 * names and encoding. User aliases are stored with a prefix, and one fixed alias marks the default
 * calendar.
 */
package com.talrero.sc.calendar.impl;

import com.talrero.caf.common.ObjectUtil;
import com.talrero.caf.common.StringTools;
import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.IContextProvider;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.alias.IAliasPolicy2;
import com.talrero.portal.bizPolicy.biz.meta.IBasicPolicy;
import com.talrero.portal.bizPolicy.biz.meta.IContainerPolicy;
import com.talrero.portal.mech.IMechanicsManager;
import com.talrero.portal.mech.storage.IContainerMechanics;
import com.talrero.portal.service.meta2.thing.IThing;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.PortalSystem;
import com.talrero.rtl.encode.Base64;
import com.talrero.rtl.util.journal.ContextJournalLogger;
import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.ICalendar;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.Workday;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarManager implements ICalendarManager {

	/**
	 * Portal alias that points at the default calendar. storeCalendar never removes it when it
	 * prunes a calendar's other aliases.
	 */
	final static String DEFAULT_CALENDAR_ALIAS = "calendar.default";

	/**
	 * These property keys are shared by getCalendarProperties, which writes them, and getCalendar,
	 * which reads them. Renaming one stops stored calendars from loading.
	 */
	final static String PROPERTY_ALIAS = "lookupName";

	final static String PROPERTY_TIMEZONE = "timeZone";

	final static String PROPERTY_HOLIDAYS = "holidayCal";

	final static String PROPERTY_WORKDAYS = "workdayCal";

	/**
	 * Extended type that storeCalendar sets only when it creates a new calendar thing.
	 */
	final static String CALENDAR_XTYPE_NAME = "wm_xt_calendar";

	/**
	 * Prefix added to user-visible aliases in portal alias storage. For example, the alias "emea"
	 * is stored as "buscal.emea", and getCalendar strips the prefix again when it reads the alias
	 * back.
	 */
	final static String CALENDAR_ALIAS_PREFIX = "buscal.";

	/**
	 * Supplies the journal logger that each public method installs while it runs.
	 */
	CalendarSystem calendarSystem;

	/**
	 * Acquired once in the constructor and used for every policy call. Its user decides whose
	 * identity performs deletes, updates, alias changes and child listings.
	 */
	IContext context;

	/**
	 * With a user ID the context is acquired for that user. With null, acquireContext(true) is
	 * used, which is what CalendarSystem.getCalendarManager() relies on.
	 */
	public CalendarManager(final CalendarSystem calendarSystem, final String user) throws PortalException {
		this.calendarSystem = calendarSystem;

		IContextProvider cp = (IContextProvider) PortalSystem.getComponentProvider(IContextProvider.class);
		if (user != null) {
			context = cp.acquireContext(user);
		} else {
			context = cp.acquireContext(true);
		}
	}

	@Override
	public void deleteCalendar(final String calendarID) throws CalendarException {
		// The previous logger is kept so that the finally block can put it back even when the
		// delete throws.
		WmJournalLogger logger = ContextJournalLogger.setContextJournalLogger(calendarSystem.getJournalLogger());
		try {
			IThingID thingID = (IThingID) PortalSystem.getPortalSystem().acquireURI(calendarID);
			// An ID that resolves to nothing makes the delete a silent no-op.
			if (thingID == null) {
				return;
			}

			IBizPolicyManager bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
			IBasicPolicy bp = (IBasicPolicy) bpm.getBizPolicy(thingID);
			bp.delete(context, thingID);
		} catch (PortalException ex) {
			throw new CalendarException(ex);
		} finally {
			ContextJournalLogger.setContextJournalLogger(logger);
		}

	}

	@Override
	public ICalendar getCalendarByAlias(final String alias) throws CalendarException {
		// Callers pass the bare alias, and the prefixed form is then resolved like any other ID.
		return getCalendarByID(CALENDAR_ALIAS_PREFIX + alias);
	}

	@Override
	public ICalendar getCalendarByID(final String calendarID) throws CalendarException {
		WmJournalLogger logger = ContextJournalLogger.setContextJournalLogger(calendarSystem.getJournalLogger());
		try {
			// The portal resolves both thing IDs and aliases here, which lets getCalendarByAlias
			// pass a prefixed alias. The method returns null when nothing matches.
			IThingID thingID = (IThingID) PortalSystem.getPortalSystem().acquireURI(calendarID);
			if (thingID == null) {
				return null;
			}
			return getCalendar(thingID);
		} catch (PortalException ex) {
			throw new CalendarException(ex);
		} finally {
			ContextJournalLogger.setContextJournalLogger(logger);
		}
	}

	/**
	 * Returns null instead of throwing for a thing whose state is not 1 or that is not an
	 * ICalendarObject, so listCalendars can skip such children. Otherwise it uses the thing's
	 * cached calendar, or builds and caches one. It returns a copy so that callers' edits never
	 * reach the cached instance.
	 */
	private ICalendar getCalendar(final IThingID thingID) throws CalendarException {
		IThing calendarThing = thingID.getThing();
		// TODO: Check permission
		if (calendarThing.getState() != 1) {
			return null;
		}
		try {
			if (!(calendarThing instanceof ICalendarObject)) {
				return null;
			}
			CalendarBuilder builder = new CalendarBuilder();
			ICalendarObject calObject = (ICalendarObject) calendarThing;
			ICalendar calendar = calObject.getCalendar();
			// On a cache miss the calendar is rebuilt from the stored properties and then cached
			// on the thing.
			if (calendar == null) {
				String name = calendarThing.getName();
				String alias = (String) ObjectUtil.getPropertyValue(calendarThing, PROPERTY_ALIAS);
				// When lookupName is empty, the alias is recovered from the portal aliases with
				// the prefix stripped. If several prefixed aliases exist, the last one listed
				// wins.
				if (StringTools.isEmpty(alias)) {
					IBizPolicyManager bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
					IAliasPolicy2 ap = (IAliasPolicy2) bpm.getBizPolicy("alias2");
					String[] listAliases = ap.listAliases(context, thingID);
					if (listAliases != null) {
						for (String s : listAliases) {
							if (s.startsWith(CALENDAR_ALIAS_PREFIX)) {
								alias = s.substring(CALENDAR_ALIAS_PREFIX.length());
							}
						}
					}

				}
				String timeZone = (String) ObjectUtil.getPropertyValue(calendarThing, PROPERTY_TIMEZONE);
				String holidaysValue = (String) ObjectUtil.getPropertyValue(calendarThing, PROPERTY_HOLIDAYS);
				String workdaysValue = (String) ObjectUtil.getPropertyValue(calendarThing, PROPERTY_WORKDAYS);
				ClassLoader classLoader = getClass().getClassLoader();
				// Events and workdays are serialized lists stored as Base64 text. They are
				// deserialized with this class's class loader, reversing getCalendarProperties.
				List<Event> holidays = (List<Event>) ObjectUtil.load(new ByteArrayInputStream(Base64.decode(holidaysValue.getBytes())), classLoader);
				List<Workday> workdays = (List<Workday>) ObjectUtil.load(new ByteArrayInputStream(Base64.decode(workdaysValue.getBytes())), classLoader);

				calendar = builder.createWorkdayCalendar(thingID.toString(), alias, name, timeZone, holidays, workdays);
				calObject.setCalendar(calendar);
			}

			// The copy constructor needs the cached calendar to be a WorkdayCalendar. Any other
			// ICalendar fails the cast, and the failure surfaces as CalendarException.
			WorkdayCalendar workdayCalendar = (WorkdayCalendar) calendar;
			return new WorkdayCalendar(workdayCalendar);

		} catch (Exception ex) {
			// Every failure while building, including deserialization errors, is wrapped so that
			// callers only see CalendarException.
			throw new CalendarException(ex);
		}
	}

	@Override
	public List<ICalendar> listCalendars(final String location) throws CalendarException {
		WmJournalLogger logger = ContextJournalLogger.setContextJournalLogger(calendarSystem.getJournalLogger());
		try {
			// getThingID raises error 003 when the location is not a thing ID, and the check below
			// rejects any thing whose type ID is not 2.
			IThingID containerID = getThingID(location);
			if (containerID.getTypeID() != 2) {
				throw new CalendarException("003", new Object[] { "Location is not a folder" });
			}

			IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
			IContainerMechanics cm = (IContainerMechanics) mm.getMechanics(containerID);

			// Children are listed for this context's user, so the result depends on whose context
			// the manager holds.
			IThingIDList list = cm.listChildren(containerID, context.getUserID(), 0, -1);
			List<ICalendar> calendars = new ArrayList<ICalendar>(list.size());
			for (int i = 0; i < list.size(); i++) {
				// Children that getCalendar cannot turn into a calendar are dropped without error.
				ICalendar cal = getCalendar(list.getThingID(i));
				if (cal != null) {
					calendars.add(cal);
				}
			}
			return calendars;
		} catch (PortalException ex) {
			throw new CalendarException(ex);
		} finally {
			ContextJournalLogger.setContextJournalLogger(logger);
		}
	}

	@Override
	public String getDefaultCalendarID() throws CalendarException {
		WmJournalLogger logger = ContextJournalLogger.setContextJournalLogger(calendarSystem.getJournalLogger());
		try {
			// Yields the URI that the default alias resolves to, or null when no default is set.
			IURI calendarUri = PortalSystem.getPortalSystem().acquireURI(DEFAULT_CALENDAR_ALIAS);
			return calendarUri != null ? calendarUri.toString() : null;
		} catch (PortalException ex) {
			throw new CalendarException(ex);
		} finally {
			ContextJournalLogger.setContextJournalLogger(logger);
		}
	}

	@Override
	public void setDefaultCalendarID(final String calendarID) throws CalendarException {
		WmJournalLogger logger = ContextJournalLogger.setContextJournalLogger(calendarSystem.getJournalLogger());
		try {
			IBizPolicyManager bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
			IAliasPolicy2 ap = (IAliasPolicy2) bpm.getBizPolicy("alias2");

			// Null removes the default alias. An ID that does not resolve to an ICalendarObject
			// thing is ignored without error.
			if (calendarID == null) {
				ap.removeAlias(context, DEFAULT_CALENDAR_ALIAS);
			} else {
				IThingID calendarThingID = (IThingID) PortalSystem.getPortalSystem().acquireURI(calendarID);
				if (calendarThingID != null && calendarThingID.getThing() instanceof ICalendarObject) {
					ap.createAlias(context, DEFAULT_CALENDAR_ALIAS, calendarThingID, false);
				}
			}
		} catch (PortalException ex) {
			throw new CalendarException(ex);
		} finally {
			ContextJournalLogger.setContextJournalLogger(logger);
		}
	}

	@Override
	public void storeCalendar(final String location, final ICalendar calendar) throws CalendarException {
		// Only a WorkdayCalendar can be stored, because the cast fails for any other ICalendar.
		WorkdayCalendar calendarImpl = (WorkdayCalendar) calendar;
		String calendarID = calendarImpl.getID();
		IThingID calendarThingID = null;
		WmJournalLogger logger = ContextJournalLogger.setContextJournalLogger(calendarSystem.getJournalLogger());
		try {
			IBizPolicyManager bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
			IAliasPolicy2 ap = (IAliasPolicy2) bpm.getBizPolicy("alias2");

			// Set to false once the target alias is found among the thing's aliases, so that it is
			// not created twice.
			boolean createAlias = true;
			Map<String, Object> properties = getCalendarProperties(calendarImpl);
			String calendarAlias = calendarImpl.getAlias();
			if (StringTools.notEmpty(calendarAlias)) {
				// An alias held by another calendar is rejected with error 007 before anything is
				// written. For example, storing B with "emea" while A owns "buscal.emea" throws.
				ICalendar testCalendar = getCalendarByAlias(calendarAlias);
				if (testCalendar != null && !testCalendar.getID().equals(calendarID)) {
					throw new CalendarException("007", new Object[] { calendarAlias });
				}
				calendarAlias = CALENDAR_ALIAS_PREFIX + calendarAlias;
			}
			// A non-empty ID updates the existing thing, and location is not used. An empty ID
			// creates a new child in the folder at location.
			if (StringTools.notEmpty(calendarID)) {
				calendarThingID = getThingID(calendarID);
				IBasicPolicy bp = (IBasicPolicy) bpm.getBizPolicy(calendarThingID);
				bp.updateProperties(context, calendarThingID, properties);
				// Check alias
				String[] existingAliases = ap.listAliases(context, calendarThingID);
				// Removes every alias except the new prefixed alias and the default alias.
				// Renaming therefore drops the old alias, and an empty alias removes all aliases
				// except the default one.
				for (int i = 0; existingAliases != null && i < existingAliases.length; i++) {
					if (!existingAliases[i].equals(calendarAlias)) {
						if (!existingAliases[i].equals(DEFAULT_CALENDAR_ALIAS)) {
							ap.removeAlias(context, existingAliases[i]);
						}
					} else {
						createAlias = false;
					}
				}
			} else {
				IThingID containerID = getThingID(location);
				if (containerID.getTypeID() != 2) {
					throw new CalendarException("003", new Object[] { "Location is not a folder" });
				}
				IContainerPolicy cp = (IContainerPolicy) bpm.getBizPolicy(containerID);
				properties.put("xtype", CALENDAR_XTYPE_NAME);
				calendarThingID = cp.createChild(context, containerID, properties);
				// The generated ID is written back into the passed calendar, so storing the same
				// object again updates it instead of creating a second one.
				calendarImpl.setID(calendarThingID.toString());
			}

			if (createAlias && StringTools.notEmpty(calendarAlias)) {
				ap.createAlias(context, calendarAlias, calendarThingID, false);
			}
		} catch (PortalException ex) {
			throw new CalendarException(ex);
		} finally {
			ContextJournalLogger.setContextJournalLogger(logger);
		}
	}

	/**
	 * Unlike the direct acquireURI calls elsewhere, an ID that is unresolved or resolves to a
	 * non-thing URI raises error 003 instead of returning null.
	 */
	private IThingID getThingID(final String id) throws CalendarException {
		try {
			IURI uri = PortalSystem.getPortalSystem().acquireURI(id);
			if (!(uri instanceof IThingID)) {
				throw new CalendarException("003", new Object[] { "Invalid id specified: " + id });
			}
			return (IThingID) uri;
		} catch (PortalException ex) {
			throw new CalendarException(ex);
		}
	}

	/**
	 * Used for both updates and creation. The event and workday lists are serialized and
	 * Base64-encoded to fit the string properties that getCalendar decodes, and the events go
	 * under the holidays key.
	 */
	private Map<String, Object> getCalendarProperties(final WorkdayCalendar calendar) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", calendar.getName());
		map.put(PROPERTY_ALIAS, calendar.getAlias());
		map.put(PROPERTY_TIMEZONE, calendar.getTimeZone());

		String holidaysValue = new String(Base64.encode(ObjectUtil.save(calendar.getEvents())));
		String workdaysValue = new String(Base64.encode(ObjectUtil.save(calendar.getWorkdays())));
		map.put(PROPERTY_HOLIDAYS, holidaysValue);
		map.put(PROPERTY_WORKDAYS, workdaysValue);

		return map;
	}

	@Override
	public void close() {
	}
}
