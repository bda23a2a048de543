// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: a client exception.
package com.pcbsys.nirvana.client;

public class nChannelAlreadyExistsException extends nBaseClientException {
    private static final long serialVersionUID = 1L;

    public nChannelAlreadyExistsException(String msg) { super(msg); }

    public nChannelAlreadyExistsException(String msg, Throwable cause) { super(msg, cause); }
}
