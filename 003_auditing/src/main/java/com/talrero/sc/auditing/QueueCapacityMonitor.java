package com.talrero.sc.auditing;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This is a scheduled timer that will execute the {@link QueueCapacityMonitorTask}.
 * 
 */
public class QueueCapacityMonitor {

	/**
	 * Our package logger
	 */
	protected PackageJournalLogger _pjl = new PackageJournalLogger();

	/**
	 * We check capacity every so often to be sure queues don't grow too large. 
	 */
	public static final long DEFAULT_CHECK_INTERVAL = 120;

	private ScheduledFuture<?> scheduler;

	private ScheduledExecutorService execSvc;

	/**
	 * Start up the timer task
	 */
	public void start() {
		start(DEFAULT_CHECK_INTERVAL);
	}

	/**
	 * Start up the timer task
	 * @param inCheckSecs - seconds between check
	 */
	public void start(long inCheckSecs) {
		// A zero or negative interval falls back to 120 seconds. scheduleAtFixedRate rejects a
		// period that is not positive.
		if (inCheckSecs <= 0) {
			inCheckSecs = DEFAULT_CHECK_INTERVAL;
		}

		execSvc = Executors.newScheduledThreadPool(1);
		// The initial delay equals the period, so the first capacity check runs one full interval
		// after start, e.g. 120 seconds.
		scheduler = execSvc.scheduleAtFixedRate(new QueueCapacityMonitorTask(),
		    inCheckSecs, inCheckSecs, TimeUnit.SECONDS);
		_pjl.getLogger().debug("5501", Long.valueOf(inCheckSecs));
	}

	/**
	 * Cancel the timer
	 */
	public void stop() {
		_pjl.getLogger().debug("5502", scheduler);
		if (needToCancel(scheduler)) {
			scheduler.cancel(true);
			_pjl.getLogger().debug("5503", scheduler);
		}
		if (execSvc != null) {
			execSvc.shutdown();
		}
	}
	
	/** 
	 * Check the scheduler to see if it needs to be cancelled
	 * @param inFuture
	 * @return true if not done and not cancelled
	 */
	private boolean needToCancel(ScheduledFuture<?> inFuture) {
		// A null future means start() was never called on this monitor.
		return (inFuture != null && ! inFuture.isDone() && ! inFuture.isCancelled());
	}
}
