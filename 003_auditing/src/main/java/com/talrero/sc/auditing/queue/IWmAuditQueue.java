/*
 * Contract for an audit event queue whose insert and remove are paired with commit and rollback,
 * plus availability, size, event validation and two fail-fast flags, one of them queue-level.
 */
package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

public interface IWmAuditQueue {

    public static String GUARANTEED_RETRY_QUEUE = "GuaranteedRetryQueue";
    public static String VOLATILE_RETRY_QUEUE   = "VolatileRetryQueue";
    public static String LOCAL_QUEUE_SUFFIX     = "-LOCAL";


    public boolean isAvailable();
    public long    getNumEventsInQueue();
    public void    setFailFast(boolean status);
    public boolean isInFailFast();
    public void    setQueueFailFast(boolean status);
    public boolean isInQueueFailFast();
    public void    insert(WmAuditLogEvent evt) throws WmAuditQueueException;
    public void    insertAndCommit(WmAuditLogEvent evt) throws WmAuditQueueException;
    /**
     * AuditQueueWorker follows each remove with commit on success or rollback on error.
     */
    public WmAuditLogEvent remove() throws WmAuditQueueException;
    public void    commit() throws WmAuditQueueException;
    public void    rollback() throws WmAuditQueueException;
    public boolean validateEvent(WmAuditLogEvent evt);

    /**
     * Get the local buffering queue for this queue.
     */
    public IWmAuditQueue getLocalQueue();

}
