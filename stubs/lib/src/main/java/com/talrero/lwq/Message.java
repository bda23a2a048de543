// Stand-in for the queue library (LWQ) used by 003_auditing: a queued message with a
// serializable body and its storage type.
package com.talrero.lwq;

import java.io.Serializable;
import java.util.UUID;

public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Where a queue keeps its messages: in memory only, or on disk across restarts. */
    public enum StorageType { Volatile, Guaranteed }

    private final String messageId = UUID.randomUUID().toString();
    private Object body;

    public String getMessageId() { return messageId; }

    public Object getBody() { return body; }

    public void setBody(Object body) { this.body = body; }
}
