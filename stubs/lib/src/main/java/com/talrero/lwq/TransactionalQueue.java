// Stand-in for the queue library (LWQ) used by 003_auditing: a queue handle whose inserts and
// removes take effect on commit.
package com.talrero.lwq;

public interface TransactionalQueue extends Queue {

    void commit() throws LwqException;

    void rollback() throws LwqException;
}
