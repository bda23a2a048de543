// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: settings of a queue reader. The window is the number of events the broker sends
// ahead to the reader (the JMS consumer prefetch).
package com.pcbsys.nirvana.client;

public class nQueueReaderContext {
    private long timeout;
    private int window = 10;

    public void setTimeout(long ms) { timeout = ms; }

    public int getWindow() { return window; }

    public void setWindow(int w) { window = w; }
}
