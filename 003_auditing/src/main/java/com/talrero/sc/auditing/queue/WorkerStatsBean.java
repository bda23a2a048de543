package com.talrero.sc.auditing.queue;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Scanner;
import java.util.regex.MatchResult;

/**
 * Worker statistics for audit queue.
 * 
 */
public class WorkerStatsBean
{
    // Events
	private long _eventsCommitted = 0;// the number of events committed by the queue
	private long _eventsFailed = 0; // the number of audit events rejected for this queue
	private long _eventsProcessed = 0; // the number of audit events accepted for this queue
	private long _eventsRolledBack = 0; // the number of audit events rolled back in this queue
	private long _eventsRetried = 0; // the number of audit events retried
    // Records
    private long _recsCommitted = 0;
    private long _recsFailed = 0; // the number of audit records failed for this queue
    private long _recsProcessed = 0; // the number of audit records accepted for this queue
    private long _recsRolledBack = 0; // the number of audit records rolled back in this queue
    private long _recsRetried = 0; // the number of audit records retried
	/**
	 * Fields are printed in the order processed, committed, rolled back, failed, retried. This
	 * differs from the constructors' order, which is processed, committed, failed, rolled back,
	 * retried. MessageFormat groups digits by locale, so 1234 may print as "1,234" or "1.234".
	 */
	private static final String TO_STR_PATT = 
	        "events: p({0}), c({1}), rb({2}), f({3}), re({4}); " +
	        "recs: p({5}), c({6}), rb({7}), f({8}), re({9})";
    	// the following pattern's fields must correspond with TO_STR_PATT's,
	    // with commas and periods in arbitrary positions.
    	private static final String FROM_STR_LINE_SCAN = 
            "events: p\\(([0-9.,]+)\\), " +
            "c\\(([0-9.,]+)\\), " +
            "rb\\(([0-9.,]+)\\), " +
            "f\\(([0-9.,]+)\\), " +
            "re\\(([0-9.,]+)\\); " +
            "recs: p\\(([0-9.,]+)\\), " +
            "c\\(([0-9.,]+)\\), " +
            "rb\\(([0-9.,]+)\\), " +
            "f\\(([0-9.,]+)\\), " +
            "re\\(([0-9.,]+)\\)";
            
	/**
	 * Default constructor
	 */
	public WorkerStatsBean()
	{
		// All ten counters start at zero.
		this(0, 0, 0, 0, 0);
	}
	
	/**
	 * Constructor; the record counts are set to the event counts.
	 * 
	 * @param inEventsProcess
	 * @param inEventsCommit
	 * @param inEventsFail
	 * @param inEventsRollback
	 * @param inEventsRetried
	 */
	public WorkerStatsBean(long inEventsProcess, long inEventsCommit, long inEventsFail, long inEventsRollback, long inEventsRetried)
	{
	    // This constructor copies each event count into the matching record count, which assumes
	    // one record per event.
	    this._eventsCommitted = inEventsCommit;
	    this._recsCommitted = inEventsCommit;
	    this._eventsFailed = inEventsFail;
	    this._recsFailed = inEventsFail;
	    this._eventsProcessed = inEventsProcess;
	    this._recsProcessed = inEventsProcess;
	    this._eventsRolledBack = inEventsRollback;
	    this._recsRolledBack = inEventsRollback;
		this._eventsRetried = inEventsRetried;
		this._recsRetried = inEventsRetried;
	}

