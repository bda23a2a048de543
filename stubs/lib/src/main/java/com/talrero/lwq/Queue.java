// Stand-in for the queue library (LWQ) used by 003_auditing: a handle on a stored queue.
package com.talrero.lwq;

public interface Queue {

    /** ACTIVE: readers get messages; SUSPENDED: inserts only; STOPPED: nothing. */
    enum State { ACTIVE, SUSPENDED, STOPPED }

    Message createMessage() throws LwqException;

    /** Adds a message; throws when the queue is full or stopped. */
    void insert(Message msg) throws LwqException;

    /** Takes the head message, waiting up to timeoutMs; null on timeout. */
    Message remove(long timeoutMs) throws LwqException;

    long getNumberOfMessages();

    void setMaximumSize(int max);

    int getMaximumSize();

    /** Releases this handle; uncommitted work of a transactional handle is rolled back. */
    void close();
}
