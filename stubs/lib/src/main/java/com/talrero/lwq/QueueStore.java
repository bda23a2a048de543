// Stand-in for the queue library (LWQ) used by 003_auditing: a handle on the queues of one
// configuration and storage type. Queues are created once and then opened through basic or
// transactional handles.
package com.talrero.lwq;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class QueueStore {
    private final Backing backing;

    QueueStore(Backing backing) { this.backing = backing; }

    public boolean queueExists(String id) { return backing.find(id) != null; }

    /** Creates an active queue of the given kind (only FifoQueue exists). */
    public synchronized void createQueue(String id, Class<?> kind) throws LwqException {
        backing.create(id);
    }

    public Queue openBasicQueue(String id) throws LwqException { return new QueueHandle(backing.get(id), false); }

    public TransactionalQueue openTransactionalQueue(String id) throws LwqException {
        return new QueueHandle(backing.get(id), true);
    }

    public Queue.State getQueueState(String id) throws LwqException { return backing.get(id).getState(); }

    public void resumeQueue(String id) throws LwqException { backing.get(id).setState(Queue.State.ACTIVE); }

    public void suspendQueue(String id) throws LwqException { backing.get(id).setState(Queue.State.SUSPENDED); }

    public void stopQueue(String id) throws LwqException { backing.get(id).setState(Queue.State.STOPPED); }

    /**
     * Releases this handle. Committed messages are already on disk, and the queue code opens
     * queues again on the same handle after a stop, so the handle stays usable.
     */
    public void close() {
    }

    public String[] getQueueNames() { return backing.names(); }

    /** The queues of one configuration and storage type; guaranteed ones under a directory. */
    static final class Backing {
        private final File root;
        private final Map<String, StoredQueue> queues = new HashMap<>();

        /** root null: volatile; otherwise the directories under root are loaded as queues. */
        Backing(File root) throws LwqException {
            this.root = root;
            if (root != null) {
                final File[] dirs = root.listFiles(File::isDirectory);
                for (final File d : dirs == null ? new File[0] : dirs) {
                    final String id = decode(d.getName());
                    queues.put(id, new StoredQueue(id, d, Queue.State.STOPPED));
                }
            }
        }

        synchronized StoredQueue find(String id) { return queues.get(id); }

        synchronized StoredQueue get(String id) throws LwqException {
            final StoredQueue q = queues.get(id);
            if (q == null) {
                throw new LwqException("Queue " + id + " does not exist");
            }
            return q;
        }

        synchronized void create(String id) throws LwqException {
            if (queues.containsKey(id)) {
                throw new LwqException("Queue " + id + " already exists");
            }
            queues.put(id, new StoredQueue(id, root == null ? null : new File(root, encode(id)), Queue.State.ACTIVE));
        }

        synchronized String[] names() { return queues.keySet().toArray(new String[0]); }

        private static String encode(String s) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