	   /**
     * Constructor
     * 
     * @param inEventsProcess
     * @param inEventsCommit
     * @param inEventsFail
     * @param inEventsRollback
     * @param inEventsRetried
     * @param inRecsProcess
     * @param inRecsCommit
     * @param inRecsFail
     * @param inRecsRollback
     * @param inRecsRetried
     */
    public WorkerStatsBean(long inEventsProcess, long inEventsCommit, long inEventsFail, long inEventsRollback, long inEventsRetried,
    		long inRecsProcess, long inRecsCommit, long inRecsFail, long inRecsRollback, long inRecsRetried)
    {
        this._eventsCommitted = inEventsCommit;
        this._eventsFailed = inEventsFail;
        this._eventsProcessed = inEventsProcess;
        this._eventsRolledBack = inEventsRollback;
        this._eventsRetried = inEventsRetried;
        this._recsCommitted = inRecsCommit;
        this._recsFailed = inRecsFail;
        this._recsProcessed = inRecsProcess;
        this._recsRolledBack = inRecsRollback;
        this._recsRetried = inRecsRetried;
    }
	
    /**
     * Copy constructor
     * 
     * @param inBean -- to copy
     */
    public WorkerStatsBean(WorkerStatsBean inBean)
    {
        // Arguments follow the ten-argument constructor's order, with failed before rolled back.
        this(inBean._eventsProcessed, inBean._eventsCommitted, inBean._eventsFailed, inBean._eventsRolledBack,
                inBean._eventsRetried,
                inBean._recsProcessed, inBean._recsCommitted, inBean._recsFailed, inBean._recsRolledBack,
                inBean._recsRetried);
    }
	   
	   /**
	     * Resets all the stats to zero
	     */
	    public void reset()
	    {
	    	_eventsRetried = 0;
	    	_eventsRolledBack = 0;
	    	_eventsProcessed = 0;
	    	_eventsFailed = 0; 
	    	_eventsCommitted = 0;
	    	_recsRetried = 0;
	    	_recsRolledBack = 0;
	    	_recsProcessed = 0;
	    	_recsFailed = 0; 
	    	_recsCommitted = 0;
	    }

	/*
	 * Getters/incrementers (Events)
	 */
    public long getEventsCommitted() { return this._eventsCommitted; }
    /**
     * Increments are plain long additions with no synchronization and no overflow check. Callers
     * on several threads must coordinate themselves.
     */
    public void incrementEventsCommitted() { this.incrementEventsCommitted(1); }
    public void incrementEventsCommitted(long inIncr) { this._eventsCommitted += inIncr; }
    
    public long getEventsFailed() { return this._eventsFailed; }
    public void incrementEventsFailed() { this.incrementEventsFailed(1); }
    public void incrementEventsFailed(long inIncr) { this._eventsFailed += inIncr; }
    
	public long getEventsProcessed() { return this._eventsProcessed; }
	public void incrementEventsProcessed() { this.incrementEventsProcessed(1); }
	public void incrementEventsProcessed(long inIncr) { this._eventsProcessed += inIncr; }
	
	public long getEventsRolledBack() { return this._eventsRolledBack; }
	public void incrementEventsRolledBack() { this.incrementEventsRolledBack(1); }
	public void incrementEventsRolledBack(long inIncr) { this._eventsRolledBack += inIncr; }

    public long getEventsRetried() { return this._eventsRetried; }
    public void incrementEventsRetried() { this.incrementEventsRetried(1); }
    public void incrementEventsRetried(long inIncr) { this._eventsRetried += inIncr; }
	
    /*
     * Getters/incrementers (Records)
     */
    public long getRecordsCommitted() { return this._recsCommitted; }
    public void incrementRecordsCommitted() { this.incrementRecordsCommitted(1); }
    public void incrementRecordsCommitted(long inIncr) { this._recsCommitted += inIncr; }
    
    public long getRecordsFailed() { return this._recsFailed; }
    public void incrementRecordsFailed() { this.incrementRecordsFailed(1); }
    public void incrementRecordsFailed(long inIncr) { this._recsFailed += inIncr; }
    
    public long getRecordsProcessed() { return this._recsProcessed; }
    public void incrementRecordsProcessed() { this.incrementRecordsProcessed(1); }
    public void incrementRecordsProcessed(long inIncr) { this._recsProcessed += inIncr; }
    
