/*
 * Journals info warnings as a queue fills past 50, 75, 90 and each percent from 91 to 95 of its
 * maximum size. Thresholds are event counts fixed at construction. Each check reads the current
 * size and journals only when the threshold crossed is higher than the last one warned about, or
 * on every check at or above 95%. A checker built from a name and size alone has no queue and only
 * journals at debug that the size is unknown.
 */
package com.talrero.sc.auditing.queue;

public class QueueCapacityChecker {

    protected PackageJournalLogger                       _pjl = new PackageJournalLogger();

    private String                                       _qName;
    /**
     * Highest threshold warned so far; it only rises, so falling below a threshold and crossing it
     * again gives no new warning, except at 95%.
     */
    private long                                         _previousWarnTh = 0;
    private long                                         _maxQueueCount;
    private WmBaseAuditQueue                             _queue = null;

    /**
     * Counts, not percents: with a maximum of 1000 they are 500, 750, 900, then 910 up to 950.
     */
    protected long                                       _50pctTh  = 0;
    protected long                                       _75pctTh  = 0;
    protected long                                       _90pctTh  = 0;
    protected long                                       _91pctTh  = 0;
    protected long                                       _92pctTh  = 0;
    protected long                                       _93pctTh  = 0;
    protected long                                       _94pctTh  = 0;
    protected long                                       _95pctTh  = 0;


    public QueueCapacityChecker(WmBaseAuditQueue inQ) {
        this(inQ.getConfiguration().getName(), inQ.getMaxQueueSize());
        this._queue = inQ;
    }


    public QueueCapacityChecker(String inQueueName, long inMaxEvents) {
        this._qName = inQueueName;
        this._maxQueueCount = inMaxEvents;
        calculateThresholds();
    }


    public void check() {
        long currentCount = currentSize();
        // A negative size means no queue is attached or the queue reported no count.
        if(currentCount < 0) {
            _pjl.getLogger().debug("2451", _qName);
        }
        else {
            long breachPct = findBreachThreshold(currentCount);
            if(breachPct > 0) {
                // We must not log if we don't breach.
                long pctFull = percentFull(currentCount);
                _pjl.getLogger().info("2417", new Object[] { _qName, pctFull });
            }
        }
    }

    protected long currentSize() {
        return (_queue == null) ? -1 : _queue.getNumEventsInQueue();
    }


    protected long findBreachThreshold(long inEventCount) {
        long returnThreshold = findBrokenLimit(inEventCount);
        // Example with a maximum of 1000: 760 returns 750 and journals; a later 780 returns 0,
        // since 750 is not above 750; 960 returns 950 and journals on every check.
        if((returnThreshold > _previousWarnTh) || (returnThreshold >= _95pctTh)) {
            _previousWarnTh = returnThreshold;
        }
        else {
            returnThreshold = 0;
        }
        return returnThreshold;
    }


    private long findBrokenLimit(long inEventCount) {
        long returnPct = 0;
        // Tested highest first so the largest crossed threshold wins; below 50% the result is 0.
        if(inEventCount >= _95pctTh) {
            returnPct = _95pctTh;
        } else if(inEventCount >= _94pctTh) {
            returnPct = _94pctTh;
        } else if(inEventCount >= _93pctTh) {
            returnPct = _93pctTh;
        } else if(inEventCount >= _92pctTh) {
            returnPct = _92pctTh;
        } else if(inEventCount >= _91pctTh) {
            returnPct = _91pctTh;
        } else if(inEventCount >= _90pctTh) {
            returnPct = _90pctTh;
        } else if(inEventCount >= _75pctTh) {
            returnPct = _75pctTh;
        } else if(inEventCount >= _50pctTh) {
            returnPct = _50pctTh;
        }
        return returnPct;
    }


    private long percentFull(long inEventCount) {
        return (long)(((double)inEventCount / (double)_maxQueueCount) * 100);
    }


    private void calculateThresholds() {
        _50pctTh  = calculateThreshold(0.5);
        _75pctTh  = calculateThreshold(0.75);
        _90pctTh  = calculateThreshold(0.9);
        _91pctTh  = calculateThreshold(0.91);
        _92pctTh  = calculateThreshold(0.92);
        _93pctTh  = calculateThreshold(0.93);
        _94pctTh  = calculateThreshold(0.94);
        _95pctTh  = calculateThreshold(0.95);
    }


    private long calculateThreshold(double percent) {
        // Truncated toward zero: a maximum of 999 at 0.95 gives 949.
        return (long)(_maxQueueCount * percent);
    }


}
