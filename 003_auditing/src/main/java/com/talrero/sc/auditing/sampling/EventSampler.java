package com.talrero.sc.auditing.sampling;

import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.util.concurrent.TimeUnit;

/**
 * The event sampler counts event sizes that arrive
 * during a specified on-time
 * for a given specified logger name.
 */
public class EventSampler
{
    /* Message logger */
    protected PackageJournalLogger _pjl = new PackageJournalLogger();
    

    /*
     * Should only contain a single sampling result
     */
    private SamplingDataResult _sample;
    
    /**
     * The final destination for this sample.
     * When the sample results are written, this sampler
     * will report its results to this manager.
     */
    private SamplingManager _resultDestination;
    
    /*
     * The duration of the sample (ms)
     */
    long _samplingMs;
    
    /*
     * The duration between samples (ms);
     * Basically, the Off time.
     */
    long _notSamplingMs;
    
    /*
     * The next time when this sampler turns on (ms)
     */
    long _nextOnMs;
    
    /*
     * The next time when this sampler turns off (ms)
     */
    long _nextOffMs;
    
    /**
     * Creates a new sampler based on:
     * -- the ID of the sample
     * -- a single value for both On period and Off period
     * -- an inMgr passed for final reporting
     * @param inMgr
     * @param inId
     * @param inOnLength
     * @param inOnUnit
     */
    public EventSampler(SamplingManager inMgr, String inId, int inOnLength, TimeUnit inOnUnit)
    {
        // The off period equals the on period, e.g. 5 SECONDS gives 5000 ms on, then 5000 ms off.
        this(inMgr, inId, inOnLength, inOnUnit, inOnLength, inOnUnit);
    }

    /**
     * Creates a new sampler based on:
     * -- the ID of the sample
     * -- values for the (different) On period and Off period
     * -- an inMgr passed for final reporting
     * @param inMgr
     * @param inId
     * @param inOnLength
     * @param inOnUnit
     * @param inOffLength
     * @param inOffUnit
     */
    public EventSampler(SamplingManager inMgr, String inId,
                        int inOnLength, TimeUnit inOnUnit, 
                        int inOffLength, TimeUnit inOffUnit)
    {
        // The sample starts open with start -1; the first accepted point sets its start time.
        _sample = new SamplingDataResult(inId);
        
        // Lengths are ints, so the conversion cannot overflow, e.g. 2 MINUTES becomes 120000 ms.
        _samplingMs = TimeUnit.MILLISECONDS.convert(inOnLength, inOnUnit);
        _notSamplingMs = TimeUnit.MILLISECONDS.convert(inOffLength, inOffUnit);
        
        /*
         * Start in an off period; sampling begins
         * once it has elapsed.
         */
        _nextOnMs = System.currentTimeMillis() + _notSamplingMs;
        // Zero means "not set". Exactly one of _nextOnMs and _nextOffMs is nonzero: on-time set
        // means off, off-time set means on.
        _nextOffMs = 0;
        
        /*
         * This sampler reports its result to this manager
         */
        _resultDestination = inMgr;
    }

    public String getId()
    {
        return _sample.getId();
    }
    
    /**
     * Reports the current sample if it holds any events.
     */
    public void close()
    {
        closeSample();
    }
    
    /**
     * Takes a sample and slowly adds it to the 
     * internal sample result
     * @param inEvent
     */
    public void takeSample(WmAuditLogEvent inEvent)
    {
        /*
         * See if sampling to take place. If so, create a
         * matching datapoint and add it to the results.
         */
        if ((inEvent != null) && timeForSample())
        {
            // Serializes the event to get its size, which is done only inside an on-period.
            EventDataPoint dp = new EventDataPoint(_sample.getId(), inEvent);
            _sample.add(dp);
        }
    } // takeSample(WmAuditLogEvent inEvent)

    /**
     * Handles taking an existing DataPoint and 
     * slowly adds it to the internal sample result
     * @param inPoint
     */
    public void takeSample(EventDataPoint inPoint)
    {
        /*
         * See if sampling to take place. If so, use this
         * datapoint and add it to the results.
         */
        if ((inPoint != null) && timeForSample())
        {
            _sample.add(inPoint);
        }
    } // takeSample(EventDataPoint)
    
    /*
     * Decides whether an event arriving now falls into an on-period,
     * switching between on and off periods as their times pass.
     */
    private boolean timeForSample()
    {
        boolean rc = false;
        
        long now = System.currentTimeMillis();
        // Switches happen only when an event arrives. After a long quiet spell the computed
        // off-time may already be past, so the next event turns sampling off.
        if (_nextOnMs > 0)
        { // Next on-time is set
            if (_nextOnMs < now)
            { // next On-time has arrived!
                // The window is measured from the scheduled on-time, not from now. On at 1000 with
                // 500 ms on gives off at 1500, even if the first event comes at 1200.
                _nextOffMs  = _nextOnMs + _samplingMs;
                _nextOnMs = 0;
                rc = true;
            } else
            { // On-time has not yet to be reached
                rc = false;
            }
        } else if (_nextOffMs > 0)
        { // Next off-time is set
            if (_nextOffMs < now)
            { // Turn sampling off!
                // The event that triggers turn-off is not sampled. The next on-time again counts
                // from the scheduled off-time, so periods do not drift.
                _nextOnMs = _nextOffMs + _notSamplingMs;
                _nextOffMs = 0;
                rc = false;
                
                /*
                 * If the sample has already been open, as
                 * it would be at a turn-off point, close it.
                 */
                closeSample();
            } else
            { // Hasn't arrived yet. Assume still sampling.
                rc = true;
            }
        } else
        { // No next times set
            _pjl.getLogger().debug("6106", new Object[] {_nextOffMs, _nextOnMs});
        }
        
        return rc;
    }
    
    /*
     * Closes off the sample for reporting
     */
    private void closeSample()
    {
        // A sample is reported once at most, and only if it counted events. It is then always
        // replaced by a fresh open sample, so later adds cannot hit IllegalStateException.
        if (_sample.isOPen())
        {
            _sample.close();

            /*
             * Only post if we actually took
             * some samples.
             */
            if (_sample.getEventsCount() > 0)
            {
                _resultDestination.add(_sample);
            }
            
        }

        /*
         * Create a new sample for our
         * next round through.
         */
        _sample = new SamplingDataResult(getId());
    }
    
    
}
