// Stand-in for the CAF faces calendar event provider (com.talrero.caf.faces.data.calendar), which
// can't be had here.
package com.talrero.caf.faces.data.calendar;

import java.util.List;

public interface ICalendarEventProvider {
    List<ICalendarEvent> getEventList();
}
