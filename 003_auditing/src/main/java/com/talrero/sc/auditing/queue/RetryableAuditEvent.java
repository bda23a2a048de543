/*
 * A serializable envelope pairing an audit log event with its destination name, its remaining
 * retries, its backoff interval and the time of its last delivery attempt. RetryQueueWorker uses
 * it to re-queue the event and to decide when to try again.
 */
package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.io.Serializable;

public class RetryableAuditEvent implements Serializable
{
 /**
  * Kept fixed so instances serialized onto a queue still deserialize after compatible class
  * changes.
  */
 private static final long serialVersionUID = 1010732L;

 private WmAuditLogEvent _wrappedEvent;
 private String _destinationName;

 private int _numRetries;
 private long _backoffMsecs;
 /**
  * Zero means no attempt yet, so the first backoff check measures from the epoch and passes for
  * any realistic backoff.
  */
 private long _timeOfLastAttempt = 0;

 public RetryableAuditEvent(WmAuditLogEvent evt, String dest, int retries, long boff)
 {
     super();
     _wrappedEvent = evt;
     _destinationName = dest;

     _numRetries = retries;
     _backoffMsecs = boff;
 }

 public WmAuditLogEvent getWrappedEvent()
 {
     return _wrappedEvent;
 }

 public void setWrappedEvent(WmAuditLogEvent evt)
 {
     _wrappedEvent = evt;
 }

 public void decrementRetries()
 {
     // There is no lower bound; callers test getNumRetries() > 0.
     _numRetries--;
 }

 public int getNumRetries()
 {
     return _numRetries;
 }

 public long getBackoffMsecs()
 {
     return _backoffMsecs;
 }

 public String getDestinationName()
 {
     return _destinationName;
 }

 public void setTimeOfLastAttempt(long ts)
 {
     _timeOfLastAttempt = ts;
 }

 public long getTimeOfLastAttempt()
 {
     return _timeOfLastAttempt;
 }

}
