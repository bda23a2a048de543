// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: a client exception.
package com.pcbsys.nirvana.client;

public class nBaseClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public nBaseClientException(String msg) { super(msg); }

    public nBaseClientException(String msg, Throwable cause) { super(msg, cause); }
}
