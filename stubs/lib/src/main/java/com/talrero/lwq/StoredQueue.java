// Stand-in for the queue library (LWQ) used by 003_auditing: the messages of one named queue.
// A guaranteed queue keeps each committed message as a file <seq>.msg in its own directory, so
// it survives a restart; a volatile queue keeps them in memory only.
package com.talrero.lwq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class StoredQueue {
    final String id;
    private final File dir;
    private final TreeMap<Long, Message> visible = new TreeMap<>();
    private int inFlight;
    private long nextSeq = 1;
    private int maxSize = Integer.MAX_VALUE;
    private Queue.State state;

    StoredQueue(String id, File dir, Queue.State state) throws LwqException {
        this.id = id;
        this.dir = dir;
        this.state = state;
        if (dir != null) {
            load();
        }
    }

    private void load() throws LwqException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new LwqException("Cannot create queue directory " + dir);
        }
        final File[] files = dir.listFiles((d, n) -> n.endsWith(".msg"));
        for (final File f : files == null ? new File[0] : files) {
            final long seq = Long.parseLong(f.getName().substring(0, f.getName().length() - 4));
            try (InputStream in = new ByteArrayInputStream(Files.readAllBytes(f.toPath()))) {
                visible.put(seq, (Message) new ContextObjectInputStream(in).readObject());
            } catch (IOException | ClassNotFoundException e) {
                throw new LwqException("Cannot read message " + f, e);
            }
            nextSeq = Math.max(nextSeq, seq + 1);
        }
    }

    synchronized Queue.State getState() { return state; }

    synchronized void setState(Queue.State s) {
        state = s;
        notifyAll();
    }

    synchronized int getMaxSize() { return maxSize; }

    synchronized void setMaxSize(int max) { maxSize = max; }

    synchronized long count() { return visible.size() + inFlight; }

    /** Throws unless n more messages fit and the queue takes inserts. */
    synchronized void checkRoom(int n) throws LwqException {
        if (state == Queue.State.STOPPED) {
            throw new LwqException("Queue " + id + " is stopped");
        }
        if (visible.size() + inFlight + n > maxSize) {
            throw new LwqException("Queue " + id + " is full (maximum " + maxSize + ")");
        }
    }

    /** Appends messages at the tail; a guaranteed queue writes each to disk first. */
    synchronized void append(List<Message> msgs) throws LwqException {
        checkRoom(msgs.size());
        for (final Message m : msgs) {
            final long seq = nextSeq++;
            if (dir != null) {
                write(seq, m);
            }
            visible.put(seq, m);
        }
        notifyAll();
    }

    private void write(long seq, Message m) throws LwqException {
        final File tmp = new File(dir, seq + ".tmp");
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(m);
            }
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(bytes.toByteArray());
                fos.getFD().sync();
            }
            Files.move(tmp.toPath(), new File(dir, seq + ".msg").toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            tmp.delete();
            throw new LwqException("Cannot store message in queue " + id, e);
        }
    }

    /** Takes the head message, hiding it until confirm or giveBack; null on timeout. */
    synchronized Map.Entry<Long, Message> take(long timeoutMs) throws InterruptedException {
        final long end = System.currentTimeMillis() + Math.max(timeoutMs, 0);
        while (state != Queue.State.ACTIVE || visible.isEmpty()) {
            final long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        inFlight++;
        return visible.pollFirstEntry();
    }

    /** Removes taken messages for good. */
    synchronized void confirm(List<Map.Entry<Long, Message>> taken) {
        for (final Map.Entry<Long, Message> e : taken) {
            inFlight--;
            if (dir != null) {
                new File(dir, e.getKey() + ".msg").delete();
            }
        }
    }

    /** Puts taken messages back in their old places at the head. */
    synchronized void giveBack(List<Map.Entry<Long, Message>> taken) {
        for (final Map.Entry<Long, Message> e : taken) {
            inFlight--;
            visible.put(e.getKey(), e.getValue());
        }
        notifyAll();
    }

    /** Reads message bodies with the caller's class loader (the bodies are the caller's classes). */
    private static final class ContextObjectInputStream extends ObjectInputStream {
        ContextObjectInputStream(InputStream in) throws IOException { super(in); }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            final ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                try {
                    return Class.forName(desc.getName(), false, cl);
                } catch (ClassNotFoundException e) {
                    // fall back to the default lookup
                }
            }
            return super.resolveClass(desc);
        }
    }
}
