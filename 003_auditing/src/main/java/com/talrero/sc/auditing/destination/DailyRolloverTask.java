package com.talrero.sc.auditing.destination;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This task calls {@link WmFileSystemDestination#rollover()} through the parent class.
 * When the DST status has changed since the task was created, the task cancels itself and
 * has the destination schedule its timed rollovers again.
 */
class DailyRolloverTask extends HourlyRolloverTask {

	/**
	 * DST state when the task was created; each run compares against it.
	 */
	private boolean _wasDst = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());

	protected DailyRolloverTask(WmFileSystemDestination dest) {
		super(dest);
	}

	@Override
	public void run() {
		super.run();
		// Checked after rolling over, so this run's rollover still happens before the task cancels
		// itself and a new schedule is built.
		if (dstChanged()) {
			_pjl.getLogger().info("1215");
			cancel(); // cancel current timer
			_dest.scheduleTimedRollovers(); // schedule new timed rollovers for the new DST offset
		}

	}

	private boolean dstChanged() {
		boolean isDstNow = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
		return _wasDst != isDstNow;
	}

}
