// Stand-in for the queue library (LWQ) used by 003_auditing: a handle on a stored queue. A basic
// handle inserts and removes at once; a transactional one keeps its inserts hidden and its removes
// pending until commit, and rollback puts removed messages back at the head.
package com.talrero.lwq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class QueueHandle implements TransactionalQueue {
    private final StoredQueue q;
    private final boolean transactional;
    private final List<Message> inserted = new ArrayList<>();
    private final List<Map.Entry<Long, Message>> taken = new ArrayList<>();
    private volatile boolean closed;

    QueueHandle(StoredQueue q, boolean transactional) {
        this.q = q;
        this.transactional = transactional;
    }

    private void checkOpen() throws LwqException {
        if (closed) {
            throw new LwqException("Queue handle on " + q.id + " is closed");
        }
    }

    @Override
    public Message createMessage() throws LwqException {
        checkOpen();
        return new Message();
    }

    @Override
    public synchronized void insert(Message msg) throws LwqException {
        checkOpen();
        if (!transactional) {
            q.append(List.of(msg));
            return;
        }
        q.checkRoom(inserted.size() + 1);
        inserted.add(msg);
    }

    @Override
    public Message remove(long timeoutMs) throws LwqException {
        checkOpen();
        final Map.Entry<Long, Message> e;
        try {
            e = q.take(timeoutMs);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new LwqException("Interrupted while reading queue " + q.id, ie);
        }
        if (e == null) {
            return null;
        }
        synchronized (this) {
            if (transactional) {
                taken.add(e);
            } else {
                q.confirm(List.of(e));
            }
        }
        return e.getValue();
    }

    @Override
    public synchronized void commit() throws LwqException {
        checkOpen();
        if (!inserted.isEmpty()) {
            q.append(inserted);
            inserted.clear();
        }
        q.confirm(taken);
        taken.clear();
    }

    @Override
    public synchronized void rollback() throws LwqException {
        checkOpen();
        undo();
    }

    private void undo() {
        inserted.clear();
        q.giveBack(taken);
        taken.clear();
    }

    @Override
    public long getNumberOfMessages() { return q.count(); }

    @Override
    public void setMaximumSize(int max) { q.setMaxSize(max); }

    @Override
    public int getMaximumSize() { return q.getMaxSize(); }

    @Override
    public synchronized void close() {
        if (!closed) {
            undo();
            closed = true;
        }
    }
}
