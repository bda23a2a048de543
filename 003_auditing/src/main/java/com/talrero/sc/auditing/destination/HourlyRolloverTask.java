/*
 * Timer task that rolls the file-system destination over on each run while it is open; a failed
 * rollover is logged as an error instead of being thrown out of run(), so the timer keeps going.
 */
package com.talrero.sc.auditing.destination;

import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;

import java.util.TimerTask;

/**
 * This task calls {@link WmFileSystemDestination#rollover()} each time it runs while the destination is open.
 * 
 */
class HourlyRolloverTask extends TimerTask {

	protected PackageJournalLogger _pjl = new PackageJournalLogger();
	protected WmFileSystemDestination _dest;

	protected HourlyRolloverTask(WmFileSystemDestination dest) {
		_dest = dest;
	}

	@Override
	public void run() {
		// A task still scheduled after the destination closes does nothing.
		if (_dest.isOpen()) {
			_pjl.getLogger().debug("1209", _dest.getConfiguration().getName());
			try {
				_dest.rollover();
			} catch (WmAuditDestinationException e) {
				_pjl.getLogger().error("1210", new Object[] { _dest.getConfiguration().getName(), e.getLocalizedMessage() });
			}
		}
	}
}
