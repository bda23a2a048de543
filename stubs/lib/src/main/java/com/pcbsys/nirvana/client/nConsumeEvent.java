// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: an event with a tag and a byte body.
package com.pcbsys.nirvana.client;

public class nConsumeEvent {
    private final String tag;
    private final byte[] data;
    private final long eventId;
    private final nEventAttributes attributes;
    private boolean persistent;

    public nConsumeEvent(String tag, byte[] data) {
        this(tag, data, -1, new nEventAttributes(0));
    }

    nConsumeEvent(String tag, byte[] data, long eventId, nEventAttributes attributes) {
        this.tag = tag;
        this.data = data;
        this.eventId = eventId;
        this.attributes = attributes;
    }

    public byte[] getEventData() { return data; }

    String getEventTag() { return tag; }

    /** The id the broker gave the event; -1 before it is published. */
    public long getEventID() { return eventId; }

    public nEventAttributes getAttributes() { return attributes; }

    /** Persistent events are kept in the broker's store (sic: the client's spelling). */
    public void setPersistant(boolean p) { persistent = p; }

    boolean isPersistant() { return persistent; }
}