    public long getRecordsRolledBack() { return this._recsRolledBack; }
    public void incrementRecordsRolledBack() { this.incrementRecordsRolledBack(1); }
    public void incrementRecordsRolledBack(long inIncr) { this._recsRolledBack += inIncr; }
    
    public long getRecordsRetried() { return this._recsRetried; }
    public void incrementRecordsRetried() { this.incrementRecordsRetried(1); }
    public void incrementRecordsRetried(long inIncr) { this._recsRetried += inIncr; }
    
    /*
     * toString()
     */
    @Override
    public String toString()
    {
        // The argument order must match the placeholders in TO_STR_PATT. fromString relies on the
        // same order.
        return MessageFormat.format(TO_STR_PATT,
                Long.valueOf(_eventsProcessed),
                Long.valueOf(_eventsCommitted),
                Long.valueOf(_eventsRolledBack),
                Long.valueOf(_eventsFailed),
                Long.valueOf(_eventsRetried),
                Long.valueOf(_recsProcessed),
                Long.valueOf(_recsCommitted),
                Long.valueOf(_recsRolledBack),
                Long.valueOf(_recsFailed),
                Long.valueOf(_recsRetried));
    }
    
    /**
     * Reconstitute an instance of this class from a string (i.e. as returned by toString()).
     * Uses java.util.Scanner to find values in the line that match the above pattern constants.
     *
     * @param inStr -- the string to parse.
     * @return -- the object; null if a problem occurred.
     */
    public static WorkerStatsBean fromString(String inStr)
    {
        WorkerStatsBean returnBean = null;
        
        // A null inStr makes the Scanner constructor throw NullPointerException; it is not turned
        // into a null result.
        Scanner sc = new Scanner(inStr);
        try {
            // Only the first line is searched. The pattern may match anywhere in it, so
            // surrounding text is ignored.
            String match = sc.findInLine(FROM_STR_LINE_SCAN);
            MatchResult result = (match == null) ? null : sc.match();
            // An unparsable line yields null and a message on stderr rather than an exception.
            if (result == null) {
                System.err.println(
                        "Ignoring an unparsable worker stats line; can't find (" +
                        FROM_STR_LINE_SCAN +
                        ") in (" +
                        inStr +
                        ")");
            }
            else {
                // Groups are read in the toString order. The constructor call then swaps them into
                // its own order, with failed before rolled back.
                int ndx = 1;
                long eProc = parseLong(result.group(ndx++));
                long eCommit = parseLong(result.group(ndx++));
                long eRoll = parseLong(result.group(ndx++));
                long eFail = parseLong(result.group(ndx++));
                long eRetry = parseLong(result.group(ndx++));
                long rProc = parseLong(result.group(ndx++));
                long rCommit = parseLong(result.group(ndx++));
                long rRoll = parseLong(result.group(ndx++));
                long rFail = parseLong(result.group(ndx++));
                long rRetry = parseLong(result.group(ndx++));
                returnBean = new WorkerStatsBean(
                        eProc,
                        eCommit,
                        eFail,
                        eRoll,
                        eRetry,
                        rProc,
                        rCommit,
                        rFail,
                        rRoll,
                        rRetry);
            }
        } finally {
            if (sc != null) {
                sc.close();
            }
        }
        
        return returnBean;
    }
    
    // a wrapper around NumberFormat.parse that handles ParseExceptions
    private static long parseLong(String inStr)
    {
        // A group that NumberFormat cannot parse becomes -1, and the bean is still built with that
        // value.
        long rc = -1;
        try {
            // Parsing uses the default locale, so text written under another locale can change
            // value. For example, "1.234" written with period grouping reads as 1.234 where the
            // period is decimal, and longValue then gives 1.
            rc = NumberFormat.getInstance().parse(inStr).longValue();
        } catch (ParseException pe) {
            System.err.println("Unable to parse long from (" + inStr + "); caught: " + pe.toString());
        }
        return rc;
    }

} // WorkerStatsBean class
