// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: where the realm is. The realm name is an ActiveMQ broker URL, for example
// vm://audit?broker.persistent=false&broker.useJmx=false (an embedded broker in this JVM).
package com.pcbsys.nirvana.client;

public class nSessionAttributes {
    private final String realm;

    public nSessionAttributes(String realm) { this.realm = realm; }

    String getRealm() { return realm; }
}
