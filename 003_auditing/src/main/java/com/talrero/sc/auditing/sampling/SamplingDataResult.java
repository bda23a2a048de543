package com.talrero.sc.auditing.sampling;

import com.talrero.sc.LocalizedMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The SamplingDataResult contains the
 * result of sampling over an interval and
 * metrics (count, size) of the data sampled.
 *
 */
public class SamplingDataResult
    implements Serializable
{
    /* Required serial identifier */
    private static final long serialVersionUID = 1L;

    /* Message logger */
    protected transient PackageJournalLogger _pjl = new PackageJournalLogger();

    
    private String _id;
    
    private long _startMs;
    
    protected long _endMs;
    
    protected long _eventsCount;
    
    protected long _minimumEventsSize;
    
    protected long _maximumEventsSize;
    
    protected long _averageEventsSize;
    
    protected long _totalEventsSize;
    
    protected boolean _isOpen;
    
    
    /**
     * Constructor
     * @param inId Sample ID
     */
    public SamplingDataResult(String inId)
    {
        // A start of -1 means unset; the first accepted reading fills it in.
        this(inId, (long)-1);
    }

    /**
     * Constructor
     * @param inId Sample ID
     * @param inStartMs Beginning of the sampling interval
     */
    public SamplingDataResult(String inId, long inStartMs)
    {
        _id = inId;
        _startMs = inStartMs;
        _endMs = (long) -1;
        _eventsCount = 0;
        // Starts at Long.MAX_VALUE so the first reading replaces it. With no readings the reported
        // minimum stays Long.MAX_VALUE.
        _minimumEventsSize = Long.MAX_VALUE;
        _totalEventsSize = 0;
        _averageEventsSize = 0;
        _maximumEventsSize = 0;
        
        _isOpen = true;
    }
    
    /**
     * Closes off this sample for further addition.
     */
    public void close()
    {
        _isOpen = false;
    }

    /*
     * Restores the transient logger when the result is read back.
     */
    private void readObject(ObjectInputStream inStream)
        throws IOException, ClassNotFoundException
    {
        inStream.defaultReadObject();
        _pjl = new PackageJournalLogger();
    }
      
    /**
     * Updates metric values with the
     * received datapoint.
     * @param inDP
     */
    public void add(EventDataPoint inDP)
    {
        // Adding after close throws IllegalStateException. While open, a null point is ignored.
        if (!_isOpen)
        {
            Object[] params = new Object[3];
            params[0] = _id;
            params[1] = _startMs;
            params[2] = _endMs;
            LocalizedMessage msg = _pjl.newMessage("6301", params);
            throw new IllegalStateException(msg.getMessage());
        }
        
        if (inDP != null)
        {
            add(inDP.getTimestamp(), inDP.getEventSize());
        }
        
    } // add(EventDataPoint)
    
    /*
     * Adds the newly received value to the overall metrics.
     */
    private void add(long inTimestamp, long inNewReading)
    {
        
        /*
         * Add this reading to the total.
         */
        if (inNewReading > 0)
        {
            // Sizes of zero or less, such as a failed serialization, are only logged. They change
            // neither counts nor times.
            checkTimes(inTimestamp);
            incrementValues(inNewReading);
        } else
        {
            _pjl.getLogger().debug("6302", inTimestamp);
        }
        
    } // add(long, long)
    
    /*
     * The values are increased (accounting),
     * but the first and end times are set as well.
     */
    private void checkTimes(long inMs)
    {
        /*
         * Set the first time and first sample
         */
        if (_startMs < 0)
        { 
            // A start given to the constructor is kept, even if a later reading is earlier.
            _startMs = inMs;
        }
        
        /*
         * Any time is the "last" time, as long
         * as we don't have a stop-time (yet).
         */
        _endMs = inMs;
    }
    
    private void incrementValues(long inCurrent)
    {
        _eventsCount++;
        _totalEventsSize += inCurrent;
        // Integer division truncates: sizes 3 and 4 give total 7, count 2, average 3.
        _averageEventsSize = _totalEventsSize / _eventsCount;
        _minimumEventsSize = Math.min(_minimumEventsSize, inCurrent);
        _maximumEventsSize = Math.max(_maximumEventsSize,  inCurrent);
    }
    
    public String getId()
    {
        return _id;
    }
    public long getStartMs()
    {
        return _startMs;
    }
    public long getEndMs()
    {
        return _endMs;
    }
    public long getEventsCount()
    {
        return _eventsCount;
    }
    public long getMinimumEventsSize()
    {
        return _minimumEventsSize;
    }
    public long getMaximumEventsSize()
    {
        return _maximumEventsSize;
    }
    public long getAverageEventsSize()
    {
        return _averageEventsSize;
    }
    public long getTotalEventsSize()
    {
        return _totalEventsSize;
    }

    public boolean isOPen()
    {
        return _isOpen;
    }


    @Override
    public Object clone()
    {
        // Does not use super.clone. The copy is always open, whatever the state of this instance.
        SamplingDataResult returnPoint = new SamplingDataResult(_id, _startMs);
        returnPoint._endMs = _endMs;
        returnPoint._eventsCount = _eventsCount;
        returnPoint._maximumEventsSize = _maximumEventsSize;
        returnPoint._minimumEventsSize = _minimumEventsSize;
        returnPoint._totalEventsSize = _totalEventsSize;
        returnPoint._averageEventsSize = _averageEventsSize;
        return returnPoint;
    }
    
}
