// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: store properties of a channel.
package com.pcbsys.nirvana.client;

public class nStoreProperties {
    private boolean honorCapacityWhenFull;

    /** When true, publishing to a channel holding its maximum number of events fails. */
    public void setHonorCapacityWhenFull(boolean honor) { honorCapacityWhenFull = honor; }

    boolean isHonorCapacityWhenFull() { return honorCapacityWhenFull; }
}
