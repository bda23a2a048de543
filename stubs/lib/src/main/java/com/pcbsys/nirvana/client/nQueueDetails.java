// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: details of a queue.
package com.pcbsys.nirvana.client;

public class nQueueDetails {
    private final String name;
    private final long noOfEvents;

    nQueueDetails(String name, long noOfEvents) {
        this.name = name;
        this.noOfEvents = noOfEvents;
    }

    public String getName() { return name; }

    public long getNoOfEvents() { return noOfEvents; }
}
