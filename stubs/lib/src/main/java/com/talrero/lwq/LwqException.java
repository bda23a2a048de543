// Stand-in for the queue library (LWQ) used by 003_auditing: its checked exception.
package com.talrero.lwq;

public class LwqException extends Exception {
    private static final long serialVersionUID = 1L;

    public LwqException(String msg) { super(msg); }

    public LwqException(String msg, Throwable cause) { super(msg, cause); }
}
