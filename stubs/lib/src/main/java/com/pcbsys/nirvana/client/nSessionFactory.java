// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: makes and closes sessions.
package com.pcbsys.nirvana.client;

public final class nSessionFactory {
    private nSessionFactory() {
    }

    /** A session on the realm; call init() to connect it. */
    public static nSession create(nSessionAttributes attrs) {
        return new nSession(attrs.getRealm());
    }

    public static void close(nSession session) {
        session.close();
    }
}
