package com.talrero.sc.auditing.sampling;

import com.talrero.sc.LocalizedMessage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Producers offer points to a bounded queue. One background thread feeds them to a single
 * EventSampler, which has no locking and is touched only by that thread.
 */
public class SampleCollector
{
    /*
     * The number of entries that can queue up (waiting
     * to be processed by the sampler).
     * If the queue fills up, assume that the system has
     * reach a breaking point, and new inbound data will be dropped.
     */
    private static final int QUEUE_CAPACITY = 1000;
    
    /*
     * The name of the event collecting thread
     */
    static final String COLLECTOR_THREAD_NAME = "SCG-AL-SampleCollector"; 
    
    /* Message logger */
    protected PackageJournalLogger _pjl = new PackageJournalLogger();

    /**
     * The queue containing events to be sampled
     */
    private ArrayBlockingQueue<EventDataPoint> _queue;
    
    /**
     * The task which processes events off the queue
     */
    private CollectingTask _collector;
    
    /**
     * The thread running the task
     */
    Thread _collectorThread;
    
    /**
     * The final destination for this sampler.
     * When the sample results are written, this sampler
     * will report its results to this manager.
     */
    private SamplingManager _resultDestination;
    
    /**
     * The logger ID being monitored
     */
    private String _id;
    
    /*
     * The duration of the On-period
     */
    private int _onInterval;
    
    /*
     * The duration of the Off-period
     */
    private int _offInterval;
    
    /*
     * The unit of time used in the On-period
     */
    private TimeUnit _onUnit;
    
    /*
     * The unit of time used in the Off-period
     */
    private TimeUnit _offUnit;
    
    
    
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
    public SampleCollector(SamplingManager inMgr, String inId, int inOnLength, TimeUnit inOnUnit)
    {
        // Uses the same length and unit for both on and off periods.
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
    public SampleCollector(SamplingManager inMgr, String inId,
                        int inOnLength, TimeUnit inOnUnit, 
                        int inOffLength, TimeUnit inOffUnit)
    {
        // Set before checkUnits because its error messages include the id.
        _id = inId;
        
        /* 
         * Check units just set
         */
        checkUnits(inOnUnit, inOffUnit);
        
        _onInterval = inOnLength;
        _offInterval = inOffLength;
        _onUnit = inOnUnit;
        _offUnit = inOffUnit;
        
        /*
         * This sampler reports its result to this manager
         */
        _resultDestination = inMgr;
    }
    
    /**
     * Only milliseconds, seconds and minutes pass. Anything else, including null, is logged and
     * thrown as IllegalArgumentException.
     */
    private void checkUnits(TimeUnit inOnUnit, TimeUnit inOffUnit)
    {
        Object[] params;
        LocalizedMessage msg;
        
        
        if (!acceptableUnits(inOnUnit))
        {
            params = new Object[3];
            params[0] = _id;
            params[1] = " ";
            params[2] = inOnUnit;
            msg = _pjl.newMessage("6003", params);
            _pjl.getLogger().error("6003", params);
            
            throw new IllegalArgumentException(msg.getMessage());
        }

        if (!acceptableUnits(inOffUnit))
        {
            params = new Object[3];
            params[0] = _id;
            params[1] = "not ";
            params[2] = inOffUnit;
            msg = _pjl.newMessage("6003", params);
            _pjl.getLogger().error("6003", params);
            
            throw new IllegalArgumentException(msg.getMessage());
        }
        
    }
    
    private boolean acceptableUnits(TimeUnit inUnit)
    {
        return (inUnit == TimeUnit.MILLISECONDS)|| 
               (inUnit == TimeUnit.SECONDS) ||
               (inUnit == TimeUnit.MINUTES);
    }
    
    /**
     * Must run before post, because the queue is created here. A post before start fails on the
     * null queue.
     */
    public void start()
    {
        _pjl.getLogger().trace("6009");
        _queue = new ArrayBlockingQueue<EventDataPoint>(QUEUE_CAPACITY);
        // The task builds its EventSampler now, so the first on-period begins one off-period after
        // start.
        _collector = new CollectingTask();
        _collectorThread = new Thread(_collector, COLLECTOR_THREAD_NAME);
        _collectorThread.start();
    }
    
    
    /**
     * Blocks until the collector thread exits. An interrupt is logged and the wait continues.
     */
    public void shutdown()
    {
        _pjl.getLogger().trace("6005");
        
        if (collectorNeedsShutdown())
        {
            _pjl.getLogger().trace("6006");
            _collector.halt();
        }
        
        if (_collectorThread == null)
        {
            return;
        }
        _pjl.getLogger().trace("6007", _collectorThread.isAlive());
        while (_collectorThread.isAlive())
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ie)
            {
                _pjl.getLogger().debug("6008", ie); 
            }
        } // while thread is alive
        
        // Points still in the queue at halt are never sampled.
        _collector = null;
        _collectorThread = null;
    } // shutdown
    
    
    private boolean collectorNeedsShutdown()
    {
        return ((_collectorThread != null) && (_collectorThread.isAlive()));
    } // collectorNeedsShutdown

  
    /**
     * Entry point for a data point.
     * @param inPoint
     */
    public void post(EventDataPoint inPoint)
    {
        // Never blocks. When 1000 points are waiting, the new point is dropped and the false
        // result is ignored. A null point makes offer throw NullPointerException.
        _queue.offer(inPoint);
    }
    
    /*
     * The background Task which takes its input
     * events (from the internal queue) and
     * process them according to the on and off times
     * requested.
     */
    class CollectingTask
        implements Runnable
    {
        /*
         * The sampler used to process incoming events
         */
        private EventSampler _sampler;
        
        /*
         * The flag signalling this task needs to stop,
         * ASAP.
         */
        private volatile boolean _halted;

        CollectingTask()
        {
            // Reads the outer fields, so the constructor must have set them before start.
            _sampler = new EventSampler(_resultDestination, _id, _onInterval, _onUnit, _offInterval, _offUnit);
            
            _halted = false;
        } // constructor()
        
        public void halt()
        {
            _halted = true;
        }
  
        private boolean notHalted()
        {
            return !_halted;
        }
        
        @Override
        public void run()
        {
            try
            { // Outer catch-all for shutdown reasons
                
                while (notHalted())
                {
                    try
                    { // Catch-all for fault-tolerance
                        
                        // One point per loop plus a 10 ms sleep caps throughput near 100 points
                        // per second. A faster producer fills the queue and further points are
                        // dropped.
                        EventDataPoint nextEvent = _queue.poll();
                        if (nextEvent != null)
                        { // Sample this event!
                            _sampler.takeSample(nextEvent);
                        }
                        
                        /*
                         * Sleep a bit, to ease thread-contention.
                         * Sampling isn't an exact science.
                         */
                        try
                        {
                            Thread.sleep(10);
                        } catch (InterruptedException ie)
                        {
                            _pjl.debug("6004", ie);
                        }
                        
                    } catch (Throwable t)
                    {
                        // Catching Throwable keeps one bad point from ending the thread; the loop
                        // goes on.
                        _pjl.getLogger().error("6002", new Object[] {_id, t}, t);
                    }
                } // while not halted
                
            } finally
            { // Close the sampler so any open sample is reported
        
                // Runs even on an abnormal exit, so an open sample with events is still reported.
                if (_sampler != null)
                {
                    _sampler.close();
                }
            }
        } // run
        
    } // class CollectingTask
}
