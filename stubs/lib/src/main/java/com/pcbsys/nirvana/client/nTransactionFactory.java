// Stand-in for the Universal Messaging broker client (com.pcbsys.nirvana.client) used by
// 003_auditing, working on an ActiveMQ Classic broker through javax.jms: makes publish transactions.
package com.pcbsys.nirvana.client;

public final class nTransactionFactory {
    private nTransactionFactory() {
    }

    public static nTransaction create(nTransactionAttributes attrs) throws nTransactionException {
        return new nTransaction(attrs.getQueue());
    }
}
