// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: attributes of a consumed event.
package com.pcbsys.nirvana.client;

public class nEventAttributes {
    private final int redeliveredCount;

    nEventAttributes(int redeliveredCount) { this.redeliveredCount = redeliveredCount; }

    public boolean isRedelivered() { return redeliveredCount > 0; }

    /** How many times the event was delivered before and rolled back. */
    public int getRedeliveredCount() { return redeliveredCount; }
}
