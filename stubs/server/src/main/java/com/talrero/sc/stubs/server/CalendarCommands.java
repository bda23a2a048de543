// Stand-in for the portal server's calendar commands (the portal server can't be had here): each
// runs the project's in-process calendar manager (004 impl) as the calling user.
package com.talrero.sc.stubs.server;

import com.talrero.caf.common.ObjectUtil;
import com.talrero.sc.calendar.Event;
import com.talrero.sc.calendar.ICalendar;
import com.talrero.sc.calendar.ICalendarManager;
import com.talrero.sc.calendar.Workday;
import com.talrero.sc.calendar.impl.CalendarBuilder;
import com.talrero.sc.calendar.impl.CalendarSystem;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class CalendarCommands {
    private static CalendarSystem system;

    private CalendarCommands() {
    }

    static void register() {
        Commands.register("lookupcalendarbyid", (u, a) -> manager(u).getCalendarByID((String) a.get("calendarID")));
        Commands.register("listcalendars", (u, a) -> manager(u).listCalendars((String) a.get("location")));
        Commands.register("storecalendar", CalendarCommands::store);
        Commands.register("deletecalendar", (u, a) -> {
            manager(u).deleteCalendar((String) a.get("calendarID"));
            return null;
        });
        Commands.register("getdefaultcalendarid", (u, a) -> manager(u).getDefaultCalendarID());
        Commands.register("setdefaultcalendarid", (u, a) -> {
            manager(u).setDefaultCalendarID((String) a.get("calendarID"));
            return null;
        });
    }

    private static synchronized ICalendarManager manager(String user) throws Exception {
        if (system == null) {
            system = new CalendarSystem();
        }
        return system.getCalendarManager(user);
    }

    /** The lists come as Base64 of Java-serialized lists of the calendar's Event and Workday. */
    @SuppressWarnings("unchecked")
    private static Object store(String user, Map<String, Object> a) throws Exception {
        ClassLoader cl = CalendarCommands.class.getClassLoader();
        List<Event> events = (List<Event>) ObjectUtil.load(
                new ByteArrayInputStream(Base64.getDecoder().decode((String) a.get("holidayCal"))), cl);
        List<Workday> workdays = (List<Workday>) ObjectUtil.load(
                new ByteArrayInputStream(Base64.getDecoder().decode((String) a.get("workdayCal"))), cl);
        ICalendar cal = new CalendarBuilder().createWorkdayCalendar((String) a.get("id"), (String) a.get("alias"),
                (String) a.get("name"), (String) a.get("timeZone"), events, workdays);
        manager(user).storeCalendar((String) a.get("location"), cal);
        return cal.getID();
    }
}
