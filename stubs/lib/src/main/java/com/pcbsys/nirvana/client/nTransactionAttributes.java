// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: the queue and timeout of a publish transaction.
package com.pcbsys.nirvana.client;

public class nTransactionAttributes {
    private final nQueue queue;
    private long timeout;

    public nTransactionAttributes(nQueue queue) throws nTransactionException {
        if (queue == null) {
            throw new nTransactionException("No queue for the transaction");
        }
        this.queue = queue;
    }

    /** Kept for the caller; the broker's local transactions have no timeout. */
    public void setTimeout(long ms) { timeout = ms; }

    nQueue getQueue() { return queue; }
}
