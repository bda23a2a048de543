package com.talrero.sc.auditing.destination;

import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

/**
 * This interface defines the generic destination behaviour.
 * A destination implementation is responsible for persisting audited activity.
 *
 */
public interface IWmAuditDestination {

    /**
     * Name used for the log of audit records that failed to be audited.
     */
    static final String FAILED_AUDIT_LOG = "FailedAuditLog";

    /**
     * Emit one event (audit record parameter and contexts) to a destination's storage facility.
     * An event corresponds to a single audit record that is logged by the user.
     */
    void logEvent(WmAuditLogEvent event) throws WmAuditDestinationException;

    /**
     * Emit all events (audit records and their contexts) in the provided array to a destination's storage facility.
     */
    void logEvents(WmAuditLogEvent[] events) throws WmAuditDestinationException;

    /**
     * Perform validation of the event against the specific destination.
     */
    boolean validateEvent(WmAuditLogEvent event);

    /**
     * Query if the destination has been initialized for operation against its storage facility and is able to log
     * or fetch audited activity.
     *
     * @return <code>true</code> if the destination is open and is ready to perform logging/fetching.
     */
    boolean isOpen();
}
