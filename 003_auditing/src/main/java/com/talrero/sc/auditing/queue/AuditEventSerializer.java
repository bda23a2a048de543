/*
 * Converts audit events to and from bytes with standard Java object serialization, for
 * WmAuditLogEvent and RetryableAuditEvent alike. The to-bytes methods write a single object into a
 * memory buffer. The from-bytes methods read one object back and cast it, returning null and
 * journaling an error when its class cannot be loaded or it is of another type, while stream
 * errors surface as IOException. The queue name is used only in those journal entries.
 */
package com.talrero.sc.auditing.queue;

import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AuditEventSerializer {

    protected static PackageJournalLogger _pjl = new PackageJournalLogger();

    /**
     * Private, so the class is not instantiated; every member is static.
     */
    private AuditEventSerializer() {
        super();
    }

    /**
     * Serialize a WmAuditLogEvent object into a byte array 
     */
    public static byte[] eventToBytes(WmAuditLogEvent inEvent) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(inEvent);
        return baos.toByteArray();
    }

    /**
     * Serialize a RetryableAuditEvent object into a byte array 
     */
    public static byte[] retryableToBytes(RetryableAuditEvent inEvent) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos     = new ObjectOutputStream(baos);
        oos.writeObject(inEvent);
        return baos.toByteArray();
    }


    /**
     * Recover a WmAuditLogEvent object from a byte array
     */
    public static WmAuditLogEvent eventFromBytes(byte[] inBytes, String inQueueName) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(inBytes);
        // The ObjectInputStream constructor reads the stream header, so empty or malformed bytes
        // throw IOException here, outside the catch blocks below.
        ObjectInputStream    ois  = new ObjectInputStream(bais);
        WmAuditLogEvent      returnEvent = null;
        Object               objFromBytes = null;
        try {
            objFromBytes = ois.readObject();
            // objFromBytes is kept apart from the cast so the cast-failure entry can name the
            // class actually read.
            returnEvent = (WmAuditLogEvent)objFromBytes;
        } catch (ClassNotFoundException e) {
            Object[] params = { inQueueName, e.getClass().getName(), e.getLocalizedMessage() };
            _pjl.getLogger().error("2061", params, e);
        } catch (ClassCastException e) {
            String objType = objFromBytes == null ? "NULL" : objFromBytes.getClass().getName();
            Object[] params = { inQueueName, objType };
            _pjl.getLogger().error("2062", params, e);
        }
        // Null means the failure was already journaled; callers must treat it as no event.
        return returnEvent;
    }


    /**
     * Recover a RetryableAuditEvent object from a byte array
     */
    public static RetryableAuditEvent retryableFromBytes(byte[] inBytes, String inQueueName) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(inBytes);
        ObjectInputStream    ois  = new ObjectInputStream(bais);
        RetryableAuditEvent  returnEvent = null;
        Object               objFromBytes = null;
        try {
            objFromBytes = ois.readObject();
            // Same steps as eventFromBytes; an object of any other class fails this cast and
            // yields null.
            returnEvent = (RetryableAuditEvent)objFromBytes;
        } catch (ClassNotFoundException e) {
            Object[] params = { inQueueName, e.getClass().getName(), e.getLocalizedMessage() };
            _pjl.getLogger().error("2061", params, e);
        } catch (ClassCastException e) {
            String objType = objFromBytes == null ? "NULL" : objFromBytes.getClass().getName();
            Object[] params = { inQueueName, objType };
            _pjl.getLogger().error("2062", params, e);
        }
        return returnEvent;
    }


}
