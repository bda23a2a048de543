// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: a client exception.
package com.pcbsys.nirvana.client;

public class nChannelNotFoundException extends nBaseClientException {
    private static final long serialVersionUID = 1L;

    public nChannelNotFoundException(String msg) { super(msg); }

    public nChannelNotFoundException(String msg, Throwable cause) { super(msg, cause); }
}
