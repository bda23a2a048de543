// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: the attributes of a channel (queue); the name is the JMS queue name.
package com.pcbsys.nirvana.client;

public class nChannelAttributes {
    private String name;
    private int channelMode;
    private int type;
    private boolean clusterWide;
    private int maxEvents;
    private int ttl;
    private final nStoreProperties properties = new nStoreProperties();

    public void setChannelMode(int mode) { channelMode = mode; }

    public void setName(String n) throws nIllegalArgumentException {
        if (n == null || n.trim().isEmpty()) {
            throw new nIllegalArgumentException("Channel name must not be empty");
        }
        name = n;
    }

    public String getName() { return name; }

    public void setType(int t) { type = t; }

    public void setClusterWide(boolean cw) { clusterWide = cw; }

    /** The most events the channel holds; 0 means no limit. */
    public void setMaxEvents(int max) throws nIllegalArgumentException {
        if (max < 0) {
            throw new nIllegalArgumentException("Negative max events: " + max);
        }
        maxEvents = max;
    }

    int getMaxEvents() { return maxEvents; }

    /** Time to live of events in milliseconds; 0 means they live forever. */
    public void setTTL(int ms) throws nIllegalArgumentException {
        if (ms < 0) {
            throw new nIllegalArgumentException("Negative TTL: " + ms);
        }
        ttl = ms;
    }

    int getTTL() { return ttl; }

    public nStoreProperties getProperties() { return properties; }
}
