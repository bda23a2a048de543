/*
 * Asks every queue the auditing administrator lists to check its capacity, when it is a
 * WmBaseAuditQueue; any Throwable is caught and logged as a warning, since a throw would stop the
 * fixed-rate schedule from running it again.
 */
package com.talrero.sc.auditing;

import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.talrero.sc.auditing.queue.WmBaseAuditQueue;

/**
 * This task runs periodically to check the capacity of each queue.
 * 
 */
public class QueueCapacityMonitorTask implements Runnable {

	/**
	 * Our package logger
	 */
	protected PackageJournalLogger _pjl = new PackageJournalLogger();

	@Override
	public void run() {
		// Counts checked queues only; it is logged in finally, so after a failure it shows how
		// many were checked first.
		int rc = 0;
		try {
			String[] qNames = WmAuditingComponent.getAdministrator()
			    .getQueueNames();
			for (String nextName : qNames) {
				IWmAuditQueueAdmin nextAdmin = WmAuditingComponent
				    .getAdministrator().getAuditQueueAdmin(nextName);
				// Null or other admin types are skipped, with only a debug entry.
				if (nextAdmin instanceof WmBaseAuditQueue) {
					WmBaseAuditQueue baseQ = (WmBaseAuditQueue) nextAdmin;
					baseQ.checkQueueCapacity();
					++rc;
				} else if (nextAdmin == null) {
					_pjl.getLogger().debug("5504", nextName);
				} else {
					_pjl.getLogger().debug("5505", new Object[]{nextName, nextAdmin.getClass().getName()});
				}
			}
		} catch (Throwable t) {
			Object[] params = {t.getClass().getName(), t.getLocalizedMessage() };
			_pjl.getLogger().warn("5507", params);
		} finally {
			if (_pjl.getLogger().isDebugEnabled()) {
				_pjl.getLogger().debug("5506", Integer.valueOf(rc));
			}
		}
	}
}
