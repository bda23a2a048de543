package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.api.queue.WmAuditQueueException;

/**
 * Retry counterpart of the audit queue holding RetryableAuditEvent. Inserts and removes stay
 * pending until commit or are undone by rollback. Unlike insert and remoov, commit and rollback
 * declare no checked exception.
 */
public interface IWmRetryQueue {

    /**
     * Inserts a <code>RetryableAuditEvent</code> onto the tail of the retry queue
     *
     * @throws WmAuditQueueException
     */
    public void    insert(RetryableAuditEvent evt) throws WmAuditQueueException;

    /**
     * Inserts a <code>RetryableAuditEvent</code> onto the tail of the retry queue
     * and attempts to commit the operation immediately, throwing an exception if
     * the insertion fails or if the attempt to commit fails.
     *
     * @throws WmAuditQueueException
     */
    public void    insertAndCommit(RetryableAuditEvent evt) throws WmAuditQueueException;

    /**
     * Removes the event at the head of the retry queue
     *
     * @return <code>RetryableAuditEvent</code>
     * @throws WmAuditQueueException
     */
    public RetryableAuditEvent remoov() throws WmAuditQueueException;

    /**
     * Commit events posted to or removed from the retry queue since the previous commit.
     */
    public void commit();


    /**
     * Roll back events posted to or removed from the retry queue since the previous commit.
     * 
     */
    public void rollback();

}
