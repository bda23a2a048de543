// Stand-in for the CAF faces calendar event provider base (com.talrero.caf.faces.data.calendar),
// which can't be had here. A filter is a date range: the filtered list holds the events that
// overlap it.
package com.talrero.caf.faces.data.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarEventProvider implements ICalendarEventProvider {
    protected List<ICalendarEvent> m_eventList;
    protected List<ICalendarEvent> m_filteredEventList;
    private Date filterStart;
    private Date filterEnd;

    public CalendarEventProvider() {
    }

    public void setFilter(Date start, Date end) {
        filterStart = start;
        filterEnd = end;
        m_filteredEventList = null;
    }

    public boolean hasFilter() {
        return filterStart != null || filterEnd != null;
    }

    public List<ICalendarEvent> getFilteredEventList() {
        if (m_filteredEventList == null) {
            m_filteredEventList = new ArrayList<>();
            for (ICalendarEvent e : m_eventList == null ? new ArrayList<ICalendarEvent>() : m_eventList) {
                if ((filterEnd == null || !e.getStart().after(filterEnd))
                        && (filterStart == null || !e.getEnd().before(filterStart))) {
                    m_filteredEventList.add(e);
                }
            }
        }
        return m_filteredEventList;
    }

    @Override
    public List<ICalendarEvent> getEventList() {
        return hasFilter() ? getFilteredEventList() : m_eventList;
    }
}
