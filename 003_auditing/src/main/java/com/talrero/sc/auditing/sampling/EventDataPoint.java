/*
 * Holds one sampled event as an id, a timestamp and a size in bytes, either given directly or
 * taken from a WmAuditLogEvent. Samplers feed these points to SamplingDataResult.add, which folds
 * the timestamp into the interval bounds and the size into the count, minimum, maximum, average
 * and total.
 */
package com.talrero.sc.auditing.sampling;

import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.io.Serializable;

public class EventDataPoint
    implements Serializable
{
    /* Required serial identifier */
    private static final long serialVersionUID = 1L;

    /**
     * Static, so it is shared by all instances and is not part of the serialized form.
     */
    protected static PackageJournalLogger _pjl = new PackageJournalLogger();

    
    private String _id;
    private long _timestamp;
    private long _eventSize;
    
    
    public EventDataPoint(String inId, long inTimestamp, long inEventSize)
    {
        _id = inId;
        _timestamp = inTimestamp;
        _eventSize = inEventSize;
    }
    
    /**
     * Event Data Point - takes an event and casts it into
     * an event data point.
     * @param inEvent
     */
    public EventDataPoint(String inId, WmAuditLogEvent inEvent)
    {
        if (inEvent == null)
        {
            String msg = "Cannot create an EventDataPoint from a NULL event";
            throw new IllegalArgumentException(msg);
        }
        
        _id = inId;
        _timestamp = inEvent.getTimestamp();
        // Size is the byte length of the event's Java serialization. It is 0 when serialization
        // fails, and SamplingDataResult skips readings of 0 or less, so such a point is not
        // counted.
        _eventSize = SizeCalculator.fromSerialization(inEvent);
    }
    
    public String getId()
    {
        return _id;
    }
    public long getTimestamp()
    {
        return _timestamp;
    }
    public long getEventSize()
    {
        return _eventSize;
    }

    
    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder("EventDataPoint for ");
        buff.append(_id).append(" at ").append(_timestamp).append(": ").append(_eventSize);
        return buff.toString();
    }
}
